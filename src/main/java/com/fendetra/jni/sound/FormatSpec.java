/*
 * Immutable PCM format of a WAV file: sample rate, stereo flag and bits per sample, as
 * WavTools.loadWav builds it from the fmt chunk.
 */
package com.fendetra.jni.sound;

/**
 * PCM format of a WAV file
 */
public class FormatSpec {
	private final int rate, bits;
	private final boolean stereo;

	public FormatSpec(int rate, boolean stereo, int bits) {
		this.rate = rate;
		this.stereo = stereo;
		this.bits = bits;
	}

	public int getRate() {
		return rate;
	}

	public boolean isStereo() {
		return stereo;
	}

	public int getBits() {
		return bits;
	}
}
