/*
 * Transforms on the raw frames of WAV files. reverse writes a WAV in the source's format whose
 * frames are the source's in reverse order. The result is written to a temporary file beside the
 * target and renamed over it when complete, so a failure leaves no partial target and a file can
 * be reversed onto itself.
 */
package codec;

import app.media.WavHeader;
import app.media.WavReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class Transcoder {

	private Transcoder() {}

	/**
	 * Returns true once target holds source's whole frames last to first; false when source is not
	 * a WAV file WavReader accepts or the rename fails. A trailing partial frame is dropped. I/O
	 * failures throw.
	 */
	public static boolean reverse(String source, String target) throws IOException {
		final File out = new File(target).getAbsoluteFile();
		final File temp = File.createTempFile(".reverse", null, out.getParentFile());
		boolean written = false;
		try {
			final WavReader reader = new WavReader(0);
			if (!reader.open(source))
				return false;

			final WavHeader in = reader.header;
			final int frameSize = in.blockAlign;
			final long frames = in.dataSize / frameSize;

			final WavHeader header = new WavHeader();
			header.audioFormat = in.audioFormat;
			header.channels = in.channels;
			header.sampleRate = in.sampleRate;
			header.byteRate = in.byteRate;
			header.blockAlign = in.blockAlign;
			header.bitsPerSample = in.bitsPerSample;
			header.dataSize = frames * frameSize;
			header.dataOffset = 44;

			try (RandomAccessFile src = reader.file; RandomAccessFile dst = new RandomAccessFile(temp, "rw")) {
				dst.setLength(0);
				dst.write(header.toBytes());

				// Reads blocks of whole frames from the end backwards and writes each block with
				// its frames swapped end for end.
				final byte[] block = reader.buffer;
				final byte[] reversed = new byte[block.length];
				final int perBlock = block.length / frameSize;
				long end = frames;
				while (end > 0) {
					final int count = (int) Math.min(end, perBlock);
					final long start = end - count;
					src.seek(in.dataOffset + start * frameSize);
					src.readFully(block, 0, count * frameSize);
					for (int i = 0; i < count; i++)
						System.arraycopy(block, i * frameSize, reversed, (count - 1 - i) * frameSize, frameSize);
					dst.write(reversed, 0, count * frameSize);
					end = start;
				}
				// An odd-sized data chunk is followed by a pad byte.
				if ((header.dataSize & 1) != 0)
					dst.write(0);
			}
			reader.file = null;
			written = true;
		}
		finally {
			if (!written)
				temp.delete();
		}

		if (temp.renameTo(out))
			return true;
		temp.delete();
		return false;
	}
}
