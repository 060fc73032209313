package com.fendetra.jni.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavTools {
	/**
	 * Reads a RIFF/WAVE file: its "fmt " chunk and the PCM bytes of its "data" chunk.
	 * @return null unless it is PCM, 8 or 16 bits, mono or stereo; a truncated file throws
	 */
	public static WavInfo loadWav(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int size;
		while((size=stream.read(buffer))!=-1)out.write(buffer,0,size);
		ByteBuffer wav = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);

		if(!chunkId(wav).equals("RIFF"))return null;
		wav.getInt();
		if(!chunkId(wav).equals("WAVE"))return null;
		FormatSpec spec = null;
		while(wav.remaining()>=8){
			String id = chunkId(wav);
			int len = wav.getInt(), start = wav.position();
			if(id.equals("fmt ")){
				// format tag 1 is PCM; the block align before the bits is not needed
				int format = wav.getShort(start), channels = wav.getShort(start+2), bits = wav.getShort(start+14);
				if(format!=1||channels<1||channels>2||(bits!=8&&bits!=16))return null;
				spec = new FormatSpec(wav.getInt(start+4),channels==2,bits);
			}else if(id.equals("data")){
				if(spec==null)return null;
				byte[] pcms = new byte[len];
				wav.get(pcms);
				WavInfo info = new WavInfo(spec,len);
				info.setPcms(pcms);
				return info;
			}
			// chunks are padded to an even length
			wav.position(start+len+(len&1));
		}
		return null;
	}

	private static String chunkId(ByteBuffer wav) {
		byte[] id = new byte[4];
		wav.get(id);
		return new String(id);
	}
}
