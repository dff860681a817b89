/*
 * Mutable pair of an extractor config and a Session. A type-9 TaskRunner passes both into a
 * MediaExtractor.
 */
package modules;

import app.player.Session;

import runtime.ExtractorConfig;

public class ModuleHolder {

    public ExtractorConfig config;
    public Session session;
}
