package media;

import java.io.IOException;

/** Thrown when a container's data does not follow its format. */
public class ParserException extends IOException {

    private ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * cause comes first and may be null; the constructor is private, so this is the only way to
     * make one.
     */
    public static ParserException forMalformedContainer(Throwable cause, String message) {
        return new ParserException(message, cause);
    }
}
