/*
 * Configuration class with no fields, passed on by reference to a MediaExtractor.
 */
package runtime;

public class ExtractorConfig {
}
