/*
 * Connects an Android activity to a native game library: a GL surface view passes frame ticks,
 * surface size and surface creation to native methods, and turns multi-touch events into native
 * touchDown, touchMove and touchUp calls. Each of these calls is keyed by a counter-based touch id
 * rather than by Android's pointer id. Touch events are queued onto the GL thread, so the pointer
 * tables are updated there. Frame time is measured between draws and capped, and while frozen the
 * renderer gets zero elapse and touches are dropped. A dialog handler set in onCreate toggles the
 * freeze flag and pauses or resumes all sound.
 */
package com.android.base;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fendetra.jni.GreeUtils;
import com.fendetra.jni.JniFile;
import com.fendetra.jni.sound.SoundDevice;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.gree.android.sdk.view.AppActivity;
import jp.gree.android.sdk.view.GreeGLSurfaceView;

public class GameActivity extends AppActivity {
  /**
   * Bounds the Android pointer ids that are tracked; onTouchEvent ignores pointer ids of 4 or
   * more.
   */
  final static int MAXPOINT = 4;
  /**
   * Cap in milliseconds on the elapse given to renderer, so a 500 ms stall between frames is
   * reported as 75.
   */
  final private long MAX_ELAPSE = 75;
  public GameView view = null;

  private boolean touch_moving;

  /**
   * Incremented on every down, so a reused pointer id gets a new touch id: pointer 0 pressed twice
   * yields touch ids 1 and then 2.
   */
  int touchIdCounter = 0;

  boolean onFreeze = false;
  boolean loaded = false;

  long eventTime;

  PointF pointerPreviousPosition[] = new PointF[MAXPOINT];

  int pointerTouchID[] = new int[MAXPOINT];
  /**
   * Touch ids whose moves may be reported; -1 marks a free slot, and onCreate fills every slot
   * with it.
   */
  int onMoveIds[] = new int[MAXPOINT];

  private long lastMoveTime = 0;

  /**
   * Stores the id in the first free slot; with all four slots taken the id is not stored, and its
   * moves are then never reported.
   */
  void addToOnMove(int touchID) {
    for (int i = 0; i < MAXPOINT; i++) {
      if (onMoveIds[i] == -1) {
        onMoveIds[i] = touchID;
        break;
      }
    }
  }

  boolean isOnMove(int touchID) {
    for (int i = 0; i < MAXPOINT; i++) {
      if (onMoveIds[i] == -1)
        continue;

      if (onMoveIds[i] == touchID)
        return true;
    }

    return false;
  }

  /**
   * Clears every slot holding the id, not just the first.
   */
  void removeFromOnMove(int touchID) {
    for (int i = 0; i < MAXPOINT; i++) {
      if (onMoveIds[i] == -1)
        continue;

      if (onMoveIds[i] == touchID)
        onMoveIds[i] = -1;
    }
  }

  public class GameView extends GreeGLSurfaceView {
    public GameView(Context context) {
      super(context);
      setRenderer(this);
      // Ask for focus to get the keys
      setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
      if (onFreeze)
        return true;

      final int action = event.getAction() & MotionEvent.ACTION_MASK;

      // Pointer index of a down or up event; for a single-pointer event this is 0.
      final int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

      final int id = event.getPointerId(index);

      final int cnt = event.getPointerCount();

      final PointF p = new PointF(event.getX(index), event.getY(index));

      // Drops the whole event before queuing if its pointer id would overflow the tables.
      if (id >= pointerPreviousPosition.length)
        return true;

      // Touch handling runs on the GL thread, on a copy, as Android recycles the event once this
      // returns
      final MotionEvent copy = MotionEvent.obtain(event);
      this.queueEvent(new Runnable() {
        public void run() {
          switch (action) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_POINTER_DOWN: {
            if (id < pointerTouchID.length) {
              touchIdCounter++;
              pointerTouchID[id] = touchIdCounter;

              pointerPreviousPosition[id] = p;

              addToOnMove(pointerTouchID[id]);
              touchDown(pointerTouchID[id], p.x, p.y);

              eventTime = copy.getEventTime();
            }
          }
            break;
          // Every pointer in the move event is checked, and a pointer is forwarded only if its
          // position differs from the one last stored.
          case MotionEvent.ACTION_MOVE: {
            for (int i = 0; i < cnt; i++) {
              final int idm = copy.getPointerId(i);
              if (idm >= pointerTouchID.length)
                continue;

              final PointF pm = new PointF(copy.getX(i), copy.getY(i));

              if (pointerPreviousPosition[idm] == null || !(pm.x == pointerPreviousPosition[idm].x && pm.y == pointerPreviousPosition[idm].y)) {
                // A pointer first seen in a move has no stored position, so it gets this one as
                // its baseline.
                if (pointerPreviousPosition[idm] == null)
                  pointerPreviousPosition[idm] = pm;

                // Moves are only reported once 70 ms have passed since the last touch down
                if ((copy.getEventTime() - eventTime > 70)) {
                  // Touches already ended by an up event are skipped.
                  if (!isOnMove(pointerTouchID[idm]))
                    continue;
                  touchMove(pointerTouchID[idm], pm.x, pm.y);
                }

                pointerPreviousPosition[idm] = pm;
              }
            }
          }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_POINTER_UP: {
            if (id < pointerTouchID.length) {
              removeFromOnMove(pointerTouchID[id]);
              touchUp(pointerTouchID[id], p.x, p.y);
              pointerPreviousPosition[id] = null;
            }
          }
            break;
          case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture ends the touch of each of its pointers.
            for (int i = 0; i < cnt; i++) {
              final int idc = copy.getPointerId(i);
              if (idc < pointerTouchID.length) {
                removeFromOnMove(pointerTouchID[idc]);
                touchUp(pointerTouchID[idc], copy.getX(i), copy.getY(i));
                pointerPreviousPosition[idc] = null;
              }
            }
            break;
          }
          // The copy is recycled only after the queued handling has read it.
          copy.recycle();
        }
      });

