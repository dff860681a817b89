/*
 * A single adapter class whose behavior depends on an integer type and an untyped target that each
 * method casts to the kind it expects. Its roles are byte reading over an InputStream, copying a
 * stream to a file with a pooled buffer, handling an encrypted JSON auth response and passing the
 * result to a callback, Matroska/WebM element handlers that fill a SegmentState, a compare-and-set
 * connection-state update, and factories for extractors and decoders. The constructors pick the
 * target for a type, so a method called on an instance built for another role fails at its cast.
 */
package app.player;

import auth.AuthUtil;
import auth.ResultCallback;

import bytes.ParsableBytes;

import check.Checks;

import container.SampleReader;
import container.SegmentState;
import container.TrackEntry;

import coroutine.Continuation;

import encode.EncodeOptions;
import encode.ExtractorOutput;

import error.NoMatchException;

import extractor.DataReader;
import extractor.ReadableBytes;

import flow.DataResult;
import flow.StateHolder;

import flowinternal.EmptyState;

import function.Observable;

import holder.TrackHolder;

import inject.ByteReader;

import loader.BufferPool;
import loader.Extractor;
import loader.Factory;
import loader.LoadRequest;
import loader.Source;
import loader.TimedCache;

import media.IdMapper;
import media.ParserException;

import modules.ModuleHolder;

import pool.BytePool;

import provider.ContextHolder;

import reader.EndOfStreamException;
import reader.InputReader;

import runtime.MediaExtractor;
import runtime.PermitPool;
import runtime.StreamDecoder;

import seek.SeekEvent;

import store.ActiveState;
import store.ConnectionState;
import store.DataSource;
import store.ErrorState;
import store.InitialState;
import store.SuccessState;

import stream.BufferedSource;

import symbol.NullSentinel;

import update.RequestWrapper;

