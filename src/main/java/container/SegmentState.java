/*
 * Holds the mutable state shared while a Matroska or WebM stream is parsed: tracks keyed by
 * number, the track entry being read, the current block's header fields and lace sizes, cue and
 * seek positions, and the timecode scale. Its helpers fill scratch with block header bytes, turn
 * timecodes into microseconds, and pass each sample's bytes and then its metadata to the track's
 * TrackOutput. The assert methods throw ParserException for an element found outside the master
 * element it needs.
 */
package container;

import android.util.SparseArray;

import bytes.ParsableBytes;

import extractor.DataReader;

import java.util.Arrays;

import media.ParserException;

/** The state of a Matroska / WebM parse: the tracks, the current block and the cues. */
public class SegmentState {

    public final SampleReader varintReader = new SampleReader();
    public final SparseArray<TrackEntry> tracks = new SparseArray<>();
    /**
     * Its limit counts the block header bytes read so far, and readScratch adds only the missing
     * ones.
     */
    public final ParsableBytes scratch = new ParsableBytes(4);
    public final ParsableBytes seekEntryIdBytes = new ParsableBytes(4);
    public final ParsableBytes blockAdditionalData = new ParsableBytes(0);
    public SegmentOutput extractorOutput;
    public TrackEntry currentTrack;

    public int blockState;
    public int blockTrackNumber;
    public int blockTrackNumberLength;
    public int blockSampleCount;
    public int blockFlags;
    public int blockSampleIndex;
    public int blockAdditionalId;
    public int seekEntryId;
    public int cueTrackNumber;
    public int[] blockSampleSizes;

    public long blockDurationUs;
    public long blockTimeUs;
    public long clusterTimecodeUs;
    public long blockGroupDiscardPaddingNs;
    public long cueRelativePosition;
    public long cueClusterPosition;
    public long cuePointTimeUs;
    public long seekEntryPosition;
    public long segmentContentPosition = -1L;
    public long segmentContentSize;
    /**
     * Nanoseconds per timecode unit. The default makes each unit 1000 µs in scaleTimecodeToUs.
     */
    public long timecodeScale = 1000000L;
    public long cuesContentPosition = -1L;
    /**
     * This is Long.MIN_VALUE + 1 and stays until a duration is set. MatroskaTest expects this
     * value in the seek map.
     */
    public long durationUs = -9223372036854775807L;

    public boolean blockHasReferenceBlock;
    public boolean sentSeekMap;
    public boolean isWebm;
    public boolean seenCues;
    public boolean seekForCuesEnabled;
    public boolean seekForCues;

    /** Reads the block header into scratch until it holds its first requiredLength bytes. */
    public void readScratch(DataReader input, int requiredLength) throws ParserException {
        if (scratch.limit >= requiredLength) {
            return;
        }
        // Growth keeps the bytes already read and at least doubles the capacity, e.g. capacity 4
        // asked for 6 becomes 8.
        if (scratch.data.length < requiredLength) {
            scratch.data = Arrays.copyOf(scratch.data, Math.max(scratch.data.length * 2, requiredLength));
        }
        input.readFully(scratch.data, scratch.limit, requiredLength - scratch.limit);
        scratch.limit = requiredLength;
    }

    public long scaleTimecodeToUs(long unscaledTimecode) {
        // Multiplies before dividing, e.g. 12 units at the default scale give 12 * 1000000 / 1000
        // = 12000 µs.
        return unscaledTimecode * timecodeScale / 1000;
    }

    /** Sends one sample, with the track's stripped header bytes in front, and returns its length. */
    public int writeSampleData(DataReader input, TrackEntry track, int size, boolean isBlockGroup) throws ParserException {
        byte[] stripped = track.sampleStrippedBytes;
        int strippedLength = stripped == null ? 0 : stripped.length;
        // E.g. 2 stripped bytes and size 3 make a 5-byte array, sent in one sampleData call, and 5
        // is returned.
        byte[] sample = new byte[strippedLength + size];
        if (strippedLength > 0) {
            System.arraycopy(stripped, 0, sample, 0, strippedLength);
        }
        input.readFully(sample, strippedLength, size);
        track.output.sampleData(sample, 0, sample.length);
        return sample.length;
    }

    public void commitSampleToOutput(TrackEntry track, long timeUs, int flags, int size, int offset) {
        // Passes the arguments through unchanged. TrackOutput takes a sample's bytes first, so
        // call this after writeSampleData.
        track.output.sampleMetadata(timeUs, flags, size, offset);
    }

    public void assertInTrackEntry(int id) throws ParserException {
        // Refuses an element that belongs inside a track entry when no track entry is being read.
        if (currentTrack == null) {
            throw ParserException.forMalformedContainer(null, "Element " + id + " must be in a TrackEntry");
        }
    }

    public void assertInCues(int id) throws ParserException {
        if (!seenCues) {
            throw ParserException.forMalformedContainer(null, "Element " + id + " must be in a Cues");
        }
    }
}
