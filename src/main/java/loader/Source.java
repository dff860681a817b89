/*
 * Extractor that keeps an int mode and the BufferPool it is given.
 */
package loader;

public class Source implements Extractor {

    public final int mode;
    public final BufferPool pool;

    public Source(int mode, BufferPool pool) {
        this.mode = mode;
        this.pool = pool;
    }
}
