/*
 * Immutable seek map event that holds only the duration in microseconds.
 */
package seek;

public class SeekEvent {

    public final long durationUs;

    public SeekEvent(long durationUs) {
        this.durationUs = durationUs;
    }
}
