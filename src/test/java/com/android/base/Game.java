package com.android.base;

import android.media.MediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.fendetra.jni.sound.SoundDevice;

import java.util.ArrayList;
import java.util.List;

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
}
