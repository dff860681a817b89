/*
 * Immutable pair of an extractor config and a Session, keeping the exact references passed to its
 * constructor.
 */
package runtime;

import app.player.Session;

public class MediaExtractor {

    public final ExtractorConfig config;
    public final Session session;

    public MediaExtractor(ExtractorConfig config, Session session) {
        this.config = config;
        this.session = session;
    }
}
