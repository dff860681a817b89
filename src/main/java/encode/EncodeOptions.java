/*
 * Options class with no fields, passed to ExtractorOutput.writeStreamToFile.
 */
package encode;

public class EncodeOptions {
}
