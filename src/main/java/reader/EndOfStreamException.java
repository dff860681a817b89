/*
 * Checked IOException subclass that carries no message and no cause.
 */
package reader;

import java.io.IOException;

public class EndOfStreamException extends IOException {

    public EndOfStreamException() {
        super();
    }
}