      return true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

      // On the first frame lasttick equals thistick, so the first elapse is 0.
      if (GameActivity.lasttick == 0)
        GameActivity.lasttick = System.currentTimeMillis();
      long thistick = System.currentTimeMillis();
      long elapse = thistick - lasttick;
      if (elapse > MAX_ELAPSE)
        elapse = MAX_ELAPSE;

      GameActivity.lasttick = thistick;

      // While frozen the frame is still drawn, but game time does not advance.
      if (GameActivity.this.onFreeze) {
        renderer(0);
      } else {
        renderer(elapse);
      }
      super.onDrawFrame(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
      super.onSurfaceChanged(gl, w, h);
      Log.d("GameActivity", "view size: " + w + "," + h);
      resize(w, h);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      super.onSurfaceCreated(gl, config);

      // Later surface creations within this activity instance call onLost instead of running init
      // again.
      if (loaded) {
        Log.d("GameActivity", "onSurfaceCreated onlost");
        onLost();
      } else {
        GameActivity.this.init();
        loaded = true;
      }
    }
  }

  static {
    // Runs when the class loads, before any native method can be called.
    System.loadLibrary("game");
  }

  public native void init();

  public native void touchDown(int id, float x, float y);

  public native void touchUp(int id, float x, float y);

  public native void touchMove(int id, float x, float y);

  public native void resize(int w, int h);

  public native void renderer(long elapse);

  public native void onLost();

  /**
   * Static, so it is shared across activity instances, and the first frame of a new instance is
   * limited by the MAX_ELAPSE cap.
   */
  static long lasttick = 0;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    SoundDevice.uninit();
  }

  @Override
  public void onBackPressed() {
    // Back ends the whole process, not only this activity.
    finish();
    System.exit(0);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    for (int i = 0; i < MAXPOINT; i++)
      onMoveIds[i] = -1;

    // If any of the three inits throws, the process exits with status 1.
    try {
      JniFile.init(this);
      SoundDevice.init(this);
      GreeUtils.init(this);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

    // The view is created before super.onCreate.
    view = new GameView(getApplication());

    super.onCreate(savedInstanceState);

    // Dialog messages freeze or unfreeze the game
    setDialogHandler(new Handler() {
      @Override
      public void handleMessage(Message m) {
        switch (m.what) {
        case 1:
        case 3:
        case 5: {
          onFreeze = true;
          SoundDevice.pauseAll();
        }
          break;

        case 2:
        case 4:
        case 6: {
          onFreeze = false;
          SoundDevice.resumeAll();
        }
          break;
        }
      }
    });
  }

  @Override
  protected void onPause() {
    Log.d("GameActivity", "onPause");
    super.onPause();
    // While frozen, sound was already paused by the freeze message, and the view is not paused
    // here.
    if (!onFreeze) {
      SoundDevice.pauseAll();
      view.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d("GameActivity", "onResume");
    // Mirrors onPause, so a frozen game stays silent until an unfreeze message arrives.
    if (!onFreeze) {
      SoundDevice.resumeAll();
      view.onResume();
    }
  }

  @Override
  protected View getClientView() {
    return view;
  }
}
