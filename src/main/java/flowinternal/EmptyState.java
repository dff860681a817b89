/*
 * Holds the single NullSentinel that StateHolder stores in place of null.
 */
package flowinternal;

import symbol.NullSentinel;

public class EmptyState {

    public static final NullSentinel NULL = new NullSentinel();
}
