/*
 * Keeps the activity given to init, which must run before the other methods, and posts score
 * uploads and dialog requests so the dialogs are shown on that activity's view thread rather than
 * the caller's.
 */
package com.fendetra.jni;

import com.android.base.GameActivity;

import jp.gree.android.sdk.Gree;

public class GreeUtils {
	static GameActivity act = null;
	public static void init(GameActivity a){
		act = a;
		initJni();
	}
	public static void postScore(int score){
		Gree.getInstance().postScoreAsync(score, null);
		act.view.post(new Runnable(){
			public void run() {
				act.showMoodDialog("ranking",true);
			}
		});
	}
	public static void showMoodDialog(final String s,final boolean b){
		act.view.post(new Runnable(){
			public void run() {
				// A null title is shown as an empty string.
				if(s==null)
					act.showMoodDialog("",b);
				else
				act.showMoodDialog(s,b);
			}
		});
	}
	
	protected native static void initJni();
}
