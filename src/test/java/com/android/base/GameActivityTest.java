/*
 * Robolectric tests of GameActivity that drive its view the way Android and the GL thread would.
 * Each test then compares the lines logged under tag game, read with Game.engine, with the calls
 * the engine must get. Tests set lasttick and onFreeze directly, to fix the frame clock or to
 * freeze the game.
 */
package com.android.base;

import static com.android.base.Game.engine;
import static com.android.base.Game.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.fendetra.jni.sound.SoundDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  /** The start: Android launches the game, then its GL thread creates and sizes the surface and draws. */
  @Test
  public void launch() throws Exception {
    GameActivity act = Game.launch().get();
    act.view.onSurfaceCreated(null, null);
    act.view.onSurfaceChanged(null, 480, 800);
    for (int i = 0; i < 3; i++) {
      Thread.sleep(16);
      act.view.onDrawFrame(null);
    }
    // There are five start lines, then one renderer line per frame: 5 + 3 = 8, so index 7 belongs
    // to the third frame.
    assertEquals(Arrays.asList("JniFile.initJni", "SoundDevice.initJni", "GreeUtils.initJni", "init", "resize 480 800"),
        engine().subList(0, 5));
    assertEquals(8, engine().size());
    assertTrue(engine().get(7).startsWith("renderer "));
  }

  /**
   * ACTION_POINTER_DOWN is 5 and the pointer index sits from bit 8 up, so 5 | 256 = 261 means the
   * pointer at index 1 went down; SECOND_UP is 6 | 256 = 262.
   */
  static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
  static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

  @Test
  public void touches() throws Exception {
    GameActivity act = Game.launch().get();
    ShadowLog.clear();
    // Engine touch numbers start at 1 and keep counting across gestures, apart from pointer ids 0
    // and 1; a move reports each pointer, and SECOND_UP ends touch 2 only.
    touch(act, 1000, MotionEvent.ACTION_DOWN, 0, 10, 20);
    touch(act, 1010, SECOND_DOWN, 0, 10, 20, 1, 30, 40);
    touch(act, 1100, MotionEvent.ACTION_MOVE, 0, 15, 25, 1, 35, 45);
    touch(act, 1200, SECOND_UP, 0, 15, 25, 1, 35, 45);
    touch(act, 1300, MotionEvent.ACTION_UP, 0, 15, 25);
    // a cancelled gesture ends each of its touches
    touch(act, 1400, MotionEvent.ACTION_DOWN, 0, 10, 20);
    touch(act, 1410, SECOND_DOWN, 0, 10, 20, 1, 30, 40);
    // Cancel ends touches 3 and 4 in pointer order, at their last positions.
    touch(act, 1500, MotionEvent.ACTION_CANCEL, 0, 10, 20, 1, 30, 40);
    assertEquals(Arrays.asList("touchDown 1 10.0 20.0", "touchDown 2 30.0 40.0", "touchMove 1 15.0 25.0",
        "touchMove 2 35.0 45.0", "touchUp 2 35.0 45.0", "touchUp 1 15.0 25.0", "touchDown 3 10.0 20.0",
        "touchDown 4 30.0 40.0", "touchUp 3 10.0 20.0", "touchUp 4 30.0 40.0"), engine());
  }

  @Test
  public void touchRules() throws Exception {
    GameActivity act = Game.launch().get();
    ShadowLog.clear();
    touch(act, 1000, MotionEvent.ACTION_DOWN, 0, 10, 20);
    // within 70 ms of the press
    touch(act, 1050, MotionEvent.ACTION_MOVE, 0, 11, 21);
    // unchanged
    touch(act, 1100, MotionEvent.ACTION_MOVE, 0, 11, 21);
    // pointer id 4 is dropped
    touch(act, 1150, SECOND_DOWN, 0, 11, 21, 4, 30, 40);
    // Pointer 0 is unchanged from the previous event, and pointer 4 stays dropped, so nothing is
    // sent; the 1100 move was likewise dropped although it differed from the press.
    touch(act, 1200, MotionEvent.ACTION_MOVE, 0, 11, 21, 4, 31, 41);
    // While frozen the game passes no touches on, so touch 1 never gets a touchUp.
    act.onFreeze = true;
    touch(act, 1300, MotionEvent.ACTION_MOVE, 0, 50, 60);
    touch(act, 1400, MotionEvent.ACTION_UP, 0, 50, 60);
    assertEquals(Arrays.asList("touchDown 1 10.0 20.0"), engine());
  }

  @Test
  public void frames() throws Exception {
    GameActivity act = Game.launch().get();
    // Zeroing lasttick makes the first frame report 0 elapsed ms.
    GameActivity.lasttick = 0;
    ShadowLog.clear();
    act.view.onDrawFrame(null);
    Thread.sleep(30);
    act.view.onDrawFrame(null);
    Thread.sleep(300);
    act.view.onDrawFrame(null);
    act.onFreeze = true;
    Thread.sleep(30);
    act.view.onDrawFrame(null);
    assertEquals("renderer 0", engine().get(0));
    long elapse = Long.parseLong(engine().get(1).substring("renderer ".length()));
    // The 30 ms sleep may run long, so anything up to 75 is accepted.
    assertTrue(elapse >= 30 && elapse <= 75);
    // After 300 ms the frame reports 75, so elapsed time is capped there; a frozen game reports 0.
    assertEquals(Arrays.asList("renderer 75", "renderer 0"), engine().subList(2, 4));
  }

  @Test
  public void contextLost() {
    GameActivity act = Game.launch().get();
    act.view.onSurfaceCreated(null, null);
    act.view.onSurfaceCreated(null, null);
    // Indexes 0 to 2 hold the three initJni lines; a second surface creation logs onLost rather
    // than init.
    assertEquals(Arrays.asList("init", "onLost"), engine().subList(3, engine().size()));
  }

  @Test
  public void lifecycle() {
    ActivityController<GameActivity> game = Game.launch();
    SoundDevice.play("m.ogg", -1, 0);
    game.pause();
    assertFalse(Game.music().isPlaying());
    game.resume();
    assertTrue(Game.music().isPlaying());
    // frozen: the dialog handler owns the music
    game.get().onFreeze = true;
    game.pause();
    assertTrue(Game.music().isPlaying());
    game.resume();
    // Effects still play after resume; once the activity is destroyed, play returns -1.
    assertNotEquals(-1, SoundDevice.play("fx8.wav", 1, 1));
    game.pause().stop().destroy();
    // SoundDevice.uninit shut the effects' pool
    assertEquals(-1, SoundDevice.play("fx8.wav", 1, 1));
  }
}
