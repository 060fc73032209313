package com.android.base;

import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.fendetra.jni.sound.SoundDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the tests share: the game as Android starts it, and what the engine was told. */
public class Game {
  /** Launches GameActivity the way Android's launcher does. Music of any asset lasts one second. */
  public static ActivityController<GameActivity> launch() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    return Robolectric.buildActivity(GameActivity.class).setup();
  }

  /** The lines that the engine stand-in logged, in order. */
  public static List<String> engine() {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
      lines.add(item.msg);
    return lines;
  }

  public static MediaPlayer music() {
    return ReflectionHelpers.getStaticField(SoundDevice.class, "mediaPlayer");
  }

  /** An event at time ms of the pointers given as id, x, y; then waits until the GL thread handled it. */
  public static void touch(GameActivity act, long time, int action, float... pointers) throws Exception {
    int n = pointers.length / 3;
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] xys = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = (int) pointers[3 * i];
      xys[i] = new MotionEvent.PointerCoords();
      xys[i].x = pointers[3 * i + 1];
      xys[i].y = pointers[3 * i + 2];
    }
    // As on a device, the event is recycled once dispatched and taken for the next, before the GL thread reads it.
    final CountDownLatch reused = new CountDownLatch(1);
    act.view.queueEvent(() -> {
      try {
        reused.await();
      } catch (InterruptedException e) {
      }
    });
    MotionEvent event = MotionEvent.obtain(0, time, action, n, ids, xys, 0, 0, 1, 1, 0, 0, 0, 0);
    act.view.dispatchTouchEvent(event);
    event.recycle();
    MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, -1, -1, 0);
    reused.countDown();
    final CountDownLatch handled = new CountDownLatch(1);
    act.view.queueEvent(handled::countDown);
    assertTrue(handled.await(5, TimeUnit.SECONDS));
  }
}
