package com.android.base;

import static com.android.base.Game.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    assertEquals(Arrays.asList("JniFile.initJni", "SoundDevice.initJni", "GreeUtils.initJni", "init", "resize 480 800"),
        engine().subList(0, 5));
    assertEquals(8, engine().size());
    assertTrue(engine().get(7).startsWith("renderer "));
  }
}
