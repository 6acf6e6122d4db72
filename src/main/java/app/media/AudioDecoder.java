/*
 * Decodes an audio file into chunks of 16-bit PCM or float samples, and the same fields also serve
 * a component-spec builder and an upload-result task. open tries a WavReader first and otherwise
 * falls back to a MediaExtractor feeding a MediaCodec for the first audio track. readPcm,
 * readFloatSamples, seek and getFormat then branch on whether owner holds the reader. release
 * tears down whichever objects are present, and open calls it first, so one instance can reopen
 * files. The builder methods use HashSets in the same fields, and execute needs the five-argument
 * constructor.
 */
package app.media;

import common.Checks;
import common.NextCallTime;
import components.ComponentDependency;
import components.ComponentSpec;
import components.InstanceFactory;
import events.EventContext;
import guard.GuardedTask;
import scheduling.WorkScheduler;
import store.EventStore;
import store.SqliteEventStore;
import sync.EventUploader;

import transport.BackendResponse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;

// The fields are shared by the audio decoder, the component builder and the upload task.
public final class AudioDecoder implements GuardedTask {
    /**
     * Holds the WavReader while a WAV file is open, the EventUploader for execute, or the set of
     * provided types for the builder. The decoding methods treat a non-null owner as the WAV path.
     */
    public Object owner;
    /**
     * Holds the MediaExtractor for non-WAV files, the BackendResponse for execute, or the
     * builder's set of dependencies.
     */
    public Object extractor;
    /**
     * Holds the MediaCodec decoder, the batch of events for execute, or the InstanceFactory that
     * build requires.
     */
    public Object codec;
    /**
     * Holds the index of the decoded audio track, the attempt number for execute, or the int that
     * build passes to ComponentSpec.
     */
    public int trackIndex;
    /**
     * Being final, it is set once by each constructor: a MediaCodec.BufferInfo reused by every
     * readPcm call, the EventContext for execute, or a HashSet for the builder.
     */
    public final Object bufferInfo;
    /**
     * This constructor is for decoding; open must succeed before any read, seek or getFormat call.
     */
    public AudioDecoder() {
        owner = null;
        extractor = null;
        codec = null;
        trackIndex = 0;
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Prepares one execute run for the response to an upload of batch within context.
     */
    public AudioDecoder(EventUploader uploader, BackendResponse response, Iterable batch, EventContext context, int attempt) {
        this.owner = uploader;
        this.extractor = response;
        this.codec = batch;
        this.bufferInfo = context;
        this.trackIndex = attempt;
    }

    /**
     * type is added to the provided set first. Each interface is then passed to
     * Checks.checkNotNull before the whole array is added.
     */
    public AudioDecoder(Class type, Class[] interfaces) {
        HashSet provided = new HashSet();
        this.owner = provided;
        this.extractor = new HashSet();
        this.trackIndex = 0;
        this.bufferInfo = new HashSet();
        provided.add(type);
        for(Class anInterface: interfaces) {
            Checks.checkNotNull(anInterface, "Null interface");
        }
        Collections.addAll(provided, interfaces);
    }

    /**
     * A dependency on a type the component provides throws, e.g. a component providing Foo cannot
     * depend on Foo; any other dependency joins the set.
     */
    public final void addInterface(ComponentDependency dependency) {
        if(((HashSet)this.owner).contains(dependency.type)) {
            throw new IllegalArgumentException("Components are not allowed to depend on interfaces they themselves provide.");
        }
        ((HashSet)this.extractor).add(dependency);
    }

    /**
     * Throws when no factory is set. The provided and dependency sets are copied, so later
     * addInterface calls do not change a built spec, while the last set is passed as is.
     */
    public final ComponentSpec build() {
        if(this.codec != null) {
            return new ComponentSpec(new HashSet(((HashSet)this.owner)), new HashSet(((HashSet)this.extractor)), this.trackIndex, ((InstanceFactory)this.codec), ((HashSet)this.bufferInfo));
        }
        throw new IllegalStateException("Missing required property: factory.");
    }

    /**
     * Stops and releases the codec, releases the extractor, then closes the WAV file, nulling each
     * one so a repeated call does nothing. A failing close is ignored.
     */
    public final void release() {
        if(this.codec != null) {
            ((MediaCodec)this.codec).stop();
            ((MediaCodec)this.codec).release();
            this.codec = null;
        }
        if(this.extractor != null) {
            ((MediaExtractor)this.extractor).release();
            this.extractor = null;
        }
        if(this.owner != null) {
            WavReader reader = (WavReader)this.owner;
            if(reader.file != null) {
                try {
                    reader.file.close();
                }
                catch(IOException ignored) {
                }
                reader.file = null;
            }
            this.owner = null;
        }
    }

    /**
     * Returns the WAV header as a MediaFormat, or the selected track's format for other files.
     * Returns null when nothing is open or the WAV header is missing.
     */
    public final MediaFormat getFormat() {
        WavReader reader = (WavReader) this.owner;
        if (reader != null) {
            WavHeader header = reader.header;
            if (header == null) {
                return null;
            }
            MediaFormat format = MediaFormat.createAudioFormat("audio/wav", header.sampleRate, header.channels);
            int encoding = AudioFormat.ENCODING_PCM_8BIT;
            // Float data (audioFormat 3) maps to float. Otherwise 8 bits keeps 8-bit, and 16, 24
            // and 32 give their PCM encodings (24 packed). Any other depth, such as 12, ends at
            // 16-bit because encoding is set to it before the 16-bit test.
            if (header.audioFormat == 3) {
                encoding = AudioFormat.ENCODING_PCM_FLOAT;
            } else {
                short bits = header.bitsPerSample;
                if (bits != 8) {
                    encoding = AudioFormat.ENCODING_PCM_16BIT;
                    if (bits != 16) {
                        if (bits != 24) {
                            if (bits == 32) {
                                encoding = AudioFormat.ENCODING_PCM_32BIT;
                            }
                        } else {
                            encoding = AudioFormat.ENCODING_PCM_24BIT_PACKED;
                        }
                    }
                }
            }
            format.setInteger("pcm-encoding", encoding);
            // Converts bytes per second to bits per second: a byteRate of 176400 gives 1411200.
            format.setInteger("bitrate", reader.header.byteRate * 8);
            // Duration in microseconds is whole frames times one million over the sample rate.
            // dataSize 1764000, blockAlign 4 and 44100 Hz give 441000 frames and 10000000.
            // Dividing by blockAlign first drops a trailing partial frame, and the long factor
            // keeps 441000 * 1000000 from overflowing int.
            format.setLong("durationUs", header.dataSize / header.blockAlign * 1000000L / header.sampleRate);
            return format;
        }
        MediaExtractor extractor = (MediaExtractor) this.extractor;
        if (extractor != null) {
            return extractor.getTrackFormat(this.trackIndex);
        }
        return null;
    }

    /**
     * Returns true when a WAV file or an audio track is ready to read, and false when no track is
     * audio. On an IOException it also releases everything before returning false.
     */
    public final boolean open(String path) {
        // Drops anything opened before, so open can be called again on the same instance.
        this.release();
        try {
            WavReader reader = new WavReader(0);
            reader.file = null;
            reader.header = null;
            reader.buffer = null;
            this.owner = reader;
            // A file the reader accepts is decoded from its raw samples without MediaCodec.
            if(reader.open(path)) {
                return true;
            }
            // Clearing owner sends every later call down the codec path.
            this.owner = null;
            this.extractor = new MediaExtractor();
            ((MediaExtractor)this.extractor).setDataSource(path);
            int trackCount = ((MediaExtractor)this.extractor).getTrackCount();
            for(int i = 0; i < trackCount; ++i) {
                MediaFormat format = ((MediaExtractor)this.extractor).getTrackFormat(i);
                String mime = format.getString("mime");
                // The first track whose MIME type starts with audio is used, and any later tracks
                // are ignored.
                if(mime.startsWith("audio")) {
                    this.trackIndex = i;
                    // Decoder creation can throw IOException, which lands in the catch below.
                    this.codec = MediaCodec.createDecoderByType(mime);
                    ((MediaCodec)this.codec).configure(format, null, null, 0);
                    ((MediaExtractor)this.extractor).selectTrack(i);
                    ((MediaCodec)this.codec).start();
                    return true;
                }
            }
            // No audio track: the extractor is released like on any failed open.
            this.release();
            return false;
        }
        catch(IOException ignored) {
        }
        this.release();
        return false;
    }

    @Override
    public final Object execute() {
        EventUploader uploader = (EventUploader)this.owner;
        WorkScheduler scheduler = uploader.scheduler;
        EventStore eventStore = uploader.eventStore;
        BackendResponse response = (BackendResponse)this.extractor;
        Iterable batch = (Iterable)this.codec;
        EventContext context = (EventContext)this.bufferInfo;
        int attempt = this.trackIndex;
        // The response status picks the branch: 2 keeps the events for another try, and any other
        // value removes them.
        int status = response.status;
        // Status 2 counts one more attempt for each event in the batch and purges events that
        // reach 16 attempts, both in one transaction. It then reschedules the context with attempt
        // + 1.
        if(status == 2) {
            SqliteEventStore sqliteStore = (SqliteEventStore)eventStore;
            sqliteStore.getClass();
            // An empty batch skips the SQL, but the context is still rescheduled.
            if(batch.iterator().hasNext()) {
                String statement = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in " + SqliteEventStore.toIdList(batch);
                SQLiteDatabase database = sqliteStore.getDatabase();
                database.beginTransaction();
                try {
                    database.compileStatement(statement).execute();
                    database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute();
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
            }
            scheduler.schedule(context, attempt + 1, false);
        }
        else {
            // Any status other than 2 deletes the events that were sent.
            SqliteEventStore sqliteStore = (SqliteEventStore)eventStore;
            sqliteStore.getClass();
            if(batch.iterator().hasNext()) {
                String statement = "DELETE FROM events WHERE _id in " + SqliteEventStore.toIdList(batch);
                sqliteStore.getDatabase().compileStatement(statement).execute();
            }
            if(status == 1) {
                // The next allowed call time is the clock time plus the response's wait, e.g. 1000
                // + 500 gives 1500.
                long nextCallTime = uploader.clock.getTime() + response.nextRequestWaitMillis;
                sqliteStore.update(new NextCallTime(nextCallTime, context));
            }
            // Inside a transaction, checks whether the context still has any stored event; a
            // context with no stored id counts as having none.
            SQLiteDatabase database = sqliteStore.getDatabase();
            database.beginTransaction();
            Boolean hasPending;
            try {
                Long contextId = SqliteEventStore.getContextId(database, context);
                if(contextId == null) {
                    hasPending = Boolean.FALSE;
                }
                else {
                    Cursor cursor = sqliteStore.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{contextId.toString()});
                    try {
                        hasPending = cursor.moveToNext();
                    }
                    finally {
                        cursor.close();
                    }
                }
                database.setTransactionSuccessful();
            }
            finally {
                database.endTransaction();
            }
            // Remaining events are scheduled again, starting from attempt 1.
            if(hasPending) {
                scheduler.schedule(context, 1, true);
            }
        }
        return null;
    }

    /**
     * Returns the next chunk as 16-bit samples in native byte order, or null at the end of the
     * data or on a read error. A WAV file yields at most one reader buffer per call; other files
     * return whatever the codec outputs next.
     */
    public final byte[] readPcm() {
        MediaCodec.BufferInfo info = (MediaCodec.BufferInfo)this.bufferInfo;
        if(this.owner != null) {
            WavReader reader = (WavReader)this.owner;
            RandomAccessFile file = reader.file;
            if(file == null) {
                return null;
            }
            int read;
            try {
                read = reader.read();
            }
            catch(IOException ignored) {
                read = 0;
            }
            if(read <= 0) {
                return null;
            }
            // Computes bytes per channel sample: blockAlign 4 over 2 channels gives 2, so a
            // 4096-byte read yields 2048 samples and 4096 output bytes. A trailing partial sample
            // is dropped.
            int sampleSize = reader.header.blockAlign / reader.header.channels;
            int count = read / sampleSize;
            ByteBuffer input = ByteBuffer.wrap(reader.buffer).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer output = ByteBuffer.allocate(count * 2).order(ByteOrder.nativeOrder());
            int offset = 0;
            if(reader.header.audioFormat == 3) {
                while(count > 0) {
                    // Float samples are scaled by 32767, so 0.5 becomes 16383.
                    output.putShort((short)(int)(input.getFloat(offset) * 32767.0f));
                    offset += sampleSize;
                    --count;
                }
                return output.array();
            }
            short bits = reader.header.bitsPerSample;
            if(bits == 8) {
                while(count > 0) {
                    // 8-bit samples are unsigned and centred on 0x80, so 0xFF gives 32512 and 0x00
                    // gives -32768.
                    output.putShort((short)((input.get(offset) & 0xFF) - 0x80 << 8));
                    offset += sampleSize;
                    --count;
                }
            }
            else if(bits == 16) {
                while(count > 0) {
                    output.putShort(input.getShort(offset));
                    offset += sampleSize;
                    --count;
                }
            }
            else if(bits == 24) {
                // Keep the upper two bytes of each little-endian 24 bit sample
                while(count > 0) {
                    // For bytes b0 b1 b2, the little-endian short read at offset + 1 is b2 b1,
                    // which drops b0.
                    output.putShort(input.getShort(offset + 1));
                    offset += sampleSize;
                    --count;
                }
            }
            else if(bits == 32) {
                while(count > 0) {
                    // Shifting the 32-bit value right by 16 keeps its high half, sign included.
                    output.putShort((short)(input.getInt(offset) >> 16));
                    offset += sampleSize;
                    --count;
                }
            }
            // Other bit depths write nothing, so a zero-filled array of count * 2 bytes is
            // returned.
            return output.array();
        }
        // Feeds the decoder until no input buffer is free or the input ends, then waits up to 1000
        // microseconds for output. It loops until it gets a non-empty chunk or reaches end of
        // stream.
        while(true) {
            int inputIndex = ((MediaCodec)this.codec).dequeueInputBuffer(0L);
            if(inputIndex >= 0) {
                ByteBuffer inputBuffer = ((MediaCodec)this.codec).getInputBuffer(inputIndex);
                int sampleSize = ((MediaExtractor)this.extractor).readSampleData(inputBuffer, 0);
                if(sampleSize >= 0) {
                    // Clears the end-of-stream bit left in the reused BufferInfo. This stops a
                    // flag from an earlier pass, such as one before a seek, from ending reads once
                    // samples flow again.
                    info.flags &= ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    ((MediaCodec)this.codec).queueInputBuffer(inputIndex, 0, sampleSize, ((MediaExtractor)this.extractor).getSampleTime(), 0);
                    ((MediaExtractor)this.extractor).advance();
                    continue;
                }
                // No more samples: signal end of stream
                ((MediaCodec)this.codec).queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            int outputIndex = ((MediaCodec)this.codec).dequeueOutputBuffer(info, 1000L);
            // Once the decoder marks end of stream, the caller gets that last buffer's samples, if
            // any, and then null.
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if(end && outputIndex < 0) {
                return null;
            }
            // These three negative results are status codes, not buffer indices, so the loop skips
            // them and goes round again.
            if(outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                ByteBuffer outputBuffer = ((MediaCodec)this.codec).getOutputBuffer(outputIndex);
                // Copies the whole valid region, size bytes from the buffer's position at offset,
                // then hands the buffer back to the codec; an empty buffer is released and the
                // loop continues.
                int length = info.size;
                byte[] chunk = new byte[length];
                outputBuffer.get(chunk);
                ((Buffer)outputBuffer).clear();
                ((MediaCodec)this.codec).releaseOutputBuffer(outputIndex, false);
                if(length > 0) {
                    return chunk;
                }
                if(end) {
                    return null;
                }
            }
        }
    }

    /**
     * Returns the next chunk as 32-bit floats in native byte order, scaled to about -1 to 1, or
     * null at the end. WAV data is converted from raw samples, and other files from readPcm's
     * 16-bit output.
     */
    public final byte[] readFloatSamples() {
        byte[] result;
        if(this.owner != null) {
            WavReader reader = (WavReader)this.owner;
            if(reader.file == null) {
                return null;
            }
            int read;
            try {
                read = reader.read();
            }
            catch(IOException ignored) {
                read = 0;
            }
            if(read <= 0) {
                result = null;
            }
            else {
                int sampleSize = reader.header.blockAlign / reader.header.channels;
                int count = read / sampleSize;
                ByteBuffer input = ByteBuffer.wrap(reader.buffer).order(ByteOrder.LITTLE_ENDIAN);
                // Each sample takes four output bytes, so 2048 samples give 8192 bytes.
                ByteBuffer output = ByteBuffer.allocate(count * 4).order(ByteOrder.nativeOrder());
                if(reader.header.audioFormat == 3) {
                    int offset = 0;
                    while(true) {
                        int remaining = count - 1;
                        if(count <= 0) {
                            break;
                        }
                        // Float WAV data is copied unchanged; only the byte order can change.
                        output.putFloat(input.getFloat(offset));
                        offset += sampleSize;
                        count = remaining;
                    }
                    return output.array();
                }
                if(reader.header.bitsPerSample == 8) {
                    int offset = 0;
                    while(true) {
                        int remaining = count - 1;
                        if(count <= 0) {
                            break;
                        }
                        // 0xFF gives 127/128 and 0x00 gives -1.
                        output.putFloat(((float)((input.get(offset) & 0xFF) - 0x80)) / 128.0f);
                        offset += sampleSize;
                        count = remaining;
                    }
                    return output.array();
                }
                if(reader.header.bitsPerSample == 16) {
                    int offset = 0;
                    while(true) {
                        int remaining = count - 1;
                        if(count <= 0) {
                            break;
                        }
                        output.putFloat(((float)input.getShort(offset)) / 32768.0f);
                        offset += sampleSize;
                        count = remaining;
                    }
                    return output.array();
                }
                if(reader.header.bitsPerSample == 24) {
                    int offset = 0;
                    while(true) {
                        int remaining = count - 1;
                        if(count <= 0) {
                            break;
                        }
                        // The top byte keeps its sign and the lower two are masked, so bytes 00 00
                        // 80 give -8388608, which scales to -1.0.
                        output.putFloat(((float)(input.get(offset + 2) << 16 | input.get(offset + 1) << 8 & 0xFF00 | input.get(offset) & 0xFF)) / 8388608.0f);
                        offset += sampleSize;
                        count = remaining;
                    }
                    return output.array();
                }
                if(reader.header.bitsPerSample == 32) {
                    int offset = 0;
                    while(true) {
                        int remaining = count - 1;
                        if(count <= 0) {
                            break;
                        }
                        output.putFloat(((float)input.getInt(offset)) / 2147483600.0f);
                        offset += sampleSize;
                        count = remaining;
                    }
                }
                // Depths other than 8, 16, 24 and 32 return count * 4 zero bytes.
                return output.array();
            }
        }
        else {
            // Each 2-byte short becomes a 4-byte float, so the output is twice pcm's length; for
            // example, -16384 becomes -0.5.
            byte[] pcm = this.readPcm();
            if(pcm == null) {
                return pcm;
            }
            else {
                ByteBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder());
                ByteBuffer output = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
                for(int remaining = pcm.length / 2; remaining > 0; --remaining) {
                    output.putFloat(((float)input.getShort()) / 32768.0f);
                }
                result = output.array();
            }
        }
        return result;
    }

    /**
     * Moves the read position to timeSeconds and returns whether that worked. Returns false when
     * nothing is open or the WAV file seek fails.
     */
    public final boolean seek(float timeSeconds) {
        if(this.owner == null) {
            if(this.extractor != null) {
                // Converts seconds to microseconds, so 1.5 gives 1500000.
                long target = (long)(timeSeconds * 1000000.0f);
                ((MediaExtractor)this.extractor).seekTo(target, MediaExtractor.SEEK_TO_NEXT_SYNC);
                // Steps forward until a sample is at or past the target, or until -1 shows the
                // samples ran out. The codec is then flushed so buffers queued before the seek are
                // not decoded.
                while(true) {
                    long sampleTime = ((MediaExtractor)this.extractor).getSampleTime();
                    if(sampleTime >= target) {
                        break;
                    }
                    if(sampleTime == -1L) {
                        break;
                    }
                    ((MediaExtractor)this.extractor).advance();
                }
                ((MediaCodec)this.codec).flush();
                return true;
            }
            return false;
        }
        WavReader reader = (WavReader)this.owner;
        if(reader.file == null) {
            return false;
        }
        // Whole frames times bytes per frame, added to the data start. 1.5 s at 44100 Hz with
        // blockAlign 4 and dataOffset 44 gives 66150 * 4 + 44 = 264644. Truncating to whole frames
        // keeps the position on a frame boundary.
        long position = (long)(timeSeconds * ((float)reader.header.sampleRate)) * reader.header.blockAlign + reader.header.dataOffset;
        try {
            reader.file.seek(position);
            return true;
        }
        catch(IOException ignored) {
            return false;
        }
    }
}
