/*
 * Marker interface with no methods, for the request handed to Factory.createDecoder.
 */
package loader;

public interface LoadRequest {
}
