/*
 * Mutable record of one track, filled field by field as its elements are parsed. It covers video
 * size and colour metadata, audio format, codec id and private data, flags, language and
 * encryption data. The track's samples go to output, each led by sampleStrippedBytes when that is
 * not null.
 */
package container;

import extractor.ReadableBytes;

/** One track of a Matroska / WebM segment, as its TrackEntry element describes it. */
public class TrackEntry {

    public int width;
    public int height;
    public int bitsPerChannel;
    public int displayWidth;
    public int displayHeight;
    public int displayUnit;
    public int projectionType;
    public int stereoMode;
    public int colorSpace;
    /**
     * colorSpace and colorTransfer come from IdMapper. MatroskaTest expects an unmapped code point
     * to leave the earlier value.
     */
    public int colorTransfer;
    public int colorRange;
    public int maxContentLuminance;
    public int maxFrameAverageLuminance;
    public int channelCount;
    public int audioBitDepth;
    public int sampleRate;
    /**
     * MatroskaTest expects 1 here after its track type element carries the value 2.
     */
    public int type;
    public int number;
    public int blockAddIdType;
    public int maxBlockAdditionId;
    /**
     * In nanoseconds, so 20000000 is 20 ms, the step between laced sample times in MatroskaTest.
     */
    public int defaultSampleDurationNs;
    public float projectionPoseYaw;
    public float projectionPosePitch;
    public float projectionPoseRoll;
    public float primaryRChromaticityX;
    public float primaryRChromaticityY;
    public float primaryGChromaticityX;
    public float primaryGChromaticityY;
    public float primaryBChromaticityX;
    public float primaryBChromaticityY;
    public float whitePointChromaticityX;
    public float whitePointChromaticityY;
    public float maxMasteringLuminance;
    public float minMasteringLuminance;
    public byte[] projectionData;
    public byte[] codecPrivate;
    public byte[] sampleStrippedBytes;
    public byte[] dolbyVisionConfigBytes;
    public boolean hasColorInfo;
    public boolean flagOriginal;
    public boolean flagDefault;
    public boolean flagForced;
    public boolean hasContentEncryption;
    public boolean isWebm;
    public long codecDelayNs;
    public long seekPreRollNs;
    public String language;
    public String codecId;
    public String name;
    public ReadableBytes cryptoData;
    public TrackOutput output;
}
