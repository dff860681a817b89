/*
 * Immutable bundle of four source providers, two track configs and a Session, built from a
 * TrackHolder's fields.
 */
package runtime;

import app.player.Session;

import source.SourceProvider;

public class StreamDecoder {

    public final SourceProvider firstSource;
    public final SourceProvider secondSource;
    public final SourceProvider thirdSource;
    public final SourceProvider fourthSource;
    public final TrackConfig firstConfig;
    public final TrackConfig secondConfig;
    public final Session session;

    /**
     * Keeps each argument by reference, in order, with no null checks. This lets ObjectJobsTest
     * match every field to its holder with assertSame.
     */
    public StreamDecoder(SourceProvider firstSource, SourceProvider secondSource, SourceProvider thirdSource, SourceProvider fourthSource, TrackConfig firstConfig, TrackConfig secondConfig, Session session) {
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.thirdSource = thirdSource;
        this.fourthSource = fourthSource;
        this.firstConfig = firstConfig;
        this.secondConfig = secondConfig;
        this.session = session;
    }
}
