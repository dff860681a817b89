package extractor;

/** What decrypts a track's samples: the key id, the cipher mode and the block pattern. */
public class ReadableBytes {

    /**
     * Kept by reference, not copied; later changes to the array show here.
     */
    public final byte[] keyId;
    public final int mode;
    public final int encryptedBlocks;
    public final int clearBlocks;

    public ReadableBytes(byte[] keyId, int mode, int encryptedBlocks, int clearBlocks) {
        this.keyId = keyId;
        this.mode = mode;
        this.encryptedBlocks = encryptedBlocks;
        this.clearBlocks = clearBlocks;
    }
}
