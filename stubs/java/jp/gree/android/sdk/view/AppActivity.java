/*
 * Stand-in for the GREE SDK's AppActivity, which no registry serves: not the SDK. It shows the
 * subclass's client view, and a GREE page is a plain dialog naming the page. The dialog handler gets
 * 1 when the dialog opens and 2 when it is closed.
 */
package jp.gree.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public abstract class AppActivity extends Activity {
  private Handler dialogHandler = null;

  protected abstract View getClientView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getClientView());
  }

  public void setDialogHandler(Handler handler) {
    dialogHandler = handler;
  }

  public void showMoodDialog(String page, boolean b) {
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("GREE").setMessage(page).create();
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      public void onShow(DialogInterface d) {
        dialogHandler.sendEmptyMessage(1);
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface d) {
        dialogHandler.sendEmptyMessage(2);
      }
    });
    dialog.show();
  }
}
