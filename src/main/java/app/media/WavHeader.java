/*
 * The fields of a WAV file's fmt and data chunks: format tag (1 integer PCM, 3 float), channels,
 * frames per second, bytes per second, bytes per frame, bits per sample, and where the samples
 * start and how many bytes they take. WavReader fills it from a file; toBytes gives the canonical
 * 44-byte header that writers put in front of their samples.
 */
package app.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WavHeader {
	public int audioFormat;
	public int channels;
	public int sampleRate;
	/** Bytes per second, sampleRate * blockAlign: 176400 for 16-bit stereo at 44100 Hz. */
	public int byteRate;
	/** Bytes per frame across all channels: 4 for 16-bit stereo. */
	public int blockAlign;
	public short bitsPerSample;
	/** Byte length of the sample data. */
	public long dataSize;
	/** File offset of the first sample byte; 44 for the canonical header. */
	public long dataOffset;

	/**
	 * RIFF header, a 16-byte fmt chunk and the data chunk head for these fields, little-endian.
	 * The RIFF size counts the pad byte that follows an odd-sized data chunk.
	 */
	public byte[] toBytes() {
		ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes(StandardCharsets.US_ASCII));
		out.putInt((int) (36 + dataSize + (dataSize & 1)));
		out.put("WAVE".getBytes(StandardCharsets.US_ASCII));
		out.put("fmt ".getBytes(StandardCharsets.US_ASCII));
		out.putInt(16);
		out.putShort((short) audioFormat);
		out.putShort((short) channels);
		out.putInt(sampleRate);
		out.putInt(byteRate);
		out.putShort((short) blockAlign);
		out.putShort(bitsPerSample);
		out.put("data".getBytes(StandardCharsets.US_ASCII));
		out.putInt((int) dataSize);
		return out.array();
	}
}
