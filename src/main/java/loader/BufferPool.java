/*
 * Immutable holder of one int size, kept by a Source.
 */
package loader;

public class BufferPool {

    public final int size;

    public BufferPool(int size) {
        this.size = size;
    }
}
