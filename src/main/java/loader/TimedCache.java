/*
 * Holds one timeout in milliseconds, fixed at construction.
 */
package loader;

public class TimedCache {

    public final long timeoutMs;

    public TimedCache(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
}
