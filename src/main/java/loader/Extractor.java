/*
 * Marker interface with no methods, implemented by Source and BufferedSource.
 */
package loader;

public interface Extractor {
}
