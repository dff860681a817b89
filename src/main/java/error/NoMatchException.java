/*
 * Unchecked exception with no message. ObjectJobsTest expects it from one connection-state update.
 */
package error;

public class NoMatchException extends RuntimeException {

    public NoMatchException() {
        super();
    }
}
