/*
 * Drives a type-12 TaskRunner over a shared SegmentState by calling its element handlers with
 * Matroska element ids and values, then checks what reached a recording TrackOutput and the seek
 * map list. startAudioTrack sets up one WebM A_OPUS track numbered 1 with 20 ms samples and a
 * cluster at timecode 10, which the block tests build on. The other tests cover malformed
 * elements, the seek map and colour mapping.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import container.SegmentState;
import container.TrackEntry;
import container.TrackOutput;

import extractor.DataReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.ParserException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import seek.SeekEvent;

/** Parsing Matroska / WebM elements into tracks and samples. */
@RunWith(RobolectricTestRunner.class)
public class MatroskaTest {

    /** Records what a track is sent: its bytes, and each sample's size and time. */
    static class Samples implements TrackOutput {
        /**
         * All sampleData bytes land here back to back, with no sample boundaries.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();

        @Override
        public void sampleData(byte[] data, int offset, int length) {
            bytes.write(data, offset, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset) {
            times.add(timeUs);
            sizes.add(size);
            this.flags.add(flags);
        }
    }

    /** The file's bytes, as the caller that reads it hands them in. */
    static class Bytes implements DataReader {
        final byte[] data;
        int position;

        Bytes(int... values) {
            data = new byte[values.length];
            for (int i = 0; i < values.length; i++) {
                data[i] = (byte) values[i];
            }
        }

        @Override
        public void readFully(byte[] target, int offset, int length) throws ParserException {
            if (position + length > data.length) {
                throw ParserException.forMalformedContainer(null, "end of input");
            }
            System.arraycopy(data, position, target, offset, length);
            position += length;
        }

        @Override
        public void skipFully(int length) {
            position += length;
        }
    }

    private final SegmentState state = new SegmentState();
    private final List<SeekEvent> seekMaps = new ArrayList<>();
    /**
     * Type 12 wraps state, so element handlers called on parser change the SegmentState this test
     * reads back.
     */
    private final TaskRunner parser = new TaskRunner(12, state);
    private final Samples samples = new Samples();

    /** Reads a WebM audio track, number 1, 20 ms a sample, into a Cluster at 10 ms. */
    private TrackEntry startAudioTrack() throws ParserException {
        state.extractorOutput = seekMaps::add;
        // This string element sets isWebm, which the first test asserts.
        parser.parseStringElement(17026, "webm");
        parser.onMasterStart(174, 0, 0);
        // Value 1 becomes the track number, used below as the tracks key and in each block's first
        // byte 0x81.
        parser.parseUnsignedElement(1, 215);
        parser.parseUnsignedElement(2, 131);
        parser.parseStringElement(134, "A_OPUS");
        parser.parseUnsignedElement(20000000, 2352003);
        TrackEntry track = state.currentTrack;
        // The test attaches the recording output and registers the track by number itself, so
        // blocks for track 1 find this entry.
        track.output = samples;
        state.tracks.put(track.number, track);
        parser.onMasterStart(524531317, 100, 50);
        // Timecode 10 at the default scale is 10000 µs, the base for every block time in these
        // tests.
        parser.parseUnsignedElement(10, 231);
        return track;
    }

    @Test
    public void sendsASimpleBlocksSampleToItsTrack() throws Exception {
        TrackEntry track = startAudioTrack();
        assertTrue(track.isWebm);
        assertEquals(1, track.type);
        assertEquals("A_OPUS", track.codecId);
        // 0x81 is track 1 as a one-byte varint, 00 02 is a relative timecode of 2, and 00 is the
        // flags. The sample time is (10 + 2) * 1000 = 12000 µs.
        parser.parseBlock(163, 7, new Bytes(0x81, 0x00, 0x02, 0x00, 'a', 'b', 'c'));
        assertArrayEquals("abc".getBytes(), samples.bytes.toByteArray());
        assertEquals(Arrays.asList(3), samples.sizes);
        assertEquals(Arrays.asList(12000L), samples.times);
        assertEquals(Arrays.asList(1), samples.flags);
    }

    /**
     * Clears sizes and times but not bytes or flags. It then checks that the whole block was
     * consumed, the sizes, and times that start at 10000 µs and step 20000 µs per laced sample.
     */
    private void assertBlock(List<Integer> sizes, int... block) throws ParserException {
        samples.sizes.clear();
        samples.times.clear();
        Bytes input = new Bytes(block);
        parser.parseBlock(163, block.length, input);
        assertEquals(block.length, input.position);
        assertEquals(sizes, samples.sizes);
        for (int i = 0; i < sizes.size(); i++) {
            assertEquals(10000L + 20000L * i, (long) samples.times.get(i));
        }
    }

