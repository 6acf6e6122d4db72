/*
 * Keeps two-channel state: per-channel peaks, levels and smoothed values, plus counts and samples
 * arrays holding size entries for each of the two channels. reset zeroes all of them and the
 * index.
 */
package app.media;

import java.util.Arrays;

public final class StereoState {
    public int size = 0;
    public int index = 0;
    public int[] counts = null;
    public float[] samples = null;
    public boolean active = false;
    public float rate = 44100.0F;
    public final int[] peaks = new int[2];
    public final float[] levels = new float[2];
    public final float[] smoothed = new float[2];

    public StereoState(int size) {
        // A size of zero or less becomes 1, so the arrays are never empty; size 512 gives 1024
        // entries in counts and in samples.
        this.size = size > 0 ? size : 1;
        this.counts = new int[this.size * 2];
        this.samples = new float[this.size * 2];
        this.reset();
    }

    public final void reset() {
        this.index = 0;
        Arrays.fill(this.counts, 0);
        Arrays.fill(this.samples, 0.0F);
        for (int i = 0; i < 2; ++i) {
            this.peaks[i] = 0;
            this.levels[i] = 0.0F;
            this.smoothed[i] = 0.0F;
        }
    }
}
