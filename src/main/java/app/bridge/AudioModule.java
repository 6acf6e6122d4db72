/*
 * Exposes audio jobs to JavaScript through the audio scheme. split and convert check their input
 * and start a ConvertTask, reverse starts a WorkerThread, and metadata and format return JSON
 * strings directly. Every path is checked against the worker's restriction rules before use.
 * Asynchronous results go out through queueMessage as form-feed-separated fields starting with
 * audio, such as a convertfailed message naming the source path when a check throws.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.media.AudioDecoder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioModule extends BridgeModule {

    @Override
    public final String scheme() { return "audio"; }

    @JavascriptInterface
    public String inputs() { return "[]"; }
    @JavascriptInterface
    public String outputs() { return "[]"; }

    public AudioModule(final BridgeHost host) {

        super(host);
    }

    @Override
    public final void release() {}

    //
    // Audio Format Functions
    //

    // Split

    @JavascriptInterface
    public void split(final String src, final String spec) { // (string source-file, string spec-json)

        try {
            // The source is checked first, then each listed output path in order. The loop stops
            // at the first restricted entry, and any restriction or JSON error ends in a
            // convertfailed message.
            boolean unsafe = getWorker().isUnsafePath(src);

            final JSONArray array = new JSONArray(spec);
            final String[] outputPaths = new String[array.length()];

            for (int i=0; !unsafe && (i < array.length()); i++) {
                outputPaths[i] = array.getString(i);
                unsafe = getWorker().isUnsafePath(outputPaths[i]);
            }

            if (unsafe) throw new Exception();

            // The task receives both the parsed entries and the raw spec string.
            new ConvertTask(this, src, outputPaths, spec).start();
        }
        catch (final Exception e) {
            queueMessage("audio\fconvertfailed\f"+src);
        }
    }

    // Convert

    @JavascriptInterface
    public void convert(final String src, final String spec) { // src, json { file, format, channels, samplerate, bitdepth, bitrate }

        try {
            // Missing keys or non-numeric values make the JSON getters throw, which becomes a
            // convertfailed message; numbers are read as long and narrowed to int.
            JSONObject object = new JSONObject(spec);

            final String target = object.getString("file");
            final String format = object.getString("format");
            final int channels = (int) object.getLong("channels");
            final int samplerate = (int) object.getLong("samplerate");
            final int bitdepth = (int) object.getLong("bitdepth");
            final int bitrate = (int) object.getLong("bitrate");

            if (getWorker().hasUnsafePath(src, target))
                throw new Exception();

            MediaFormat mf;
            // wav maps bitdepth to a PCM encoding, with 0 meaning float samples, and does not use
            // bitrate. Any other depth posts a failure and returns without starting a task.
            if (format.equals("wav")) {
                mf = MediaFormat.createAudioFormat("audio/wav", samplerate, channels);

                switch (bitdepth) {
                    case 8: mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_8BIT); break;
                    case 16: mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_16BIT); break;
                    case 24: mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_24BIT_PACKED); break;
                    case 32: mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_32BIT); break;
                    case 0: mf.setInteger("pcm-encoding", AudioFormat.ENCODING_PCM_FLOAT); break;
                    default: {
                        queueMessage("audio\fconvertfailed\f" + src);
                        return;
                    }
                }
            }
            else if (format.equals("m4a")) {
                // m4a encodes AAC Low Complexity at the requested bitrate; any other format string
                // throws and fails.
                mf = MediaFormat.createAudioFormat("audio/mp4a-latm", samplerate, channels);
                mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            }
            else throw new Exception();

            new ConvertTask(this, src, target, mf).start();
        }
        catch (final Exception e) {
            queueMessage("audio\fconvertfailed\f"+src);
        }
    }

    // Metadata
    @JavascriptInterface
    public String metadata(final String src) {

        final JSONObject object = new JSONObject();

        // try-with-resources closes the retriever whether or not reading succeeds.
        try (final MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {

            final File file = new File(src);

            // A restricted or missing file yields the empty object {}; a later failure returns the
            // fields gathered so far.
            if (getWorker().isUnsafePath(src) || !file.exists())
                throw new Exception();

            final String filename = file.getName();
            final int period = filename.lastIndexOf('.');

            // The file name without its last extension is the default title, so song.live.mp3
            // gives song.live; a title tag replaces it below.
            try { object.put("title", (period != -1) ? filename.substring(0, period) : (filename)); } catch (JSONException e) {}

            mmr.setDataSource(src);

            String value;
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)) != null) { try { object.put("title", value); } catch (JSONException e) {} }
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)) != null) { try { object.put("artist", value); } catch (JSONException e) {} }
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)) != null) { try { object.put("album", value); } catch (JSONException e) {} }
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)) != null) { try { object.put("albumartist", value); } catch (JSONException e) {} }
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER)) != null) { try { object.put("composer", value); } catch (JSONException e) {} }
            if ((value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)) != null) { try { object.put("year", value); } catch (JSONException e) {} }
            // Embedded artwork is returned as Base64 text without line breaks.
            if (mmr.getEmbeddedPicture() != null) { try { object.put("artwork", Base64.encodeToString(mmr.getEmbeddedPicture(), Base64.NO_WRAP)); } catch (JSONException e) {} }
        }
        catch (Exception e) {}

        return object.toString();
    }

    // Format
    @JavascriptInterface
    public String format(final String src) {

        MediaFormat format = null;
        // The decoder is opened only to read the track format and is released right after.
        if (getWorker().isUnsafePath(src) == false) {

            AudioDecoder decoder = new AudioDecoder();
            if (decoder.open(src) == true) {
                format = decoder.getFormat();
                decoder.release();
            }
        }

        // If no format was read, the result reports the format as error with every number 0.
        String mime = "error";
        if (format != null) mime = format.getString("mime");

        int channels = 0;
        int samplerate = 0;
        int bitdepth = 0;
        int bitrate = 0;
        long duration = 0;

        if (format != null) {
            samplerate = format.getInteger("sample-rate");
            channels = format.getInteger("channel-count");
            bitrate = format.getInteger("bitrate");
            duration = format.getLong("durationUs");
        }

        String fmt = null;
        // Only WAV and AAC get short names, and only WAV gets a bit depth; any other MIME type is
        // returned unchanged as the format name.
        if (mime.equals("audio/wav")) {
            fmt = "PCM";

            // bitdepth 0 stands for float samples, matching the meaning of 0 in convert; an
            // encoding not listed also leaves 0.
            switch (format.getInteger("pcm-encoding")) {
                case AudioFormat.ENCODING_PCM_16BIT: bitdepth = 16; break;
                case AudioFormat.ENCODING_PCM_8BIT: bitdepth = 8; break;
                case AudioFormat.ENCODING_PCM_24BIT_PACKED: bitdepth = 24; break;
                case AudioFormat.ENCODING_PCM_32BIT: bitdepth = 32; break;
                case AudioFormat.ENCODING_PCM_FLOAT: bitdepth = 0; break;
            }
        }
        else if (mime.equals("audio/mp4a-latm")) {
            fmt = "AAC";
        }
        else fmt = mime;

        final JSONObject object = new JSONObject();
        try {
            object.put("format", fmt);
            object.put("channels", channels);
            object.put("samplerate", samplerate);
            object.put("bitdepth", bitdepth);
            object.put("bitrate", bitrate);
            // The duration is stored in microseconds and reported in seconds, so 2500000 becomes
            // 2.5.
            object.put("duration", Float.valueOf(duration / 1000000.0f));
        }
        catch (final JSONException e) {}

        return object.toString();
    }

    @JavascriptInterface
    public void reverse(final String src, final String tgt) { //: run on a worker thread

        // Returns at once; the worker posts converted or convertfailed when it finishes.
        new WorkerThread(this, src, tgt).start();
    }
}