    /**
     * Lays out track 1, timecode 0 and the flags, then the lacing header, then payloadSize zero
     * bytes, because Arrays.copyOf pads with zeros.
     */
    private static int[] block(int flags, int[] header, int payloadSize) {
        int[] block = Arrays.copyOf(new int[] {0x81, 0, 0, flags}, 4 + header.length + payloadSize);
        System.arraycopy(header, 0, block, 4, header.length);
        return block;
    }

    @Test
    public void eachLacingGivesItsSampleSizesAndTimes() throws Exception {
        // Each lacing header starts with the sample count minus one, e.g. 2 for three samples. In
        // the EBML case 0xBE is a one-byte varint of 62, and a one-byte size difference subtracts
        // 63. So the second size is 4 - 1 = 3, and the last gets 9 - 4 - 3 = 2.
        startAudioTrack();
        // Xiph: 3 samples, sizes 256 (255 then 1) and 1, the last takes the 2 bytes left.
        assertBlock(Arrays.asList(256, 1, 2), block(0x02, new int[] {2, 255, 1, 1}, 259));
        // Fixed size: 2 samples share 6 bytes.
        assertBlock(Arrays.asList(3, 3), block(0x04, new int[] {1}, 6));
        // EBML: 3 samples, 4 as a two-byte varint, then -1 (0xBE), the last takes the 2 bytes left.
        assertBlock(Arrays.asList(4, 3, 2), block(0x06, new int[] {2, 0x40, 0x04, 0xBE}, 9));
        // A block of an unknown track is skipped whole, and the next block parses as usual.
        Bytes unknown = new Bytes(0x82, 0, 0, 0, 1, 2, 3);
        // 0x82 is track 2, which startAudioTrack never registers.
        parser.parseBlock(163, 7, unknown);
        assertEquals(7, unknown.position);
        // Timecode 0 and flags 0 with no lacing bits give one sample, the single byte 9.
        assertBlock(Arrays.asList(1), 0x81, 0, 0, 0, 9);
    }

    @Test
    public void malformedElementsThrow() throws Exception {
        state.extractorOutput = seekMaps::add;
        assertThrows(ParserException.class, () -> parser.parseUnsignedElement(640, 176));
        // The same start twice with 40 and 1000 passes, but changing 40 to 80 makes the third
        // start throw.
        parser.onMasterStart(408125543, 40, 1000);
        parser.onMasterStart(408125543, 40, 1000);
        assertThrows(ParserException.class, () -> parser.onMasterStart(408125543, 80, 1000));
        assertThrows(ParserException.class, () -> parser.parseStringElement(17026, "mp4"));
        assertThrows(ParserException.class, () -> parser.parseUnsignedElement(1, 20529));
        assertThrows(ParserException.class, () -> parser.parseUnsignedElement(0, 20530));
        assertThrows(ParserException.class, () -> parser.parseUnsignedElement(0, 16980));
        assertThrows(ParserException.class, () -> parser.parseUnsignedElement(1, 18401));
        assertThrows(ParserException.class, () -> parser.parseBlock(42, 0, new Bytes()));
    }

    @Test
    public void seekMapGoesOutOnceAndColoursMap() throws Exception {
        TrackEntry track = startAudioTrack();
        // A second cluster start does not send a second seek map.
        parser.onMasterStart(524531317, 200, 50);
        assertEquals(1, seekMaps.size());
        // The duration is still SegmentState's initial Long.MIN_VALUE + 1, since nothing set one.
        assertEquals(-9223372036854775807L, seekMaps.get(0).durationUs);

        parser.parseUnsignedElement(1, 21947);
        parser.parseUnsignedElement(16, 21946);
        assertEquals(MediaFormat.COLOR_STANDARD_BT709, track.colorSpace);
        assertEquals(MediaFormat.COLOR_TRANSFER_ST2084, track.colorTransfer);
        // IdMapper returns -1 for primaries 2 and transfer 3, yet the earlier values stay, so a -1
        // result is not stored.
        parser.parseUnsignedElement(2, 21947);
        parser.parseUnsignedElement(3, 21946);
        assertEquals(MediaFormat.COLOR_STANDARD_BT709, track.colorSpace);
        assertEquals(MediaFormat.COLOR_TRANSFER_ST2084, track.colorTransfer);
        assertTrue(track.hasColorInfo);
    }
}
