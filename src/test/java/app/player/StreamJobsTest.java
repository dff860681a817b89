/*
 * Tests TaskRunner in two roles. Built with 1 over an input stream, it reads two-byte values high
 * byte first, reads single bytes as unsigned, fills buffers and skips bytes, with set rules at the
 * end of the stream. Built with 3 over a BytePool, it copies a stream into a file through a pooled
 * buffer and returns that same buffer to the pool, whether the write succeeds or fails.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import encode.EncodeOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pool.BytePool;

import reader.EndOfStreamException;

/** Reading a stream, and writing a stream to a file. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes ints so values above 127, such as 0xFF, need no cast at the call site; the cast keeps
     * the low 8 bits.
     */
    private static TaskRunner reader(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return new TaskRunner(1, new ByteArrayInputStream(data));
    }

    @Test
    public void readsAStream() throws Exception {
        TaskRunner runner = reader(0x12, 0x34, 0xFF, 1, 2, 3, 4);
        // 0x12 then 0x34 read as 0x1234, so the high byte comes first.
        assertEquals(0x1234, runner.readUInt16());
        assertEquals(255, runner.readByte());
        byte[] buffer = new byte[2];
        assertEquals(2, runner.readFully(buffer, 2));
        assertArrayEquals(new byte[] {1, 2}, buffer);
        assertEquals(1, runner.skip(1));
        assertEquals(4, runner.readByte());
    }

    @Test
    public void readingRulesAtTheEndOfTheStream() throws Exception {
        TaskRunner runner = reader(7, 8, 9);
        // A negative count skips nothing and returns 0.
        assertEquals(0, runner.skip(-5));
        byte[] buffer = new byte[5];
        // When the stream ends partway, readFully returns the 3 bytes it got instead of 5; only a
        // later read with nothing left throws.
        assertEquals(3, runner.readFully(buffer, 5));
        assertThrows(EndOfStreamException.class, () -> runner.readFully(buffer, 5));
        assertThrows(EndOfStreamException.class, runner::readByte);
        // Skipping past the end returns the bytes actually skipped, 3 here instead of 100.
        assertEquals(3, reader(1, 2, 3).skip(100));
    }

    @Test
    public void writesAStreamToAFileThroughThePooledBuffer() throws Exception {
        BytePool pool = new BytePool();
        byte[] pooled = new byte[65536];
        pool.put(pooled);
        // 200000 bytes is more than three times the 65536-byte pooled buffer, so the copy has to
        // loop.
        byte[] data = new byte[200000];
        new Random(1).nextBytes(data);
        File file = folder.newFile();
        TaskRunner writer = new TaskRunner(3, pool);
        assertTrue(writer.writeStreamToFile(new ByteArrayInputStream(data), file, new EncodeOptions()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // assertSame proves the very array lent out was put back, not a new one.
        assertSame(pooled, pool.get(65536, byte[].class));
    }

    @Test
    public void aFileThatCannotBeOpenedGivesFalseAndTheBufferGoesBack() throws Exception {
        BytePool pool = new BytePool();
        byte[] pooled = new byte[65536];
        pool.put(pooled);
        TaskRunner writer = new TaskRunner(3, pool);
        // A directory cannot be opened as a file, so the write returns false instead of throwing.
        assertFalse(writer.writeStreamToFile(new ByteArrayInputStream(new byte[10]), folder.newFolder(), new EncodeOptions()));
        assertSame(pooled, pool.get(65536, byte[].class));
    }
}