import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class TaskRunner implements ByteReader, DataSource, Factory, ExtractorOutput, InputReader {

    /**
     * Selects the behavior of createExtractor, createDecoder and the constructors. It is also the
     * tag that decides what target must hold.
     */
    public final int type;
    /**
     * Holds the object each method works on: an InputStream, pool, StateHolder, SegmentState,
     * Session, ResultCallback or another TaskRunner. reportResult and onResponse set it to null
     * once a callback has been delivered, which is how a result is sent at most once.
     */
    public Object target;

    public TaskRunner(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public int readUInt16() throws IOException {
        // Java evaluates the left operand first, so the first byte becomes the high byte
        // (big-endian). Example: bytes 0x12 then 0x34 give 0x1234 = 4660. End of stream on either
        // read throws EndOfStreamException.
        return readByte() << 8 | readByte();
    }

    @Override
    public Object transform(Observable source, Continuation continuation) {
        // Wraps the source in a RequestWrapper with a null second argument and hands it, with the
        // same continuation, to the DataSource held in target.
        return ((DataSource) target).transform(new RequestWrapper(source, null), continuation);
    }

    @Override
    public boolean writeStreamToFile(Object data, File file, EncodeOptions options) {
        InputStream is = (InputStream) data;
        BytePool byteArrayPool = (BytePool) target;
        // Borrows a 64 KiB buffer from the BytePool in target. The finally block hands it back on
        // every path, including failure.
        byte[] buffer = (byte[]) byteArrayPool.get(65536, byte[].class);
        boolean success = false;
        OutputStream os = null;
        try {
            // A FileNotFoundException from opening the file is an IOException, so it lands in the
            // same catch and the method returns false.
            os = new FileOutputStream(file);
            while (true) {
                int read = is.read(buffer);
                if (read == -1) {
                    break;
                }
                os.write(buffer, 0, read);
            }
            // Closing inside the try lets a failed flush or close count as failure. success is set
            // only after close returns.
            os.close();
            success = true;
        } catch (IOException e) {
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            if (os != null) {
                try {
                    // Closes a second time in case the loop threw before the first close. Errors
                    // from this close are ignored because success has already been decided.
                    os.close();
                } catch (IOException e) {
                }
            }
            byteArrayPool.put(buffer);
        }
        return success;
    }


    /**
     * Handles the reply for one Session, using the Session as the lock. The Session's handler is a
     * TaskRunner whose target is the ResultCallback. Status 1 means a body to parse; any other
     * status is reported as-is. Every outcome ends by clearing the handler and shutting down the
     * Session's scheduler, so a late or duplicate reply finds handler null and returns at once.
     */
    public void onResponse(int status, String response) {
        Session session = (Session) target;
        synchronized (session) {
            if (session.handler == null) {
                return;
            }
            // Every failure below is reported with result code 410002. Only code 100 with
            // non-empty decrypted content reaches the callback as success.
            if (status == 1) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = json.optInt("code");
                    String msg = json.optString("msg");
                    String data = json.optString("data");
                    String seq = json.optString("seq");
                    if (code == 100) {
                        String cipherKey = AuthUtil.cipherKey;
                        // The key is the first 16 characters of AuthUtil.cipherKey and the IV is
                        // the next 16. A key shorter than 32 characters makes substring throw,
                        // which the outer catch reports.
                        String key = cipherKey.substring(0, 16);
                        String iv = cipherKey.substring(16, 32);
                        String content;
                        // rawCipher chooses between decrypting the decoded bytes with
                        // AuthUtil.crypt and AuthUtil.decryptText followed by URL-decoding as
                        // UTF-8.
                        if (AuthUtil.rawCipher) {
                            byte[] encrypted = AuthUtil.decodeBytes(data);
                            byte[] keyBytes = key.getBytes();
                            byte[] ivBytes = iv.getBytes();
                            byte[] decrypted = AuthUtil.crypt(keyBytes, ivBytes, encrypted, Cipher.DECRYPT_MODE);
                            content = new String(decrypted);
                        } else {
                            String decrypted = null;
                            try {
                                // If decryptText throws, the error is only printed and decrypted
                                // stays null. URLDecoder.decode then fails on null, and the outer
                                // catch reports the failure with the raw response.
                                decrypted = AuthUtil.decryptText(data, key, iv);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            content = URLDecoder.decode(decrypted, "UTF-8");
                        }
                        if (!TextUtils.isEmpty(content)) {
                            AuthUtil.log(Log.VERBOSE, "\nmsg=" + msg + "\ncontent=" + content + "\nseq=" + seq + "\n");
                            TaskRunner handler = session.handler;
                            try {
                                ResultCallback callback = (ResultCallback) handler.target;
                                if (callback != null) {
                                    JSONObject result = new JSONObject();
                                    result.put("resultCode", 100);
                                    result.put("resultMsg", msg);
                                    result.put("seq", seq);
                                    if (!TextUtils.isEmpty(content)) {
                                        // content must parse as a JSON object. Otherwise
                                        // JSONObject throws, and the inner catch reports through
                                        // handler.reportResult with the content and seq.
                                        result.put("resultData", new JSONObject(content));
                                    } else {
                                        result.put("resultData", "");
                                    }
                                    callback.onResult(result.toString());
                                    // Clearing the handler's target after a successful callback
                                    // makes any later reportResult on the same handler a no-op.
                                    handler.target = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.reportResult("异常" + e.getMessage(), 410002, content, seq);
                            }
                        } else {
                            AuthUtil.log(Log.VERBOSE, "\nmsg=" + msg + "\ndata=" + data + "\nseq=" + seq + "\n");
                            session.handler.reportResult("\u6570\u636e\u5f02\u5e38", 410002, data, seq);
                        }
                    } else {
                        // For code -2 the configured APN name is appended to the message when one
                        // is set.
                        if (code == -2 && !TextUtils.isEmpty(AuthUtil.apnName)) {
                            msg = msg + "apn is " + AuthUtil.apnName;
                        }
                        AuthUtil.log(Log.VERBOSE, "\nmsg=" + msg + "\ndata=" + data + "\nseq=" + seq + "\n");
                        session.handler.reportResult("code:" + code + "msg:" + msg, 410002, data, seq);
                    }
                } catch (Exception e) {
                    AuthUtil.log(Log.VERBOSE, "\nresponse=" + response + "\n");
                    session.handler.reportResult("异常" + e.getMessage(), 410002, response, "");
                }
            } else {
                AuthUtil.log(Log.VERBOSE, "\nresponse=" + response + "\n");
                session.handler.reportResult(response, 410002, "", "");
            }
            // Cleared under the lock so no later call to onResponse can deliver a second result
            // for this Session.
            session.handler = null;
            try {
                ScheduledExecutorService scheduledExecutorService = session.scheduler;
                if (scheduledExecutorService != null) {
                    // shutdownNow stops the Session's scheduled tasks. The scheduler field is then
                    // nulled so it is not shut down twice.
                    scheduledExecutorService.shutdownNow();
                    session.scheduler = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object createExtractor() {
        // Type 9 builds a MediaExtractor from a ModuleHolder. Every other type expects a
        // TrackHolder and passes its four sources, two configs and session to StreamDecoder.
        switch (this.type) {
            case 9:
                ModuleHolder moduleHolder = (ModuleHolder) this.target;
                return new MediaExtractor(moduleHolder.config, moduleHolder.session);
            default:
                TrackHolder trackHolder = (TrackHolder) this.target;
                return new StreamDecoder(trackHolder.firstSource, trackHolder.secondSource, trackHolder.thirdSource, trackHolder.fourthSource, trackHolder.firstConfig, trackHolder.secondConfig, trackHolder.session);
        }
    }

    @Override
    public int readFully(byte[] buffer, int length) throws IOException {
        // Repeats reads until length bytes are filled or the stream ends, because one
        // InputStream.read may return fewer bytes than asked for.
        int totalRead = 0;
        int read = 0;
        while (totalRead < length) {
            read = ((InputStream) this.target).read(buffer, totalRead, length - totalRead);
            if (read == -1) break;
            totalRead += read;
        }
        // A short read at end of stream returns the partial count. Only a call that gets nothing
        // throws. Example: length 10 with 4 bytes left returns 4, and the next call throws
        // EndOfStreamException. A length of 0 returns 0 without reading.
        if (totalRead == 0 && read == -1) {
            throw new EndOfStreamException();
        }
        return totalRead;
    }

    @Override
    public DataResult getData() {
        // Delegates straight to the DataSource in target.
        return ((DataSource) target).getData();
    }

    @Override
    public short readByte() throws IOException {
        // Returns the byte as 0..255 in a short. End of stream throws instead of returning -1, so
        // callers such as readUInt16 never combine a -1.
        int read = ((InputStream) target).read();
        if (read == -1) {
            throw new EndOfStreamException();
        }
        return (short) read;
    }

    /**
     * Builds the result JSON (resultCode, resultMsg, resultData, seq) and passes it to the
     * ResultCallback in target. target is nulled afterwards, so only the first call per instance
     * is delivered. JSON or callback exceptions are printed and swallowed, and in that case target
     * stays set.
     */
    public void reportResult(String resultMsg, int resultCode, String resultData, String seq) {
        try {
            if (target != null) {
                JSONObject json = new JSONObject();
                json.put("resultCode", resultCode);
                json.put("resultMsg", resultMsg);
                json.put("resultData", resultData);
                json.put("seq", seq);
                ((ResultCallback) target).onResult(json.toString());
                target = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the given number of permits goes back to the PermitPool in target. On failure
     * nothing is released and the pool is only checked for null.
     */
    public void releaseSlot(int permits, boolean success) {
        PermitPool permitPool = (PermitPool) target;
        if (success) {
            permitPool.release(permits);
        } else {
            Objects.requireNonNull(permitPool);
        }
    }

    @Override
    public Extractor createDecoder(LoadRequest request) {
        // Type 15 wraps the BufferPool target in Source with a first argument of 1. Any other type
        // wraps a nested TaskRunner target, as built by the type 19 constructor, in a
        // BufferedSource.
        switch (this.type) {
            case 15:
                return new Source(1, (BufferPool) target);
            default:
                return new BufferedSource((TaskRunner) target);
        }
    }

    /**
     * Reads one binary element of a Matroska/WebM stream into the SegmentState held in target. Ids
     * 161 and 163 are blocks of samples and run as a state machine. blockState 0 means the track
     * number is still unread, 1 means the header is still unread, and 2 means samples are being
     * written. blockState and blockSampleIndex live in SegmentState rather than in locals. The
     * other ids store raw bytes on the current track or on the seek entry.
     */
    public void parseBlock(int id, int contentSize, DataReader input) throws ParserException {
        SegmentState segmentState = (SegmentState) target;
        SampleReader varintReader = segmentState.varintReader;
        SparseArray<TrackEntry> tracks = segmentState.tracks;
        ParsableBytes seekEntryIdBytes = segmentState.seekEntryIdBytes;
        ParsableBytes scratch = segmentState.scratch;
        if (id == 161 || id == 163) {
            if (segmentState.blockState == 0) {
                // The track number is a variable-length integer of at most 8 bytes. Its byte
                // length is kept because later size arithmetic subtracts it from contentSize.
                segmentState.blockTrackNumber = (int) varintReader.readUnsignedVarint(input, false, true, 8);
                segmentState.blockTrackNumberLength = varintReader.lastLength;
                // The duration is reset here so a value from the previous block does not carry
                // over. An id 155 element may set it again.
                segmentState.blockDurationUs = -9223372036854775807L;
                segmentState.blockState = 1;
                scratch.reset(0);
            }
            TrackEntry track = tracks.get(segmentState.blockTrackNumber);
            if (track == null) {
                // Blocks for a track that was never declared are skipped in full: the payload
                // minus the track number bytes already read. The state returns to 0 for the next
                // block.
                input.skipFully(contentSize - segmentState.blockTrackNumberLength);
                segmentState.blockState = 0;
                return;
            }
            Objects.requireNonNull(track.output);
            if (segmentState.blockState == 1) {
                segmentState.readScratch(input, 3);
                // The header is 2 bytes of relative timecode and 1 flags byte. Bits 1 and 2 of the
                // flags select lacing. Example: flags 0x86 give (0x06)>>1 = 3, which is EBML
                // lacing.
                int lacing = (scratch.data[2] & 6) >> 1;
                if (lacing == 0) {
                    segmentState.blockSampleCount = 1;
                    int[] sizes = segmentState.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[1];
                    } else if (sizes.length < 1) {
                        sizes = new int[Math.max(sizes.length * 2, 1)];
                    }
                    segmentState.blockSampleSizes = sizes;
                    // With no lacing there is a single sample filling the rest of the block.
                    // Example: contentSize 100 with a 1-byte track number gives 100 - 1 - 3 = 96
                    // bytes.
                    sizes[0] = (contentSize - segmentState.blockTrackNumberLength) - 3;
                } else {
                    segmentState.readScratch(input, 4);
                    // The fourth header byte holds the sample count minus one, so 0 means 1 sample
                    // and 255 means 256 samples.
                    int sampleCount = (scratch.data[3] & 255) + 1;
                    segmentState.blockSampleCount = sampleCount;
                    int[] sizes = segmentState.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[sampleCount];
                    } else if (sizes.length < sampleCount) {
                        // The array grows to at least double its size so repeated blocks rarely
                        // reallocate. Only the first sampleCount entries are meaningful.
                        sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                    }
                    segmentState.blockSampleSizes = sizes;
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Xiph lacing: each size is a run of bytes ending in a byte below 255
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            while (true) {
                                lastIndex = segmentState.blockSampleCount - 1;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                segmentState.blockSampleSizes[sampleIndex] = 0;
                                while (true) {
                                    int nextHeaderSize = headerSize + 1;
                                    segmentState.readScratch(input, nextHeaderSize);
                                    int value = scratch.data[headerSize] & 255;
                                    // A run adds up bytes until one is below 255. Example: bytes
                                    // 255 then 45 give a size of 300, and a lone 10 gives 10.
                                    int size = segmentState.blockSampleSizes[sampleIndex] += value;
                                    headerSize = nextHeaderSize;
                                    if (value != 255) {
                                        totalSize += size;
                                        sampleIndex++;
                                        break;
                                    }
                                }
                            }
                            // The last sample has no stored size; it takes whatever is left.
                            // Example: contentSize 600, track number length 1, two samples with
                            // the first coded as 255,45 (headerSize 6): 600 - 1 - 6 - 300 = 293.
                            segmentState.blockSampleSizes[lastIndex] = ((contentSize - segmentState.blockTrackNumberLength) - headerSize) - totalSize;
                        } else {
                            if (lacing != 3) {
                                throw ParserException.forMalformedContainer(null, "Unexpected lacing value: " + lacing);
                            }
                            // EBML lacing: first size is a varint, later ones are signed differences
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            while (true) {
                                lastIndex = segmentState.blockSampleCount - 1;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                segmentState.blockSampleSizes[sampleIndex] = 0;
                                int position = headerSize + 1;
                                segmentState.readScratch(input, position);
                                // A zero first byte has no marker bit, so the varint length cannot
                                // be found and the block is rejected.
                                if (scratch.data[headerSize] == 0) {
                                    throw ParserException.forMalformedContainer(null, "No valid varint length mask found");
                                }
                                int lengthIndex = 0;
                                long readValue;
                                int end;
                                while (true) {
                                    if (lengthIndex >= 8) {
                                        readValue = 0L;
                                        end = position;
                                        break;
                                    }
                                    // The position of the highest set bit gives the length. Bit 7
                                    // set means 1 byte, bit 6 means 2 bytes, and so on.
                                    // lengthIndex counts the extra bytes to read after the first.
                                    int mask = 1 << (7 - lengthIndex);
                                    if ((scratch.data[headerSize] & mask) == 0) {
                                        lengthIndex++;
                                        continue;
                                    }
                                    end = position + lengthIndex;
                                    segmentState.readScratch(input, end);
                                    // The value is the first byte without its marker bit, followed
                                    // by lengthIndex further bytes in big-endian order.
                                    readValue = (scratch.data[headerSize] & 255) & (~mask);
                                    for (; position < end; position++) {
                                        readValue = (readValue << 8) | (scratch.data[position] & 255);
                                    }
                                    if (sampleIndex > 0) {
                                        // Sizes after the first are signed differences stored with
                                        // a bias of 2^(7*len - 1) - 1, where len is the total
                                        // varint length. Example: the 1-byte value 0x81 gives 1 -
                                        // 63 = -62, so this sample is 62 bytes smaller than the
                                        // previous one.
                                        readValue -= (1L << ((lengthIndex * 7) + 6)) - 1L;
                                    }
                                    break;
                                }
                                // Checked before the cast, so a corrupt difference cannot wrap
                                // around into a plausible int size.
                                if (readValue < Integer.MIN_VALUE || readValue > Integer.MAX_VALUE) {
                                    throw ParserException.forMalformedContainer(null, "EBML lacing sample size out of range.");
                                }
                                int size = (int) readValue;
                                int[] sampleSizes = segmentState.blockSampleSizes;
                                if (sampleIndex != 0) {
                                    size += sampleSizes[sampleIndex - 1];
                                }
                                sampleSizes[sampleIndex] = size;
                                totalSize += size;
                                sampleIndex++;
                                headerSize = end;
                            }
                            segmentState.blockSampleSizes[lastIndex] = ((contentSize - segmentState.blockTrackNumberLength) - headerSize) - totalSize;
                        }
                    } else {
                        // Fixed-size lacing splits the payload after the 4 header bytes evenly.
                        // Example: contentSize 101 with a 1-byte track number leaves 96 bytes, so
                        // 4 samples get 24 each. Integer division drops any remainder.
                        int blockSize = (contentSize - segmentState.blockTrackNumberLength) - 4;
                        int count = segmentState.blockSampleCount;
                        Arrays.fill(sizes, 0, count, blockSize / count);
                    }
                }
                byte[] data = scratch.data;
                // data[0] is a signed byte, so shifting it keeps the sign and gives a signed
                // 16-bit offset. It is scaled to microseconds and added to the cluster's start
                // time.
                segmentState.blockTimeUs = segmentState.scaleTimecodeToUs((data[1] & 255) | (data[0] << 8)) + segmentState.clusterTimecodeUs;
                // The flags become 1 for tracks whose type field is 1. For other tracks they
                // become 1 only for id 163 when bit 0x80 of the flags byte is set. Id 161 blocks
                // on other tracks always get 0.
                segmentState.blockFlags = track.type != 1 && (id != 163 || (scratch.data[2] & 128) != 128) ? 0 : 1;
                segmentState.blockState = 2;
                segmentState.blockSampleIndex = 0;
            }
            if (id == 163) {
                while (true) {
                    int sampleIndex = segmentState.blockSampleIndex;
                    if (sampleIndex >= segmentState.blockSampleCount) {
                        break;
                    }
                    int sampleSize = segmentState.writeSampleData(input, track, segmentState.blockSampleSizes[sampleIndex], false);
                    long blockTimeUs = segmentState.blockTimeUs;
                    // Each sample in a laced block is shifted by its index times the track's
                    // default duration. Example: defaultSampleDurationNs 20,000,000 puts sample 2
                    // at blockTimeUs + 40,000 µs.
                    segmentState.commitSampleToOutput(track, segmentState.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTimeUs, segmentState.blockFlags, sampleSize, 0);
                    segmentState.blockSampleIndex++;
                }
                // After id 163 every sample has been written and committed, so the next element
                // starts a new block.
                segmentState.blockState = 0;
                return;
            }
            while (true) {
                int sampleIndex = segmentState.blockSampleIndex;
                if (sampleIndex >= segmentState.blockSampleCount) {
                    return;
                }
                int[] sizes = segmentState.blockSampleSizes;
                // For id 161 each sample is written without being committed here. The returned
                // size replaces the laced size. blockState stays 2, which is what lets a following
                // id 165 element be read.
                sizes[sampleIndex] = segmentState.writeSampleData(input, track, sizes[sampleIndex], true);
                segmentState.blockSampleIndex++;
            }
        } else if (id != 165) {
            if (id != 16877) {
                if (id != 16981) {
                    if (id != 18402) {
                        if (id != 21419) {
                            if (id != 25506) {
                                if (id != 30322) {
                                    throw ParserException.forMalformedContainer(null, "Unexpected id: " + id);
                                }
                                segmentState.assertInTrackEntry(id);
                                // The projection bytes are stored on the current track exactly as
                                // they appear, contentSize bytes long.
                                byte[] projectionData = new byte[contentSize];
                                segmentState.currentTrack.projectionData = projectionData;
                                input.readFully(projectionData, 0, contentSize);
                                return;
                            }
                            segmentState.assertInTrackEntry(id);
                            byte[] codecPrivate = new byte[contentSize];
                            segmentState.currentTrack.codecPrivate = codecPrivate;
                            input.readFully(codecPrivate, 0, contentSize);
                            return;
                        }
                        // The id is right-aligned in a zeroed 4-byte buffer and read as an
                        // unsigned int. Example: content 0x1C 0x53 lands in bytes 2 and 3 and
                        // reads as 0x1C53.
                        Arrays.fill(seekEntryIdBytes.data, (byte) 0);
                        input.readFully(seekEntryIdBytes.data, 4 - contentSize, contentSize);
                        seekEntryIdBytes.setPosition(0);
                        segmentState.seekEntryId = (int) seekEntryIdBytes.readUnsignedInt();
                        return;
                    }
                    // This branch reads the bytes before checking for a track entry. The bytes
                    // become the track's cryptoData with a first mode argument of 1.
                    byte[] keyId = new byte[contentSize];
                    input.readFully(keyId, 0, contentSize);
                    segmentState.assertInTrackEntry(id);
                    segmentState.currentTrack.cryptoData = new ReadableBytes(keyId, 1, 0, 0);
                    return;
                }
                segmentState.assertInTrackEntry(id);
                byte[] strippedBytes = new byte[contentSize];
                segmentState.currentTrack.sampleStrippedBytes = strippedBytes;
                input.readFully(strippedBytes, 0, contentSize);
                return;
            }
            segmentState.assertInTrackEntry(id);
            TrackEntry trackEntry = segmentState.currentTrack;
            int blockAddIdType = trackEntry.blockAddIdType;
            // These extra bytes are kept only when the track's blockAddIdType equals one of these
            // two values. Otherwise they are skipped.
            if (blockAddIdType != 1685485123 && blockAddIdType != 1685480259) {
                input.skipFully(contentSize);
                return;
            }
            byte[] configBytes = new byte[contentSize];
            trackEntry.dolbyVisionConfigBytes = configBytes;
            input.readFully(configBytes, 0, contentSize);
            return;
        } else if (segmentState.blockState == 2) {
            TrackEntry trackEntry = tracks.get(segmentState.blockTrackNumber);
            int additionalId = segmentState.blockAdditionalId;
            ParsableBytes blockAdditionalData = segmentState.blockAdditionalData;
            // Data for id 165 is kept only when blockAdditionalId is 4 and the current block's
            // track codec is V_VP9. Otherwise it is skipped, and when blockState is not 2 the
            // element is not touched here.
            if (additionalId == 4 && "V_VP9".equals(trackEntry.codecId)) {
                blockAdditionalData.reset(contentSize);
                input.readFully(blockAdditionalData.data, 0, contentSize);
                return;
            }
            input.skipFully(contentSize);
        }
    }

    public ConnectionState currentState() {
        // Reads the current value of the StateHolder in target without changing it.
        return (ConnectionState) ((StateHolder) this.target).getValue();
    }

    /**
     * Applies one unsigned-integer element to the SegmentState. Depending on the id it stores a
     * cue field, a current-track property, a block field or a timing field, or it rejects values
     * outside the few supported ones with ParserException. Track properties require an open track
     * entry. Cue fields are ignored once the seek map has been sent. Ids that are not listed are
     * ignored.
     */
    public void parseUnsignedElement(long value, int id) throws ParserException {
        SegmentState segmentState = (SegmentState) target;
        if (id == 240) {
            if (!segmentState.sentSeekMap) {
                segmentState.assertInCues(id);
                // Only the first position in each cue point counts. onMasterStart id 183 resets
                // both positions to -1 for the next one.
                if (segmentState.cueRelativePosition == -1L) {
                    segmentState.cueRelativePosition = value;
                }
            }
            return;
        }
        if (id == 241) {
            if (!segmentState.sentSeekMap) {
                segmentState.assertInCues(id);
                if (segmentState.cueClusterPosition == -1L) {
                    segmentState.cueClusterPosition = value;
                }
            }
            return;
        }
        if (id == 20529) {
            if (value == 0L) {
                return;
            }
            throw ParserException.forMalformedContainer(null, "ContentEncodingOrder " + value + " not supported");
        }
        if (id == 20530) {
            if (value == 1L) {
                return;
            }
            throw ParserException.forMalformedContainer(null, "ContentEncodingScope " + value + " not supported");
        }
        switch (id) {
            case 131:
                segmentState.assertInTrackEntry(id);
                int trackType = (int) value;
                // Values 1, 2, 17 and 33 map to the track types 2, 1, 3 and 5. Any other value
                // marks the track as unsupported with -1.
                if (trackType == 1) {
                    segmentState.currentTrack.type = 2;
                    return;
                }
                if (trackType == 2) {
                    segmentState.currentTrack.type = 1;
                    return;
                }
                if (trackType == 17) {
                    segmentState.currentTrack.type = 3;
                    return;
                } else if (trackType != 33) {
                    segmentState.currentTrack.type = -1;
                    return;
                } else {
                    segmentState.currentTrack.type = 5;
                    return;
                }
            case 136:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.flagDefault = value == 1L;
                return;
            case 155:
                segmentState.blockDurationUs = segmentState.scaleTimecodeToUs(value);
                return;
            case 159:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.channelCount = (int) value;
                return;
            case 176:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.width = (int) value;
                return;
            case 179:
                if (segmentState.sentSeekMap) {
                    return;
                }
                segmentState.assertInCues(id);
                segmentState.cuePointTimeUs = segmentState.scaleTimecodeToUs(value);
                return;
            case 186:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.height = (int) value;
                return;
            case 215:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.number = (int) value;
                return;
            case 231:
                segmentState.clusterTimecodeUs = segmentState.scaleTimecodeToUs(value);
                return;
            case 238:
                segmentState.blockAdditionalId = (int) value;
                return;
            case 247:
                if (segmentState.sentSeekMap) {
                    return;
                }
                segmentState.assertInCues(id);
                segmentState.cueTrackNumber = (int) value;
                return;
            case 251:
                segmentState.blockHasReferenceBlock = true;
                return;
            case 16871:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.blockAddIdType = (int) value;
                return;
            case 16980:
                if (value != 3L) {
                    throw ParserException.forMalformedContainer(null, "ContentCompAlgo " + value + " not supported");
                }
                return;
            case 17029:
                // Only DocTypeReadVersion 1 and 2 pass. Anything else stops parsing.
                if (value < 1L || value > 2L) {
                    throw ParserException.forMalformedContainer(null, "DocTypeReadVersion " + value + " not supported");
                }
                return;
            case 17143:
                if (value != 1L) {
                    throw ParserException.forMalformedContainer(null, "EBMLReadVersion " + value + " not supported");
                }
                return;
            case 18401:
                if (value != 5L) {
                    throw ParserException.forMalformedContainer(null, "ContentEncAlgo " + value + " not supported");
                }
                return;
            case 18408:
                if (value != 1L) {
                    throw ParserException.forMalformedContainer(null, "AESSettingsCipherMode " + value + " not supported");
                }
                return;
            case 21420:
                // Seek positions are stored relative to the segment content and made absolute
                // here. Example: segment content at 40 and value 4000 give 4040.
                segmentState.seekEntryPosition = value + segmentState.segmentContentPosition;
                return;
            case 21432:
                segmentState.assertInTrackEntry(id);
                int stereoMode = (int) value;
                // Values 0, 1, 3 and 15 map to 0, 2, 1 and 3. Other values leave the track's
                // stereo mode as it was.
                if (stereoMode == 0) {
                    segmentState.currentTrack.stereoMode = 0;
                    return;
                }
                if (stereoMode == 1) {
                    segmentState.currentTrack.stereoMode = 2;
                    return;
                } else if (stereoMode == 3) {
                    segmentState.currentTrack.stereoMode = 1;
                    return;
                } else {
                    if (stereoMode != 15) {
                        return;
                    }
                    segmentState.currentTrack.stereoMode = 3;
                    return;
                }
            case 21680:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.displayWidth = (int) value;
                return;
            case 21682:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.displayUnit = (int) value;
                return;
            case 21690:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.displayHeight = (int) value;
                return;
            case 21930:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.flagForced = value == 1L;
                return;
            case 21938:
                segmentState.assertInTrackEntry(id);
                TrackEntry trackEntry = segmentState.currentTrack;
                // A bit-depth value counts as color information even when no other color element
                // is present.
                trackEntry.hasColorInfo = true;
                trackEntry.bitsPerChannel = (int) value;
                return;
            case 21998:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.maxBlockAdditionId = (int) value;
                return;
            case 22186:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.codecDelayNs = value;
                return;
            case 22203:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.seekPreRollNs = value;
                return;
            case 25188:
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.audioBitDepth = (int) value;
                return;
            case 30114:
                segmentState.blockGroupDiscardPaddingNs = value;
                return;
            case 30321:
                segmentState.assertInTrackEntry(id);
                int projectionType = (int) value;
                // Only values 0 to 3 are stored, each unchanged. Any other value leaves the
                // default of -1 set when the track was created.
                if (projectionType == 0) {
                    segmentState.currentTrack.projectionType = 0;
                    return;
                }
                if (projectionType == 1) {
                    segmentState.currentTrack.projectionType = 1;
                    return;
                } else if (projectionType == 2) {
                    segmentState.currentTrack.projectionType = 2;
                    return;
                } else {
                    if (projectionType != 3) {
                        return;
                    }
                    segmentState.currentTrack.projectionType = 3;
                    return;
                }
            case 2352003:
                segmentState.assertInTrackEntry(id);
                // The cast truncates values above Integer.MAX_VALUE. parseBlock multiplies this by
                // the sample index to space out laced samples.
                segmentState.currentTrack.defaultSampleDurationNs = (int) value;
                return;
            case 2807729:
                segmentState.timecodeScale = value;
                return;
            default:
                switch (id) {
                    case 21945:
                        segmentState.assertInTrackEntry(id);
                        int colorRange = (int) value;
                        // Broadcast range (1) is limited and full range (2) is full. Others leave the
                        // default of -1.
                        if (colorRange == 1) {
                            segmentState.currentTrack.colorRange = MediaFormat.COLOR_RANGE_LIMITED;
                            return;
                        } else {
                            if (colorRange != 2) {
                                return;
                            }
                            segmentState.currentTrack.colorRange = MediaFormat.COLOR_RANGE_FULL;
                            return;
                        }
                    case 21946:
                        segmentState.assertInTrackEntry(id);
                        int colorTransfer = IdMapper.toColorTransfer((int) value);
                        // IdMapper returns -1 for values it does not map. Those leave the track's
                        // transfer at its default.
                        if (colorTransfer != -1) {
                            segmentState.currentTrack.colorTransfer = colorTransfer;
                            return;
                        }
                        return;
                    case 21947:
                        segmentState.assertInTrackEntry(id);
                        // Set before the mapping check, so even an unmapped color space marks the
                        // track as having color info.
                        segmentState.currentTrack.hasColorInfo = true;
                        int colorSpace = IdMapper.toColorSpace((int) value);
                        if (colorSpace != -1) {
                            segmentState.currentTrack.colorSpace = colorSpace;
                            return;
                        }
                        return;
                    case 21948:
                        segmentState.assertInTrackEntry(id);
                        segmentState.currentTrack.maxContentLuminance = (int) value;
                        return;
                    case 21949:
                        segmentState.assertInTrackEntry(id);
                        segmentState.currentTrack.maxFrameAverageLuminance = (int) value;
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Called when a container element opens, before its children are parsed. It resets or creates
     * the SegmentState fields that the children will fill in. extractorOutput must already be set
     * for any id.
     */
    public void onMasterStart(int id, long contentPosition, long contentSize) throws ParserException {
        SegmentState segmentState = (SegmentState) target;
        Objects.requireNonNull(segmentState.extractorOutput);
        if (id == 160) {
            // Resets the per-group reference flag and discard padding so values from the previous
            // group do not leak into this one.
            segmentState.blockHasReferenceBlock = false;
            segmentState.blockGroupDiscardPaddingNs = 0L;
            return;
        }
        if (id == 174) {
            // A new track starts with defaults. Most unknown values are -1, luminance is 1000 and
            // 200, there is 1 channel at 8000 Hz, language is "eng" and the track is default.
            // Later child elements overwrite these.
            TrackEntry track = new TrackEntry();
            track.width = -1;
            track.height = -1;
            track.bitsPerChannel = -1;
            track.displayWidth = -1;
            track.displayHeight = -1;
            track.displayUnit = 0;
            track.projectionType = -1;
            track.projectionPoseYaw = 0.0F;
            track.projectionPosePitch = 0.0F;
            track.projectionPoseRoll = 0.0F;
            track.projectionData = null;
            track.stereoMode = -1;
            track.hasColorInfo = false;
            track.colorSpace = -1;
            track.colorTransfer = -1;
            track.colorRange = -1;
            track.maxContentLuminance = 1000;
            track.maxFrameAverageLuminance = 200;
            track.primaryRChromaticityX = -1.0F;
            track.primaryRChromaticityY = -1.0F;
            track.primaryGChromaticityX = -1.0F;
            track.primaryGChromaticityY = -1.0F;
            track.primaryBChromaticityX = -1.0F;
            track.primaryBChromaticityY = -1.0F;
            track.whitePointChromaticityX = -1.0F;
            track.whitePointChromaticityY = -1.0F;
            track.maxMasteringLuminance = -1.0F;
            track.minMasteringLuminance = -1.0F;
            track.channelCount = 1;
            track.audioBitDepth = -1;
            track.sampleRate = 8000;
            track.codecDelayNs = 0L;
            track.seekPreRollNs = 0L;
            track.flagOriginal = false;
            track.flagDefault = true;
            track.language = "eng";
            segmentState.currentTrack = track;
            // isWebm is copied when the entry is created, so the DocType string must have been
            // parsed before the track entry to take effect.
            track.isWebm = segmentState.isWebm;
            return;
        }
        if (id == 187) {
            if (segmentState.sentSeekMap) {
                return;
            }
            segmentState.assertInCues(id);
            segmentState.cuePointTimeUs = -9223372036854775807L;
            return;
        }
        if (id == 19899) {
            // Both fields are set to -1 so that a seek entry missing either child can be detected.
            segmentState.seekEntryId = -1;
            segmentState.seekEntryPosition = -1L;
            return;
        }
        if (id == 20533) {
            segmentState.assertInTrackEntry(id);
            segmentState.currentTrack.hasContentEncryption = true;
            return;
        }
        if (id == 21968) {
            segmentState.assertInTrackEntry(id);
            segmentState.currentTrack.hasColorInfo = true;
            return;
        }
        if (id == 408125543) {
            long segmentContentPosition = segmentState.segmentContentPosition;
            // A Segment opening again at the same position is accepted. One at a different
            // position is rejected.
            if (segmentContentPosition != -1L && segmentContentPosition != contentPosition) {
                throw ParserException.forMalformedContainer(null, "Multiple Segment elements not supported");
            }
            segmentState.segmentContentPosition = contentPosition;
            segmentState.segmentContentSize = contentSize;
            return;
        }
        if (id == 475249515) {
            if (segmentState.sentSeekMap) {
                return;
            }
            segmentState.seenCues = true;
            return;
        }
        if (id == 524531317 && !segmentState.sentSeekMap) {
            // At the first cluster, when cues cannot be searched for or their position is unknown,
            // a SeekEvent with the current duration is sent and sentSeekMap is set. Otherwise
            // seekForCues is raised instead.
            if (!segmentState.seekForCuesEnabled || segmentState.cuesContentPosition == -1L) {
                segmentState.extractorOutput.seekMap(new SeekEvent(segmentState.durationUs));
                segmentState.sentSeekMap = true;
                return;
            }
            segmentState.seekForCues = true;
            return;
        }
        if (id != 183) {
            return;
        }
        if (segmentState.sentSeekMap) {
            return;
        }
        segmentState.assertInCues(id);
        // All three cue fields go back to -1 so parseUnsignedElement ids 240/241 accept the first
        // values of this cue entry.
        segmentState.cueTrackNumber = -1;
        segmentState.cueClusterPosition = -1L;
        segmentState.cueRelativePosition = -1L;
    }

    /**
     * Applies a string element to the SegmentState. The DocType must be "webm" or "matroska".
     * Language, name and codec id go onto the current track entry, and other ids are ignored.
     */
    public void parseStringElement(int id, String value) throws ParserException {
        SegmentState segmentState = (SegmentState) target;
        if (id != 17026) {
            if (id == 2274716) {
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.language = value;
                return;
            } else if (id != 21358) {
                if (id != 134) {
                    return;
                }
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.codecId = value;
                return;
            } else {
                segmentState.assertInTrackEntry(id);
                segmentState.currentTrack.name = value;
                return;
            }
        }
        if ("webm".equals(value) || "matroska".equals(value)) {
            // isWebm is true only for "webm". "matroska" is accepted with isWebm false.
            segmentState.isWebm = value.equals("webm");
            return;
        }
        throw ParserException.forMalformedContainer(null, "DocType " + value + " not supported");
    }

    /**
     * Moves the state in the StateHolder with a compare-and-set retry loop. Success and Initial
     * are replaced unconditionally. Active is replaced only by a higher version. Error is kept
     * as-is, and any other state type throws NoMatchException. Example: current Active version 3
     * with new version 2 stays at 3.
     */
    public void updateState(ConnectionState connectionState) {
        Checks.checkNotNull("newState", connectionState);
        StateHolder stateHolder = (StateHolder) target;
        while (true) {
            Object current = stateHolder.getValue();
            ConnectionState currentState = (ConnectionState) current;
            Object nextState = currentState;
            if (nextState instanceof SuccessState || Checks.areEqual(nextState, InitialState.INSTANCE)) {
                nextState = connectionState;
            } else if (nextState instanceof ActiveState) {
                if (connectionState.version > currentState.version) {
                    nextState = connectionState;
                }
            } else if (!(nextState instanceof ErrorState)) {
                throw new NoMatchException();
            }
            NullSentinel nullSentinel = EmptyState.NULL;
            // A null current or next value is passed to compareAndSet as the EmptyState.NULL
            // sentinel.
            if (current == null) {
                current = nullSentinel;
            }
            if (nextState == null) {
                nextState = nullSentinel;
            }
            // A concurrent change makes compareAndSet fail. The loop then rereads the value and
            // decides again. When the state is kept, the set writes the same object and succeeds.
            if (stateHolder.compareAndSet(current, nextState)) {
                return;
            }
        }
    }

    @Override
    public long skip(long n) throws IOException {
        InputStream inputStream = (InputStream) target;
        // A negative count skips nothing and returns 0.
        if (n < 0) {
            return 0L;
        }
        long remaining = n;
        while (remaining > 0) {
            long skipped = inputStream.skip(remaining);
            if (skipped <= 0) {
                // InputStream.skip may return 0 before the end. One read tells a stall apart from
                // end of stream, and when it gets a byte that byte counts as skipped.
                if (inputStream.read() == -1) {
                    break;
                }
                skipped = 1;
            }
            remaining -= skipped;
        }
        // Returns the number of bytes actually skipped. Example: n = 10 with 6 bytes left returns
        // 6.
        return n - remaining;
    }

    /**
     * Sets only the type; the flag is not used and target stays null until it is assigned.
     */
    public TaskRunner(int type, boolean flag) {
        this.type = type;
    }

    public TaskRunner(Context context) {
        this.type = 13;
        // Type 13 wraps the Context in a ContextHolder with a second argument of 0.
        target = new ContextHolder(context, 0);
    }

    public TaskRunner(int type) {
        this.type = type;
        // Types 8, 15, 16, 19 and 24 get a StateHolder starting at Initial, a BufferPool of 7, a
        // TimedCache of 500, a nested type 16 runner, or a PermitPool with 1 permit. Every other
        // type gets an AtomicInteger at 0.
        switch (type) {
            case 8:
                this.target = new StateHolder(InitialState.INSTANCE);
                break;
            case 15:
                this.target = new BufferPool(7);
                break;
            case 16:
                this.target = new TimedCache(500L);
                break;
            case 19:
                this.target = new TaskRunner(16);
                break;
            case 24:
                this.target = new PermitPool(1);
                break;
            default:
                this.target = new AtomicInteger(0);
                break;
        }
    }

    public TaskRunner(boolean value) {
        this.type = 11;
        // Type 11 holds the given value in an AtomicBoolean.
        this.target = new AtomicBoolean(value);
    }

    public TaskRunner(UUID uuid, int version, byte[] data, UUID[] uuids) {
        // Type 22 keeps only the UUID as target. The version, data and other UUIDs are not stored.
        this.type = 22;
        this.target = uuid;
    }
}
