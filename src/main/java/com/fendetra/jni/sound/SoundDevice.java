/*
 * Plays background music through one MediaPlayer, and WAV effects through PCM data that WavTools
 * decodes and PlayWavRunnable tasks stream on an eight-thread pool. init must set the activity
 * before load or play, since both open assets through it. Loaded WAVs are cached by file name and
 * by id, and running effects are tracked in id_tasks until finished, stop or stopAllWavs removes
 * them. Most methods, finished among them, are synchronized on the class, so pool threads and
 * callers reach the maps one at a time.
 */
package com.fendetra.jni.sound;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoundDevice {
	public static Activity act = null;
	static int wavId = 1;
	/**
	 * Each loaded WAV is kept under its file name and under the id that load returns.
	 */
	static Map<String, WavInfo> filename_Wavs = new HashMap<String, WavInfo>();
	static Map<Integer, WavInfo> id_wavs = new HashMap<Integer, WavInfo>();
	/**
	 * Effects handed to the pool, by the id that play() returned, until they end or are stopped.
	 */
	static Map<Integer, PlayWavRunnable> id_tasks = new HashMap<Integer, PlayWavRunnable>();
	/**
	 * Both volumes start at half; wav_volume is copied into each new effect task.
	 */
	private static float wav_volume = .5f, ogg_volume = .5f;
	

	/**
	 * Only pauseAll sets this flag, so resumeAll restarts music that pauseAll paused and never
	 * music that was stopped.
	 */
	static boolean mplayer_paused = false;

	private static MediaPlayer mediaPlayer = new MediaPlayer();
	private static int mediaLoop = 0;
	private static String musicFile = "";
	
	/**
	 * With a SynchronousQueue and AbortPolicy, a ninth effect that starts while eight are still
	 * running is rejected with an exception, and play turns that into -1.
	 */
	static ThreadPoolExecutor poolService = new ThreadPoolExecutor(8, 8, 0L, TimeUnit.MILLISECONDS,
           new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.AbortPolicy());

	
	public static void uninit(){
		mediaPlayer.release();
		poolService.shutdown();
	}
	/**
	 * 加载WAV文件到内存中
	 * @param filename
	 * @return
	 */
	static synchronized public int load(String filename) {
		// Only .wav names are loaded; any other name, a missing asset or a file that won't decode
		// gives -1.
		if(!filename.toLowerCase().endsWith(".wav")) return -1;
		
		InputStream stream;
		try {
			stream = act.getAssets().open(filename);
			if (stream == null)
				return -1;// 文件不存在
		} catch (Exception e) {
			return -1;// 文件不存在
		}

		WavInfo info;
		try {
			info = WavTools.loadWav(stream);
		} catch (Exception e1) {
			Log.e("SoundDevice load failed", filename);
			try {
				stream.close();
			} catch (IOException e) {
			}
			return -1;// 文件格式不支持
		}

		try {
			stream.close();
		} catch (IOException e) {
		}

		if (info == null)
			return -1;
		// WavInfo doesn't override hashCode, so the id is its identity hash.
		id_wavs.put(info.hashCode(), info);
		filename_Wavs.put(filename, info);

		return info.hashCode();
	}

	/**
	 * 播放OGG背景音乐，WAV的音效
	 * @param filename
	 * @param times 播放遍数，小于0循环播放
	 * @param type 0背景音乐，1音效
	 * @return
	 */
	static synchronized public int play(String filename, int times, int type) {
		if (type == TYPE_MEDIAPLAYER) {
			if (mediaPlayer.isPlaying()) {
				// Asking again for the music that is already playing leaves it running and returns
				// -1; any other music is stopped first.
				if(musicFile.equals(filename)) return -1;
				mediaPlayer.stop();
			}
			// reset returns the player to its idle state, which setDataSource needs.
			mediaPlayer.reset();
			
			try{
				AssetFileDescriptor afd;
				afd = act.getAssets().openFd(filename);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.prepare();
				// A negative count loops forever; otherwise the completion listener restarts
				// playback until mediaLoop runs out.
				if(times<0){
					mediaPlayer.setLooping(true);
				}else{
					// mediaLoop is the number of plays: times 3 plays three times, and times 0 or 1
					// plays once.
					mediaLoop = times;
					mediaPlayer.setLooping(false);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							--mediaLoop;
							if(mediaLoop>0){
								mediaPlayer.seekTo(0);
								mediaPlayer.start();
							}
						}
					});
				}
				mediaPlayer.start();
				musicFile = filename;
			}catch(Exception e){
				e.printStackTrace();
				return -1;
			}

		} else {
			// An effect that isn't loaded yet is loaded the first time it is played.
			WavInfo info = filename_Wavs.get(filename);
			if (info == null) {
				load(filename);
				info = filename_Wavs.get(filename);
				if (info == null) {
					return -1;
				}
			}
			PlayWavRunnable task = new PlayWavRunnable(info);
			// The volume is stored before the task runs, so run applies it when it creates the
			// track.
			task.setVolume(wav_volume);
			try{
				poolService.execute(task);
			}catch(Exception e){
				return -1;
			}
			// The task's hash code is the id for stop(int); because play holds the class lock,
			// finished on the pool thread can't remove the id before it is put here.
			id_tasks.put(task.hashCode(), task);
			
			return task.hashCode();
		}
		// Music returns 0 on success; effects return their task id.
		return 0;
	}

	/**
	 * A task calls this at the end of its run to drop its id.
	 */
	static synchronized void finished(PlayWavRunnable task) {
		id_tasks.remove(task.hashCode());
	}

	static synchronized public void stop(int streamID) {
		PlayWavRunnable task = id_tasks.remove(streamID);
		if(task!=null)task.stop();
	}

	/**
	 * 停止OGG背景音乐
	 * @param filename
	 */
	static synchronized public void stop(String filename) {
		// The extension picks the target: .ogg stops the music whatever file it was started with,
		// and .wav stops every running task that uses the cached WavInfo of that file.
		if(filename.toLowerCase().endsWith(".ogg")){
			
			mediaPlayer.stop();
			mplayer_paused = false;
		}else if(filename.toLowerCase().endsWith(".wav")){
			WavInfo info = filename_Wavs.get(filename);
			// Removing entries through the iterator keeps the loop valid while they are dropped.
			for(Iterator<PlayWavRunnable> it = id_tasks.values().iterator(); it.hasNext();){
				PlayWavRunnable task = it.next();
				if(task.info==info){
					task.stop();
					it.remove();
				}
			}
		}
	}
	
	/**
	 * 停止所有OGG背景音乐
	 */
	static synchronized public void stopAllOggs(){
		
		mediaPlayer.stop();
		mplayer_paused = false;
	}
	
	static synchronized public void stopAllWavs(){
		for(PlayWavRunnable task : id_tasks.values())task.stop();
		id_tasks.clear();
	}

	/**
	 * 卸载所有音频资源
	 */
	static synchronized public void unloadwavs() {
		stopAllWavs();
		id_wavs.clear();
		filename_Wavs.clear();
	}

	/**
	 * 暂停所有声音
	 */
	static synchronized public void pauseAll() {
		try{
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				mplayer_paused = true;
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * 继续OGG背景音乐播放
	 */
	static synchronized public void resumeAll() {
		try{
			// Only music that pauseAll paused is restarted.
			if(mplayer_paused){
				mediaPlayer.start();
				mplayer_paused = false;
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * 停止所有声音
	 */
	static synchronized public void stopAll() {
		stopAllWavs();
		stopAllOggs();
	}

	/**
	 * 释放所有音频资源
	 */
	static synchronized public void releaseAll() {
		stopAll();
		unloadwavs();
	}

	/**
	 * 设置OGG的音量
	 * @param vol
	 */
	static synchronized public void setOggVolume(float vol) {
		ogg_volume = vol;
		mediaPlayer.setVolume(ogg_volume, ogg_volume);
	}
	/**
	 * 设置WAV的音量
	 * @param vol
	 */
	static synchronized public void setWavVolume(float vol) {
		wav_volume = vol;
		// Running effects change at once; effects started later get the stored value from play.
		for(PlayWavRunnable task : id_tasks.values())task.setVolume(vol);
	}
	
	public static void init(Activity activity){
		act = activity;
		initJni();
	}
	
	public static final int TYPE_MEDIAPLAYER = 0,TYPE_SOUNDPOOL = 1;
	static native void initJni();
}
