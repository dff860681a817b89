/*
 * Mutable holder of four source providers, two track configs and a Session. A type-4 TaskRunner
 * passes these same references to a StreamDecoder.
 */
package holder;

import app.player.Session;

import runtime.TrackConfig;

import source.SourceProvider;

public class TrackHolder {

    public SourceProvider firstSource;
    public SourceProvider secondSource;
    public SourceProvider thirdSource;
    public SourceProvider fourthSource;
    public TrackConfig firstConfig;
    public TrackConfig secondConfig;
    public Session session;
}
