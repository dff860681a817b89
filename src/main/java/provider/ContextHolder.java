/*
 * Immutable pair of an Android Context and an int of flags.
 */
package provider;

import android.content.Context;

public class ContextHolder {

    public final Context context;
    public final int flags;

    public ContextHolder(Context context, int flags) {
        this.context = context;
        this.flags = flags;
    }
}
