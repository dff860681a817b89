/*
 * Creates an Extractor for the load request it is given.
 */
package loader;

public interface Factory {

    Extractor createDecoder(LoadRequest request);
}
