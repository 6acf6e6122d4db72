/*
 * Opens a RIFF/WAVE file for AudioDecoder: open reads the fmt chunk into header, finds the data
 * chunk, leaves file positioned at its first sample and allocates buffer, which read fills from
 * the data chunk for the decoder. Only integer PCM (format 1) and 32-bit float (format 3) are accepted; for any
 * other file open closes what it opened and returns false, so the decoder can try MediaExtractor.
 */
package app.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WavReader {
	public RandomAccessFile file;
	public WavHeader header;
	public byte[] buffer;
	/** Bytes per read asked for; 0 picks 4096. */
	public final int size;

	public WavReader(int size) {
		this.size = size;
	}

	/**
	 * Returns true with file, header and buffer ready. The buffer holds whole frames, as many as
	 * fit in size bytes (4096 for 16-bit stereo, 4092 for 24-bit stereo), so every read ends on a
	 * frame boundary. A missing file throws; a file that is not an accepted WAV returns false with
	 * file, header and buffer left null.
	 */
	public boolean open(String path) throws IOException {
		file = new RandomAccessFile(path, "r");
		WavHeader parsed;
		try {
			parsed = parse(file);
		}
		catch (IOException e) {
			// A file too short for the chunks it names is not read as WAV.
			parsed = null;
		}
		if (parsed == null) {
			file.close();
			file = null;
			return false;
		}
		header = parsed;
		file.seek(header.dataOffset);
		int limit = (size > 0) ? size : 4096;
		buffer = new byte[Math.max(header.blockAlign, limit / header.blockAlign * header.blockAlign)];
		return true;
	}

	/**
	 * Fills buffer from the current position and returns the bytes read. Reads stop at the end of
	 * the data chunk, so chunks after it are not taken as samples; 0 there.
	 */
	public int read() throws IOException {
		long left = header.dataOffset + header.dataSize - file.getFilePointer();
		return left > 0 ? file.read(buffer, 0, (int) Math.min(buffer.length, left)) : 0;
	}

	/**
	 * Walks the chunks after "RIFF....WAVE" (each padded to an even size) and returns the header
	 * once the data chunk follows an accepted fmt chunk, or null.
	 */
	private static WavHeader parse(RandomAccessFile file) throws IOException {
		byte[] bytes = new byte[16];
		ByteBuffer view = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		file.readFully(bytes, 0, 12);
		if (!id(bytes, 0).equals("RIFF") || !id(bytes, 8).equals("WAVE"))
			return null;

		WavHeader header = null;
		long length = file.length();
		long position = 12;
		while (position + 8 <= length) {
			file.seek(position);
			file.readFully(bytes, 0, 8);
			String id = id(bytes, 0);
			long chunkSize = view.getInt(4) & 0xFFFFFFFFL;
			long body = position + 8;

			if (id.equals("fmt ")) {
				if (chunkSize < 16)
					return null;
				file.readFully(bytes, 0, 16);
				header = new WavHeader();
				header.audioFormat = view.getShort(0) & 0xFFFF;
				header.channels = view.getShort(2) & 0xFFFF;
				header.sampleRate = view.getInt(4);
				header.byteRate = view.getInt(8);
				header.blockAlign = view.getShort(12) & 0xFFFF;
				header.bitsPerSample = view.getShort(14);
				// Extensible, 64-bit float and compressed formats are left to MediaExtractor.
				boolean pcm = header.audioFormat == 1;
				boolean float32 = header.audioFormat == 3 && header.bitsPerSample == 32;
				if (!(pcm || float32) || header.channels == 0 || header.blockAlign == 0 || header.sampleRate <= 0)
					return null;
			}
			else if (id.equals("data")) {
				if (header == null)
					return null;
				header.dataOffset = body;
				// A size past the end of the file (a cut file, or 0xFFFFFFFF from a streaming
				// writer) is cut to the bytes present.
				header.dataSize = Math.min(chunkSize, length - body);
				return header;
			}
			position = body + chunkSize + (chunkSize & 1);
		}
		return null;
	}

	private static String id(byte[] bytes, int offset) {
		return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
	}
}
