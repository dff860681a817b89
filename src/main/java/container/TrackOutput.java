package container;

/** Where a track's samples go: their bytes, then their time and flags. */
public interface TrackOutput {

    void sampleData(byte[] data, int offset, int length);

    /**
     * Called after sampleData for the same sample; size counts the bytes just sent.
     */
    void sampleMetadata(long timeUs, int flags, int size, int offset);
}
