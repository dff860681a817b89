/*
 * Creates an extractor and returns it as a plain Object for callers to cast.
 */
package inject;

public interface ByteReader {

    Object createExtractor();
}
