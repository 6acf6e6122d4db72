/*
 * Runs one audio conversion for an AudioModule on its own thread and reports the outcome to the
 * page. split writes one WAV per listed entry, entry i holding channel i of the source at the
 * source's rate and depth. convert writes the source as a WAV at the format's channel count, sample
 * rate and depth ("audio/wav" with a pcm-encoding), or as AAC in an MPEG-4 file at the format's
 * bitrate ("audio/mp4a-latm", MediaCodec encoder and MediaMuxer). The source is read through
 * AudioDecoder (WavReader for WAV, MediaExtractor and MediaCodec otherwise); channels are copied,
 * averaged to mono or repeated, and the rate is changed by linear interpolation. Each output goes
 * to a temporary file beside it, renamed when complete, so a failure leaves no partial output and a
 * source can be converted onto itself. Success posts audio\fconverted\f<src>\f<outputs as a JSON
 * array> (for split the spec as given), any failure audio\fconvertfailed\f<src>.
 */
package app.bridge;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.media.AudioDecoder;
import app.media.WavHeader;
import app.media.WavReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;

public final class ConvertTask extends Thread {

	public final AudioModule module;
	public final String source;
	/** Split: the output paths, one per source channel in order, and the spec they came from. */
	public final String[] outputPaths;
	public final String spec;
	/** Convert: the output path and the format to write. */
	public final String target;
	public final MediaFormat format;

	public ConvertTask(final AudioModule module, final String src, final String[] outputPaths, final String spec) {
		this.module = module;
		this.source = src;
		this.outputPaths = outputPaths;
		this.spec = spec;
		this.target = null;
		this.format = null;
	}

	public ConvertTask(final AudioModule module, final String src, final String target, final MediaFormat mf) {
		this.module = module;
		this.source = src;
		this.outputPaths = null;
		this.spec = null;
		this.target = target;
		this.format = mf;
	}

	@Override
	public void run() {
		String outputs = null;
		try {
			outputs = (outputPaths != null) ? split() : convert();
		}
		catch (final Exception e) {}

		if (outputs != null)
			module.queueMessage("audio\fconverted\f" + source + "\f" + outputs);
		else
			module.queueMessage("audio\fconvertfailed\f" + source);
	}

	/** Returns the spec, or null when the source has fewer channels than listed entries. */
	private String split() throws Exception {
		final AudioDecoder decoder = openSource();
		final Stream[] streams = new Stream[outputPaths.length];
		try {
			final MediaFormat in = decoder.getFormat();
			final int channels = in.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			final int rate = in.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			if (outputPaths.length > channels)
				return null;
			// A WAV source keeps its depth; decoded sources come out as 16-bit samples.
			final int encoding = "audio/wav".equals(in.getString(MediaFormat.KEY_MIME))
					? in.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
			for (int i = 0; i < outputPaths.length; i++)
				streams[i] = new Stream(new WavOutput(outputPaths[i], 1, rate, encoding), i, channels, rate, rate);
			pump(decoder, channels, streams);
		}
		catch (final Exception e) {
			abort(streams);
			throw e;
		}
		finally {
			decoder.release();
		}
		return spec;
	}

	/** Returns the target as a JSON array, or null for a format it cannot write. */
	private String convert() throws Exception {
		final String mime = format.getString(MediaFormat.KEY_MIME);
		final int outChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		final int outRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		if (outChannels < 1 || outRate < 1)
			return null;
		if (!"audio/wav".equals(mime) && !"audio/mp4a-latm".equals(mime))
			return null;

		final AudioDecoder decoder = openSource();
		final Stream[] streams = new Stream[1];
		try {
			final MediaFormat in = decoder.getFormat();
			final int channels = in.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			final int rate = in.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			final Output output = "audio/wav".equals(mime)
					? new WavOutput(target, outChannels, outRate, format.getInteger(MediaFormat.KEY_PCM_ENCODING))
					: new AacOutput(target, format);
			streams[0] = new Stream(output, -1, channels, rate, outRate);
			pump(decoder, channels, streams);
		}
		catch (final Exception e) {
			abort(streams);
			throw e;
		}
		finally {
			decoder.release();
		}
		return new JSONArray().put(target).toString();
	}

	private AudioDecoder openSource() throws IOException {
		final AudioDecoder decoder = new AudioDecoder();
		if (!decoder.open(source))
			throw new IOException("Cannot read " + source);
		return decoder;
	}

