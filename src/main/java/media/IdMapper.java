/*
 * Switch tables that map colour code points to MediaFormat constants. Each returns -1 for a code
 * point that has no case.
 */
package media;

import android.media.MediaFormat;

/** Maps ISO/IEC 23091-4 (H.273) colour code points to MediaFormat's constants, or -1. */
public class IdMapper {

    public static int toColorSpace(int primaries) {
        // Only 1, 5, 6 and 9 map, so e.g. 2 returns -1.
        switch (primaries) {
            case 1:
                return MediaFormat.COLOR_STANDARD_BT709;
            case 5:
                return MediaFormat.COLOR_STANDARD_BT601_PAL;
            case 6:
                return MediaFormat.COLOR_STANDARD_BT601_NTSC;
            case 9:
                return MediaFormat.COLOR_STANDARD_BT2020;
            default:
                return -1;
        }
    }

    public static int toColorTransfer(int transfer) {
        // 1, 6 and 7 share the SDR video transfer, while 8, 16 and 18 each have their own. Any
        // other value, such as 3, returns -1.
        switch (transfer) {
            case 1:
            case 6:
            case 7:
                return MediaFormat.COLOR_TRANSFER_SDR_VIDEO;
            case 8:
                return MediaFormat.COLOR_TRANSFER_LINEAR;
            case 16:
                return MediaFormat.COLOR_TRANSFER_ST2084;
            case 18:
                return MediaFormat.COLOR_TRANSFER_HLG;
            default:
                return -1;
        }
    }
}
