/*
 * Stream reads of 16-bit values, bytes and buffers, plus skipping. Each call may throw
 * IOException.
 */
package reader;

import java.io.IOException;

public interface InputReader {

    int readUInt16() throws IOException;

    short readByte() throws IOException;

    int readFully(byte[] buffer, int length) throws IOException;

    long skip(long n) throws IOException;
}
