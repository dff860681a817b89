/*
 * Marker interface with no methods, for objects a StreamDecoder holds.
 */
package source;

public interface SourceProvider {
}
