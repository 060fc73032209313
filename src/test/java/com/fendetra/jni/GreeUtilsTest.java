/*
 * Robolectric tests of GreeUtils: a GREE dialog must freeze the game, pausing music and blocking
 * touches, until it is dismissed. showMoodDialog and postScore each open a dialog naming the page.
 */
package com.fendetra.jni;

import static android.os.Looper.getMainLooper;
import static com.android.base.Game.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.android.base.Game;
import com.android.base.GameActivity;
import com.fendetra.jni.sound.SoundDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GreeUtilsTest {
	/** The page that the latest GREE dialog shows, once the UI thread has run. */
	static String page() {
		// The dialog and its show listener run on the main looper, so the looper is idled before
		// the latest dialog is read.
		shadowOf(getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static boolean touchReachesEngine(GameActivity act) throws Exception {
		ShadowLog.clear();
		// A press at time 0 counts as reaching the engine only if the engine logs a line after the
		// clear.
		Game.touch(act, 0, MotionEvent.ACTION_DOWN, 0, 1, 2);
		return !engine().isEmpty();
	}

	@Test
	public void moodDialogFreezesGame() throws Exception {
		GameActivity act = Game.launch().get();
		SoundDevice.play("m.ogg", -1, 0);
		GreeUtils.showMoodDialog("x", true);
		assertEquals("x", page());
		assertFalse(Game.music().isPlaying());
		assertFalse(touchReachesEngine(act));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Dismissing queues message 2 to the dialog handler; idling runs it, which unfreezes the
		// game.
		shadowOf(getMainLooper()).idle();
		assertTrue(Game.music().isPlaying());
		assertTrue(touchReachesEngine(act));
	}

	@Test
	public void pages() {
		Game.launch();
		GreeUtils.showMoodDialog(null, false);
		// A null page shows as empty text.
		assertEquals("", page());
		GreeUtils.postScore(120);
		assertEquals("ranking", page());
		assertEquals("postScore 120", ShadowLog.getLogsForTag("gree").get(0).msg);
	}
}
