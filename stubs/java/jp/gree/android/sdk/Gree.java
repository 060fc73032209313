/*
 * Stand-in for the GREE SDK's Gree, which no registry serves: not the SDK. It holds only the members
 * that the game calls, and a posted score is only logged (tag "gree").
 */
package jp.gree.android.sdk;

import android.util.Log;

public class Gree {
  private static final Gree instance = new Gree();

  public static Gree getInstance() {
    return instance;
  }

  public void postScoreAsync(int score, Object listener) {
    Log.d("gree", "postScore " + score);
  }
}
