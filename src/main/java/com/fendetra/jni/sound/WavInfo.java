/*
 * Holds a decoded WAV's format, data size and PCM bytes; frames is the data bytes divided by
 * sample width and channel count, so 4000 bytes of 16-bit stereo give 1000.
 */
package com.fendetra.jni.sound;

public class WavInfo {
	private final FormatSpec formatSpec;
	private final int dataSize;
	public byte[] pcms;
	public int frames;

	public WavInfo(FormatSpec formatSpec, int dataSize) {
		this.formatSpec = formatSpec;
		this.dataSize = dataSize;
		this.frames =  dataSize / (formatSpec.getBits() == 16 ? 2 : 1) / (formatSpec.isStereo() ? 2 : 1);
	}

	public FormatSpec getFormatSpec() {
		return formatSpec;
	}

	public int getDataSize() {
		return dataSize;
	}

	public byte[] getPcms() {
		return pcms;
	}
	public void setPcms(byte[] pcms) {
		this.pcms = pcms;
	}
}
