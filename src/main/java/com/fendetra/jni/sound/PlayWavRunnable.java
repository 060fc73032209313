package com.fendetra.jni.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

public class PlayWavRunnable implements Runnable{
	WavInfo info;
	AudioTrack trackplayer = null;
	boolean stopped = false;
	float volume = 1f;
	public PlayWavRunnable(WavInfo info){
		this.info = info;
	}
	synchronized void stop(){
		stopped = true;
		// A finished track is already released.
		if(trackplayer!=null&&trackplayer.getState()==AudioTrack.STATE_INITIALIZED)trackplayer.stop();
	}
	synchronized void setVolume(float vol){
		volume = vol;
		if(trackplayer!=null)trackplayer.setVolume(vol);
	}
	public void run() {
		// The buffer is kept at the minimum size because MODE_STREAM feeds the data through
		// write().
		final int m_out_buf_size = AudioTrack.getMinBufferSize(info.getFormatSpec().getRate(), 
				(info.getFormatSpec().isStereo() ? AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO), 
				(info.getFormatSpec().getBits()==16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT));
		synchronized(this){
			if(stopped)return;
			trackplayer = new AudioTrack(AudioManager.STREAM_MUSIC, 
		               info.getFormatSpec().getRate(),
		               (info.getFormatSpec().isStereo() ? AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO), 
					   (info.getFormatSpec().getBits()==16?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT),
		               m_out_buf_size,AudioTrack.MODE_STREAM);
			trackplayer.setVolume(volume);
			trackplayer.play();
		}
		
		// This blocks on the pool thread until all PCM data has been queued, or stop() ends it.
		trackplayer.write(info.pcms, 0, info.pcms.length);
		// stop() lets the data still in the track's buffer play out, which takes at most the buffer's time.
		trackplayer.stop();
		SystemClock.sleep(m_out_buf_size * 1000L / (info.getFormatSpec().getRate() * (info.getFormatSpec().isStereo() ? 2 : 1) * info.getFormatSpec().getBits() / 8));
		// Released once per play, so every sound effect gets its own track.
		synchronized(this){trackplayer.release();}
		SoundDevice.finished(this);
	}
}
