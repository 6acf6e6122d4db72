/*
 * Audio jobs from the page: $$audio format, metadata, convert, split and reverse, the decoder under
 * them, $$player and $$recorder events, and StereoState. WAVs are written here; non-WAV input and
 * AAC output run on Robolectric's media shadows.
 */
package app.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;

import app.bridge.AppModule;
import app.bridge.AudioModule;
import app.bridge.PlayerChannel;
import app.bridge.RecorderChannel;
import app.bridge.Worker;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import quattro.app.BossAppMainActivity;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	ShadowWebView view;
	AudioModule au;
	AppModule app;
	/**
	 * Default directory for test WAVs; wav() places relative names here.
	 */
	String dir;
	/**
	 * A temp file in the system temp directory, which the tests pass wherever the module is
	 * expected to refuse a path.
	 */
	File out;

	@Before
	public void setUp() throws IOException {
		BossAppMainActivity a = Robolectric.buildActivity(BossAppMainActivity.class).setup().get();
		view = shadowOf(a.mainWebView);
		au = (AudioModule) view.getJavascriptInterface("$$audio");
		app = (AppModule) view.getJavascriptInterface("$$app");
		dir = a.getExternalFilesDir(null).getPath();
		// The loop after this line drains messages the activity posted during setup, so each
		// await() sees only the test's own messages.
		out = File.createTempFile("out", ".wav");
		while (!app.next().isEmpty());
	}

	@After
	public void tearDown() {
		out.delete();
	}

	/** Sample k of every test WAV: a multiple of 1/32 in -1..31/32, exact at each depth. */
	static float f(int k) {
		// For example, k = 5 gives (35 - 32)/32 = 3/32 and k = 10 gives (70 % 64 - 32)/32 =
		// -26/32; since 7 and 64 share no factor, 64 consecutive k cover every value once.
		return ((k * 7) % 64 - 32) / 32f;
	}

	File wav(String name, int fmt, int ch, int rate, int bits, int frames) throws IOException {
		// ba is bytes per frame and n the data size; 2 channels at 16 bits and 441 frames give ba
		// = 4 and n = 1764.
		int ba = ch * bits / 8, n = frames * ba;
		// The 44-byte header, the samples and the 12-byte LIST chunk give 56 + n bytes, and the
		// RIFF size written next is that total minus 8.
		ByteBuffer b = ByteBuffer.allocate(56 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(48 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) fmt)
				.putShort((short) ch).putInt(rate).putInt(rate * ba).putShort((short) ba).putShort((short) bits)
				.put("data".getBytes()).putInt(n);
		for (int k = 0; k < frames * ch; k++) {
			// Integer samples are f(k) scaled by 2^(bits-1), for example 3/32 × 32768 = 3072 at 16
			// bits. Format 3 writes the float itself, 8-bit writes an unsigned byte offset by 128,
			// and other depths write bits/8 bytes low byte first.
			long s = Math.round(f(k) * Math.pow(2, bits - 1));
			if (fmt == 3)
				b.putFloat(f(k));
			else if (bits == 8)
				b.put((byte) (s + 128));
			else
				for (int i = 0; i < bits; i += 8)
					b.put((byte) (s >> i));
		}
		// The chunk declares 4 bytes and holds only "INFO", so a reader has to stop at the data
		// chunk's size rather than at the end of the file.
		b.put("LIST".getBytes()).putInt(4).put("INFO".getBytes()); // a chunk after the samples
		// Absolute names are used as given, which lets a test write a valid WAV at the out path.
		File file = new File(name.startsWith("/") ? name : dir + "/" + name);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** A non-WAV file the media extractor serves as a video track and an AAC track of 16-bit pcm. */
	String m4a(byte[] pcm) throws IOException {
		// Writing the file makes the path exist for the module's checks. The tracks come from the
		// shadow extractor registrations below, keyed by the same path, with 8000 Hz mono audio
		// and a declared 2 s duration.
		String p = dir + "/song.m4a";
		Files.write(new File(p).toPath(), "m4a".getBytes());
		MediaFormat mf = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
		mf.setInteger("bitrate", 128000);
		mf.setLong("durationUs", 2000000);
		// The video track is registered first so the audio track sits at index 1, which the
		// decoder test expects.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(p), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[0]);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(p), mf, pcm);
		return p;
	}

	static ByteBuffer bytes(String p) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(new File(p).toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The samples of a WAV with a 44-byte header, as floats. */
	static float[] pcm(String p) throws IOException {
		ByteBuffer b = bytes(p);
		// Reads the format code at offset 20, the bits per sample at 34 (divided by 8 for bytes)
		// and the data size at 40. This relies on the 44-byte layout of files the module writes.
		int fmt = b.getShort(20), size = b.getShort(34) / 8, n = b.getInt(40) / size;
		float[] out = new float[n];
		for (int i = 0, at = 44; i < n; i++, at += size) {
			long s = 0;
			for (int j = 0; j < size; j++)
				s |= (long) (b.get(at + j) & 255) << 8 * j;
			// Integer samples are sign-extended by shifting the assembled bytes to the top of the
			// long and back, so a 24-bit 0xFFFFFF becomes -1, or -1/2^23. 8-bit samples are
			// unsigned around 128.
			out[i] = fmt == 3 ? b.getFloat(at) : size == 1 ? (s - 128) / 128f : (float) ((s << 64 - 8 * size >> 64 - 8 * size) / Math.pow(2, 8 * size - 1));
		}
		return out;
	}

	/**
	 * Bitdepth 0 is what format() reports for a float WAV; convert writes such output with 32 bits
	 * per sample.
	 */
	static String spec(String t, String fmt, int ch, int rate, int bits) {
		return "{\"file\":\"" + t + "\",\"format\":\"" + fmt + "\",\"channels\":" + ch + ",\"samplerate\":" + rate
				+ ",\"bitdepth\":" + bits + ",\"bitrate\":64000}";
	}

	/** The next page message, waiting up to 10 s for a worker thread to post it. */
	String await() throws InterruptedException {
		String m = "";
		// Polls every 5 ms and returns "" if nothing arrives in time; the looper is idled
		// afterwards so main-thread follow-ups run before the next step.
		for (long end = System.currentTimeMillis() + 10000; m.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5))
			m = app.next();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/** Asserts a converted message for src whose output list is outs. */
	void converted(String src, String... outs) throws Exception {
		// The fields are "audio", "converted", the source path and a JSON array of outputs.
		String[] m = await().split("\f");
		assertEquals("audio converted " + src, m[0] + " " + m[1] + " " + m[2]);
		JSONArray a = new JSONArray(m[3]);
		assertEquals(outs.length, a.length());
		for (int i = 0; i < outs.length; i++)
			assertEquals(outs[i], a.getString(i));
	}

	@Test
	public void format() throws Exception {
		// 441 frames at 44100 Hz give a duration of 0.01 s, and 44100 × 2 × 16 gives a bitrate of
		// 1411200.
		assertEquals("{\"format\":\"PCM\",\"channels\":2,\"samplerate\":44100,\"bitdepth\":16,\"bitrate\":1411200,\"duration\":0.01}",
				au.format(wav("a.wav", 1, 2, 44100, 16, 441).getPath()));
		// Each row is a WAV format code, the bits written and the bitdepth format() should report;
		// a float WAV reports 0.
		int[][] depths = {{1, 8, 8}, {1, 24, 24}, {1, 32, 32}, {3, 32, 0}};
		for (int[] d : depths)
			assertEquals(d[2], new JSONObject(au.format(wav("d.wav", d[0], 1, 8000, d[1], 200).getPath())).getInt("bitdepth"));
		assertEquals("AAC", new JSONObject(au.format(m4a(new byte[64]))).getString("format"));
		// A valid WAV at the out path still yields "error" with every numeric field at 0.
		wav(out.getPath(), 1, 2, 44100, 16, 441);
		JSONObject e = new JSONObject(au.format(out.getPath()));
		assertEquals("error", e.getString("format"));
		for (String k : new String[] {"channels", "samplerate", "bitdepth", "bitrate", "duration"})
			assertEquals(0, e.getDouble(k), 0);
	}

	@Test
	public void metadata() throws Exception {
		String p = wav("take.one.wav", 1, 1, 8000, 16, 100).getPath();
		// With no tags, the title falls back to the file name minus its last extension, so
		// "take.one.wav" gives "take.one".
		assertEquals("{\"title\":\"take.one\"}", au.metadata(p));
		ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		JSONObject o = new JSONObject(au.metadata(p));
		assertEquals("Song", o.getString("title"));
		assertEquals("Band", o.getString("artist"));
		assertEquals("{}", au.metadata(dir + "/missing.wav"));
		assertEquals("{}", au.metadata(out.getPath()));
	}

	@Test
	public void convert() throws Exception {
		String s = wav("s.wav", 1, 2, 1000, 16, 300).getPath();
		for (int bits : new int[] {8, 16, 24, 32, 0}) {
			String t = dir + "/c" + bits + ".wav";
			// Downmixing to mono gives each frame the mean of its two channels. Since the inputs
			// are multiples of 1/32, the mean is a multiple of 1/64 and is exact at every depth,
			// even 8 bits (1/64 × 128 = 2).
			au.convert(s, spec(t, "wav", 1, 1000, bits));
			converted(s, t);
			ByteBuffer h = bytes(t);
			assertEquals(1, h.getShort(22));
			assertEquals(1000, h.getInt(24));
			assertEquals(bits == 0 ? 32 : bits, h.getShort(34));
			float[] o = pcm(t);
			assertEquals(300, o.length);
			for (int i = 0; i < 300; i++)
				assertEquals((f(2 * i) + f(2 * i + 1)) / 2, o[i], 0);
		}
		String t = dir + "/up.wav";
		// Doubling the rate turns 300 stereo frames into 600 frames of 1200 samples. Output frame
		// 1 is the midpoint of source frames 0 and 1, and the last output frame repeats the last
		// source frame f(598 + c) instead of reading past the end.
		au.convert(s, spec(t, "wav", 2, 2000, 16));
		converted(s, t);
		float[] o = pcm(t);
		assertEquals(1200, o.length);
		for (int c = 0; c < 2; c++) {
			assertEquals(f(c), o[c], 0);
			assertEquals((f(c) + f(2 + c)) / 2, o[2 + c], 0);
			assertEquals(f(598 + c), o[1198 + c], 0);
		}
		t = dir + "/c.m4a";
		au.convert(s, spec(t, "m4a", 2, 1000, 16));
		converted(s, t);
		// 300 frames × 2 channels × 2 bytes = 1200, the length expected for the m4a output.
		assertEquals(1200, new File(t).length());
		// The specs here have a 12-bit depth, an ogg format, no bitrate and a target at the out
		// path, and each is answered with convertfailed naming only the source.
		String[] bad = {spec(t, "wav", 1, 1000, 12), spec(t, "ogg", 1, 1000, 16), spec(t, "wav", 1, 1000, 16).replace(",\"bitrate\":64000", ""),
				spec(out.getPath(), "wav", 1, 1000, 16)};
		for (String b : bad) {
			au.convert(s, b);
			assertEquals("audio\fconvertfailed\f" + s, await());
		}
		au.convert(dir + "/none.wav", spec(t, "wav", 1, 1000, 16));
		assertEquals("audio\fconvertfailed\f" + dir + "/none.wav", await());
	}

	@Test
	public void split() throws Exception {
		String s = wav("s.wav", 1, 2, 1000, 24, 300).getPath();
		String sp = new JSONArray().put(dir + "/l.wav").put(dir + "/r.wav").toString();
		// Each channel goes to its own mono file at the source's 24 bits, so frame i of channel c
		// is source sample 2i + c.
		au.split(s, sp);
		assertEquals("audio\fconverted\f" + s + "\f" + sp, await());
		for (int c = 0; c < 2; c++) {
			String p = c == 0 ? dir + "/l.wav" : dir + "/r.wav";
			assertEquals(24, bytes(p).getShort(34));
			float[] o = pcm(p);
			assertEquals(300, o.length);
			for (int i = 0; i < 300; i++)
				assertEquals(f(2 * i + c), o[i], 0);
		}
		// One refused target fails the whole split.
		au.split(s, new JSONArray().put(dir + "/l.wav").put(out.getPath()).toString());
		assertEquals("audio\fconvertfailed\f" + s, await());
	}

	@Test
	public void reverse() throws Exception {
		String s = wav("s.wav", 1, 2, 1000, 16, 300).getPath(), t = dir + "/rev.wav";
		au.reverse(s, t);
		converted(s, t);
		float[] o = pcm(t);
		assertEquals(600, o.length);
		for (int i = 0; i < 600; i++)
			assertEquals(f((299 - i / 2) * 2 + i % 2), o[i], 0);
		au.reverse(s, out.getPath());
		assertEquals("audio\fconvertfailed\f" + s, await());
	}

	@Test
	public void decoder() throws Exception {
		AudioDecoder d = new AudioDecoder();
		// Each row is a WAV format code, the bits per sample and the pcm-encoding the decoder
		// should report for it.
		int[][] kinds = {{1, 8, 3}, {1, 16, 2}, {1, 24, 21}, {1, 32, 22}, {3, 32, 4}};
		for (int[] k : kinds) {
			// The previous WavReader is kept so the next open() can be shown to have closed it,
			// leaving its file null.
			WavReader before = (WavReader) d.owner;
			assertTrue(d.open(wav("d" + k[1] + k[0] + ".wav", k[0], 2, 1000, k[1], 300).getPath()));
			if (before != null)
				assertNull(before.file);
			MediaFormat mf = d.getFormat();
			assertEquals("audio/wav", mf.getString("mime"));
			assertEquals(k[2], mf.getInteger("pcm-encoding"));
			// The bitrate is 1000 Hz × 2 channels × bits, and the duration is 300 frames at 1000
			// Hz = 300000 µs.
			assertEquals(2000 * k[1], mf.getInteger("bitrate"));
			assertEquals(300000, mf.getLong("durationUs"));
			// readPcm returns native-order 16-bit samples: integer input is scaled by 32768 and
			// float input by 32767.
			ShortBuffer p = ByteBuffer.wrap(d.readPcm()).order(ByteOrder.nativeOrder()).asShortBuffer();
			assertEquals(600, p.remaining());
			for (int i = 0; i < 600; i++)
				assertEquals(k[0] == 3 ? (short) (f(i) * 32767f) : (short) (f(i) * 32768), p.get(i));
			// Seeking to 0.1 s lands on frame 100, or sample 200, leaving 200 frames × 2 = 400
			// floats, after which the reader returns null.
			assertTrue(d.seek(0.1f));
			FloatBuffer fb = ByteBuffer.wrap(d.readFloatSamples()).order(ByteOrder.nativeOrder()).asFloatBuffer();
			assertEquals(400, fb.remaining());
			for (int i = 0; i < 400; i++)
				assertEquals(f(200 + i), fb.get(i), 0);
			assertNull(d.readFloatSamples());
		}
		WavReader before = (WavReader) d.owner;
		ByteBuffer pcm = ByteBuffer.allocate(600).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 300; i++)
			pcm.putShort((short) (f(i) * 32768));
		// Opening a non-WAV file closes the previous WAV reader, clears owner and selects track 1,
		// the audio track after the video one.
		assertTrue(d.open(m4a(pcm.array())));
		assertNull(before.file);
		assertNull(d.owner);
		assertEquals(1, d.trackIndex);
		assertEquals("audio/mp4a-latm", d.getFormat().getString("mime"));
		FloatBuffer all = FloatBuffer.allocate(400);
		// Blocks are read until null; the 300 samples arrive in total, well within the 400-float
		// buffer.
		for (byte[] b; (b = d.readFloatSamples()) != null;)
			all.put(ByteBuffer.wrap(b).order(ByteOrder.nativeOrder()).asFloatBuffer());
		assertEquals(300, all.position());
		for (int i = 0; i < 300; i++)
			assertEquals(f(i), all.get(i), 0);
		d.release();
		assertNull(d.codec);
		assertNull(d.extractor);
	}

	@Test
	public void player() {
		PlayerChannel pc = (PlayerChannel) view.getJavascriptInterface("$$player");
		String ok = dir + "/p.m4a", bad = dir + "/none.mp3";
		// The shadow player gets media info for ok with a 100 ms duration and no preparation
		// delay, so idling 1 s plays it through and it posts eof and then stop.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ok), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer[] sh = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, s) -> sh[0] = s);
		assertTrue(pc.play(ok));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("player\feof\f" + ok, app.next());
		assertEquals("player\fstop\f" + ok, app.next());
		assertTrue(pc.play(ok));
		// An error from the player releases it to END and posts an error message.
		sh[0].invokeErrorListener(1, 0);
		assertEquals(ShadowMediaPlayer.State.END, sh[0].getState());
		assertEquals("player\ferror\f" + ok, app.next());
		// An unregistered file is refused without touching the earlier player, which stays at END.
		assertFalse(pc.play(bad));
		assertEquals(ShadowMediaPlayer.State.END, sh[0].getState());
		Player p = new Player();
		p.source = bad;
		// prepare() on a bad source returns false and clears source. A Player built directly posts
		// nothing to the page.
		assertFalse(p.prepare());
		assertNull(p.source);
		p.source = ok;
		assertTrue(p.prepare());
		assertEquals("", app.next());
	}

	@Test
	public void recorder() {
		RecorderChannel rc = (RecorderChannel) view.getJavascriptInterface("$$recorder");
		String path = dir + "/r.m4a";
		assertTrue(rc.start(path));
		rc.stop();
		assertEquals("recorder\fstop\f" + path, app.next());
		assertFalse(rc.start(out.getPath()));
		Recorder r = new Recorder();
		// A recorder wired by hand with the channel's Worker lets the error listener be driven
		// directly.
		r.callback = new Worker(0, rc);
		r.outputPath = path;
		RecorderErrorListener l = new RecorderErrorListener(r);
		// For each code the listener releases the recorder and nulls it: 800 and 801 post stop,
		// and 1 posts error.
		for (int what : new int[] {800, 801, 1}) {
			r.mediaRecorder = new MediaRecorder();
			l.onError(r.mediaRecorder, what, 0);
			assertNull(r.mediaRecorder);
			assertEquals((what == 1 ? "recorder\ferror\f" : "recorder\fstop\f") + path, app.next());
		}
		// With no output path, or with no callback, the listener posts nothing.
		r.outputPath = null;
		l.onError(null, 800, 0);
		r.outputPath = path;
		r.callback = null;
		l.onError(null, 1, 0);
		assertEquals("", app.next());
	}

	@Test
	public void stereoState() {
		StereoState s = new StereoState(512);
		// counts and samples are sized at twice the argument, and StereoState(0) still gets 2
		// samples.
		assertEquals(1024, s.counts.length);
		assertEquals(1024, s.samples.length);
		assertEquals(2, new StereoState(0).samples.length);
		s.index = 5;
		s.counts[3] = s.peaks[1] = 7;
		s.samples[9] = s.levels[0] = s.smoothed[1] = 0.5f;
		// reset() zeroes the index and the checked entries of every array.
		s.reset();
		assertEquals(0, s.index + s.counts[3] + s.peaks[1]);
		assertEquals(0, s.samples[9] + s.levels[0] + s.smoothed[1], 0);
	}
}
