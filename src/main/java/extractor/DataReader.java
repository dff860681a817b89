package extractor;

import media.ParserException;

/** The bytes of the file being parsed, handed in by the caller that reads it. */
public interface DataReader {

    /**
     * Fills exactly length bytes at offset or throws ParserException.
     */
    void readFully(byte[] target, int offset, int length) throws ParserException;

    void skipFully(int length) throws ParserException;
}
