/*
 * Reads one EBML variable-length integer, takes its byte count from the first byte, and records
 * that count in lastLength.
 */
package container;

import extractor.DataReader;

import media.ParserException;

/** Reads EBML variable-length integers. */
public class SampleReader {

    public int lastLength;
    private final byte[] scratch = new byte[8];

    public long readUnsignedVarint(DataReader input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws ParserException {
        input.readFully(scratch, 0, 1);
        int first = scratch[0] & 0xFF;
        // The leading zero bits of the first byte, plus one, give the length.
        int length = Integer.numberOfLeadingZeros(first) - 23;
        // A zero first byte gives length 9. Any length over the maximum throws before more input
        // is read.
        if (first == 0 || length > maximumAllowedLength) {
            throw ParserException.forMalformedContainer(null, "Invalid varint length: " + length);
        }
        input.readFully(scratch, 1, length - 1);
        // E.g. 0x40 0x04 has length 2. The mask clears bit 0x40 of the first byte, leaving 0, and
        // 0 << 8 | 4 gives 4.
        long value = removeLengthMask ? first & ~(0x80 >> (length - 1)) : first;
        for (int i = 1; i < length; i++) {
            value = value << 8 | (scratch[i] & 0xFF);
        }
        lastLength = length;
        return value;
    }
}
