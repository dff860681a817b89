/*
 * Extractor that only keeps the TaskRunner handed to its constructor.
 */
package stream;

import app.player.TaskRunner;

import loader.Extractor;

public class BufferedSource implements Extractor {

    public final TaskRunner runner;

    public BufferedSource(TaskRunner runner) {
        this.runner = runner;
    }
}