	/**
	 * Reads the whole source as float samples, hands every frame to each stream, then completes
	 * each output. A WAV source is read only to the end of its data chunk, so chunks after it are
	 * not taken for samples.
	 */
	private static void pump(final AudioDecoder decoder, final int channels, final Stream[] streams) throws IOException {
		long left = Long.MAX_VALUE;
		if (decoder.owner != null) {
			final WavHeader header = ((WavReader) decoder.owner).header;
			left = header.dataSize / header.blockAlign * channels;
		}
		final float[] frame = new float[channels];
		int filled = 0;
		byte[] chunk;
		while (left > 0 && (chunk = decoder.readFloatSamples()) != null) {
			final FloatBuffer samples = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder()).asFloatBuffer();
			while (left > 0 && samples.hasRemaining()) {
				frame[filled++] = samples.get();
				left--;
				if (filled == channels) {
					filled = 0;
					for (final Stream stream : streams)
						stream.push(frame);
				}
			}
		}
		for (final Stream stream : streams)
			stream.finish();
		for (final Stream stream : streams)
			stream.output.finish();
	}

	private static void abort(final Stream[] streams) {
		for (final Stream stream : streams)
			if (stream != null)
				stream.output.abort();
	}

	/**
	 * Turns source frames into one output's frames: picks one source channel (pick >= 0), or maps
	 * all of them to the output's channel count (same count copied, mono averaged, otherwise
	 * output channel c takes source channel c modulo the source count), then resamples. Output
	 * frame k sits at source time k * inRate / outRate and is interpolated linearly between the
	 * two source frames around it; frames after the last source frame repeat it, so the duration
	 * is kept. Equal rates pass every frame through unchanged.
	 */
	private static final class Stream {
		final Output output;
		final int pick;
		final int inRate, outRate;
		final float[] previous, current, out;
		long inFrames, outFrames;

		Stream(final Output output, final int pick, final int inChannels, final int inRate, final int outRate) {
			this.output = output;
			this.pick = pick;
			this.inRate = inRate;
			this.outRate = outRate;
			this.previous = new float[output.channels];
			this.current = new float[output.channels];
			this.out = new float[output.channels];
		}

		void push(final float[] frame) throws IOException {
			map(frame, current);
			if (inFrames > 0) {
				// Emits every output frame whose time falls from the previous source frame up to
				// this one.
				for (;;) {
					final long position = outFrames * inRate;
					if (position / outRate != inFrames - 1)
						break;
					final float t = (float) (position % outRate) / outRate;
					for (int c = 0; c < out.length; c++)
						out[c] = previous[c] + (current[c] - previous[c]) * t;
					output.write(out);
					outFrames++;
				}
			}
			System.arraycopy(current, 0, previous, 0, current.length);
			inFrames++;
		}

		void finish() throws IOException {
			while (inFrames > 0 && outFrames * inRate / outRate < inFrames) {
				output.write(previous);
				outFrames++;
			}
		}

		void map(final float[] in, final float[] to) {
			if (pick >= 0) {
				to[0] = in[pick];
			}
			else if (to.length == in.length) {
				System.arraycopy(in, 0, to, 0, in.length);
			}
			else if (to.length == 1) {
				float sum = 0;
				for (final float v : in)
					sum += v;
				to[0] = sum / in.length;
			}
			else {
				for (int c = 0; c < to.length; c++)
					to[c] = in[c % in.length];
			}
		}
	}

	/** One file being written: frames of floats (about -1 to 1) in, a complete file at finish. */
	private abstract static class Output {
		final File file;
		final File temp;
		final int channels;

		Output(final String path, final int channels) throws IOException {
			this.file = new File(path).getAbsoluteFile();
			this.temp = File.createTempFile(".convert", null, file.getParentFile());
			this.channels = channels;
		}

		abstract void write(float[] frame) throws IOException;

		/** Completes the temporary file and renames it to the output path. */
		abstract void finish() throws IOException;

		/** Frees what is open and deletes the temporary file. */
		abstract void abort();

		void rename() throws IOException {
			if (!temp.renameTo(file))
				throw new IOException("Cannot rename to " + file);
		}

		/** Scales v by full and rounds, clamped to the range of -full to full - 1. */
		static long scale(final float v, final double full) {
			return Math.max((long) -full, Math.min((long) full - 1, Math.round(v * full)));
		}
	}

	/**
	 * A WAV file at one depth: 8-bit unsigned (pcm-encoding 3), 16-bit (2), 24-bit packed (21),
	 * 32-bit integer (22) or 32-bit float (4), little-endian, after a 44-byte header whose sizes are
	 * filled in at finish.
	 */
	private static final class WavOutput extends Output {
		final int encoding;
		final WavHeader header = new WavHeader();
		final RandomAccessFile out;
		final ByteBuffer pending = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);

		WavOutput(final String path, final int channels, final int rate, final int encoding) throws IOException {
			super(path, channels);
			this.encoding = encoding;
			final int bytes;
			switch (encoding) {
				case AudioFormat.ENCODING_PCM_8BIT: bytes = 1; break;
				case AudioFormat.ENCODING_PCM_16BIT: bytes = 2; break;
				case AudioFormat.ENCODING_PCM_24BIT_PACKED: bytes = 3; break;
				case AudioFormat.ENCODING_PCM_32BIT: bytes = 4; break;
				case AudioFormat.ENCODING_PCM_FLOAT: bytes = 4; break;
				default: {
					temp.delete();
					throw new IOException("Unsupported pcm-encoding " + encoding);
				}
			}
			header.audioFormat = (encoding == AudioFormat.ENCODING_PCM_FLOAT) ? 3 : 1;
			header.channels = channels;
			header.sampleRate = rate;
			header.blockAlign = channels * bytes;
			header.byteRate = rate * header.blockAlign;
			header.bitsPerSample = (short) (bytes * 8);
			header.dataOffset = 44;
			RandomAccessFile file = null;
			try {
				file = new RandomAccessFile(temp, "rw");
				file.write(header.toBytes());
			}
			catch (final IOException e) {
				if (file != null)
					file.close();
				temp.delete();
				throw e;
			}
			out = file;
		}

		@Override
		void write(final float[] frame) throws IOException {
			for (final float v : frame) {
				if (pending.remaining() < 4)
					flush();
				switch (encoding) {
					case AudioFormat.ENCODING_PCM_8BIT: pending.put((byte) (scale(v, 128) + 128)); break;
					case AudioFormat.ENCODING_PCM_16BIT: pending.putShort((short) scale(v, 32768)); break;
					case AudioFormat.ENCODING_PCM_24BIT_PACKED: {
						final int s = (int) scale(v, 8388608);
						pending.put((byte) s).put((byte) (s >> 8)).put((byte) (s >> 16));
					}
					break;
					case AudioFormat.ENCODING_PCM_32BIT: pending.putInt((int) scale(v, 2147483648.0)); break;
					default: pending.putFloat(v); break;
				}
			}
		}

		private void flush() throws IOException {
			out.write(pending.array(), 0, pending.position());
			header.dataSize += pending.position();
			pending.clear();
		}

		@Override
		void finish() throws IOException {
			flush();
			// An odd-sized data chunk is followed by a pad byte.
			if ((header.dataSize & 1) != 0)
				out.write(0);
			out.seek(0);
			out.write(header.toBytes());
			out.close();
			rename();
		}

		@Override
		void abort() {
			try {
				out.close();
			}
			catch (final IOException e) {}
			temp.delete();
		}
	}

	/**
	 * AAC in an MPEG-4 file: 16-bit samples go into the MediaCodec encoder configured with the
	 * given format, and its output goes to a MediaMuxer track added when the encoder reports its
	 * output format.
	 */
	private static final class AacOutput extends Output {
		final int rate;
		final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		final ByteBuffer pending = ByteBuffer.allocate(8192).order(ByteOrder.nativeOrder());
		MediaCodec codec;
		MediaMuxer muxer;
		int track = -1;
		long frames;
		boolean ended;

		AacOutput(final String path, final MediaFormat format) throws IOException {
			super(path, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
			rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			try {
				codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				codec.start();
				muxer = new MediaMuxer(temp.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			}
			catch (final IOException | RuntimeException e) {
				abort();
				throw e;
			}
		}

		@Override
		void write(final float[] frame) throws IOException {
			if (pending.remaining() < frame.length * 2)
				feed(false);
			for (final float v : frame)
				pending.putShort((short) scale(v, 32768));
		}

		/**
		 * Moves the pending samples into encoder input buffers, whole frames at a time, collecting
		 * output as it goes; at the end the last buffer carries the end-of-stream flag.
		 */
		private void feed(final boolean end) throws IOException {
			final int frameSize = channels * 2;
			pending.flip();
			while (pending.hasRemaining() || end) {
				final int index = codec.dequeueInputBuffer(10000);
				if (index < 0) {
					drain(false);
					continue;
				}
				final ByteBuffer input = codec.getInputBuffer(index);
				input.clear();
				int size = Math.min(input.remaining(), pending.remaining());
				size -= size % frameSize;
				final ByteBuffer part = pending.slice();
				part.limit(size);
				input.put(part);
				pending.position(pending.position() + size);
				final long timeUs = frames * 1000000L / rate;
				frames += size / frameSize;
				final boolean last = end && !pending.hasRemaining();
				codec.queueInputBuffer(index, 0, size, timeUs, last ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				drain(false);
				if (last)
					break;
			}
			pending.clear();
		}

		/**
		 * Writes every output buffer the encoder has ready to the muxer, until the end-of-stream
		 * buffer has passed. With end it waits for that buffer.
		 */
		private void drain(final boolean end) {
			while (!ended) {
				final int index = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					track = muxer.addTrack(codec.getOutputFormat());
					muxer.start();
					continue;
				}
				if (index < 0) {
					if (end)
						continue;
					return;
				}
				final ByteBuffer output = codec.getOutputBuffer(index);
				// Codec config data reaches the muxer through the output format instead.
				if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					output.position(info.offset);
					output.limit(info.offset + info.size);
					muxer.writeSampleData(track, output, info);
				}
				codec.releaseOutputBuffer(index, false);
				ended = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			}
		}

		@Override
		void finish() throws IOException {
			feed(true);
			drain(true);
			codec.stop();
			codec.release();
			codec = null;
			muxer.stop();
			muxer.release();
			muxer = null;
			rename();
		}

		@Override
		void abort() {
			try {
				if (codec != null)
					codec.release();
			}
			catch (final RuntimeException e) {}
			try {
				if (muxer != null)
					muxer.release();
			}
			catch (final RuntimeException e) {}
			codec = null;
			muxer = null;
			temp.delete();
		}
	}
}
