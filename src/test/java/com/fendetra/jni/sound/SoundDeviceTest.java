/*
 * Robolectric tests of SoundDevice: WAV effects are loaded with WavTools.loadWav and played on
 * AudioTrack, and OGG music plays through the MediaPlayer that Game.music reads. A
 * ShadowAudioTrack listener records each effect's PCM by track and holds the writing thread until
 * done. That keeps a track playing while the test finds it by byte count and checks its rate,
 * volume and state, and finish releases any writer still held. Music lasts one second after
 * Game.launch, so idling the main looper moves it on.
 */
package com.fendetra.jni.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.android.base.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SoundDeviceTest {
	/** What each effect wrote to its AudioTrack, by track; every write waits until done is counted down. */
	final Map<AudioTrack, byte[]> written = new ConcurrentHashMap<>();
	final CountDownLatch done = new CountDownLatch(1);

	@Before
	public void launch() {
		Game.launch();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			written.put(track, data);
			try {
				// Blocking here keeps the effect's write unfinished, so its track is not released
				// while the test reads it.
				done.await();
			} catch (InterruptedException e) {
			}
		});
	}

	@After
	public void finish() {
		done.countDown();
	}

	/** The track of the effect of this many PCM bytes, once it is writing. */
	AudioTrack track(int bytes) throws Exception {
		// Polls up to 500 times at 10 ms, about 5 s; effects are told apart by PCM length, 200 for
		// fx8 and 400 for fx16.
		for (int i = 0; i < 500; i++, Thread.sleep(10))
			for (Map.Entry<AudioTrack, byte[]> e : written.entrySet())
				if (e.getValue().length == bytes)
					return e.getKey();
		throw new AssertionError("no effect of " + bytes + " bytes is playing");
	}

	/** The PCM bytes of the test assets: fx8.wav has 200 of (i * 7), fx16.wav 400 of (i * 3). */
	static byte[] pcm(int bytes, int step) {
		byte[] pcm = new byte[bytes];
		for (int i = 0; i < bytes; i++)
			pcm[i] = (byte) (i * step);
		return pcm;
	}

	static float volume(AudioTrack track) {
		// Reads the left volume from the AudioTrack's private field by reflection.
		return ReflectionHelpers.getField(track, "mLeftVolume");
	}

	static void playFor(long ms) {
		// Advances the main looper's clock, on which the one-second music ends.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void load() {
		WavInfo fx8 = SoundDevice.id_wavs.get(SoundDevice.load("fx8.wav"));
		assertEquals(8000, fx8.getFormatSpec().getRate());
		assertFalse(fx8.getFormatSpec().isStereo());
		assertEquals(8, fx8.getFormatSpec().getBits());
		// Mono 8-bit takes one byte per frame, so 200 bytes are 200 frames.
		assertEquals(200, fx8.frames);
		assertArrayEquals(pcm(200, 7), fx8.pcms);

		// its data chunk comes after a LIST chunk of odd length
		WavInfo fx16 = SoundDevice.id_wavs.get(SoundDevice.load("fx16.wav"));
		assertEquals(22050, fx16.getFormatSpec().getRate());
		assertTrue(fx16.getFormatSpec().isStereo());
		assertEquals(16, fx16.getFormatSpec().getBits());
		// Stereo 16-bit takes 4 bytes per frame, so 400 bytes are 100 frames.
		assertEquals(100, fx16.frames);
		assertArrayEquals(pcm(400, 3), fx16.pcms);
	}

	@Test
	public void loadErrors() {
		// Each failed load returns -1 rather than throwing.
		assertEquals(-1, SoundDevice.load("m.ogg"));
		assertEquals(-1, SoundDevice.load("none.wav"));
		// mu-law, not PCM
		assertEquals(-1, SoundDevice.load("ulaw.wav"));
	}

	@Test
	public void playEffect() throws Exception {
		assertNotEquals(-1, SoundDevice.play("fx16.wav", 1, 1));
		AudioTrack track = track(400);
		assertArrayEquals(pcm(400, 3), written.get(track));
		assertEquals(22050, track.getSampleRate());
		assertEquals(2, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		// it plays to its end, none of it flushed, before the track is released
		done.countDown();
		// Counting down lets the write finish; the loop waits up to about 5 s for the track to be
		// released.
		for (int i = 0; i < 500 && track.getState() != AudioTrack.STATE_UNINITIALIZED; i++)
			Thread.sleep(10);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		// 100 frames is the whole clip, so the track was drained, not flushed, before release.
		assertEquals(100, track.getPlaybackHeadPosition());
	}

	@Test
	public void stopEffectsAndVolume() throws Exception {
		SoundDevice.setWavVolume(.3f);
		int id = SoundDevice.play("fx8.wav", 1, 1);
		AudioTrack track = track(200);
		assertEquals(.3f, volume(track), 0);
		SoundDevice.setWavVolume(.6f);
		// setWavVolume also changes the volume of a track that is already playing.
		assertEquals(.6f, volume(track), 0);
		SoundDevice.stop(id);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());

		written.clear();
		SoundDevice.play("fx8.wav", 1, 1);
		SoundDevice.play("fx16.wav", 1, 1);
		AudioTrack fx8 = track(200), fx16 = track(400);
		// Stopping by file name stops only that file's effects.
		SoundDevice.stop("fx8.wav");
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, fx8.getPlayState());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, fx16.getPlayState());
		SoundDevice.stopAllWavs();
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, fx16.getPlayState());
	}

	@Test
	public void playMusic() {
		// Starting music returns 0, and flag -1 loops it.
		assertEquals(0, SoundDevice.play("m.ogg", -1, 0));
		assertTrue(Game.music().isPlaying());
		assertTrue(Game.music().isLooping());
		// the same music keeps going
		assertEquals(-1, SoundDevice.play("m.ogg", 2, 0));
		// Replaying the current music returns -1 and keeps its looping, ignoring the new flag.
		assertTrue(Game.music().isLooping());
		// another replaces it
		assertEquals(0, SoundDevice.play("n.ogg", 1, 0));
		// Flag 1 plays the music once, so it does not loop.
		assertFalse(Game.music().isLooping());
		SoundDevice.setOggVolume(.2f);
		assertEquals(.2f, shadowOf(Game.music()).getLeftVolume(), 0);
		SoundDevice.stop("n.ogg");
		assertFalse(Game.music().isPlaying());
	}

	@Test
	public void musicPlaysFlagTimes() {
		// With flag 2 and one-second music, the second play is under way after 1000 ms and has
		// ended after 2000.
		SoundDevice.play("m.ogg", 2, 0);
		playFor(1000);
		assertTrue(Game.music().isPlaying());
		playFor(1000);
		assertFalse(Game.music().isPlaying());
	}

	@Test
	public void pauseAndResume() {
		SoundDevice.play("m.ogg", 1, 0);
		SoundDevice.pauseAll();
		assertFalse(Game.music().isPlaying());
		SoundDevice.resumeAll();
		assertTrue(Game.music().isPlaying());
		// music that ended by itself is not restarted
		playFor(1000);
		SoundDevice.pauseAll();
		SoundDevice.resumeAll();
		assertFalse(Game.music().isPlaying());
		// nor is stopped music
		SoundDevice.play("m.ogg", -1, 0);
		SoundDevice.pauseAll();
		SoundDevice.stopAllOggs();
		SoundDevice.resumeAll();
		assertFalse(Game.music().isPlaying());
	}

	@Test
	public void releaseAll() throws Exception {
		SoundDevice.play("m.ogg", -1, 0);
		SoundDevice.play("fx8.wav", 1, 1);
		AudioTrack track = track(200);
		SoundDevice.releaseAll();
		assertFalse(Game.music().isPlaying());
		// releaseAll stops the music and the effects and empties both WAV tables.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertTrue(SoundDevice.filename_Wavs.isEmpty());
		assertTrue(SoundDevice.id_wavs.isEmpty());
	}
}
