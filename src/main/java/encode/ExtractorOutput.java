/*
 * Writes a data object to a file under the given options and returns a boolean.
 */
package encode;

import java.io.File;

public interface ExtractorOutput {

    boolean writeStreamToFile(Object data, File file, EncodeOptions options);
}
