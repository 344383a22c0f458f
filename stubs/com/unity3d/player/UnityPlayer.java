/* Stand-in for the Unity engine: a plain blue view; logs each call, keeps what it was sent. */
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static final List<String> messages = new ArrayList<String>();
	private final Bundle settings = new Bundle();
	private final View view;

	public UnityPlayer(ContextWrapper activity) {
		view = new View(activity);
		view.setBackgroundColor(0xFF204080);
	}

	private static boolean log(String call) {
		Log.i("Unity", call);
		return true;
	}

	/**
	 * Here the message is only recorded and logged, and nothing receives it, unlike Unity, which
	 * delivers it to the named GameObject's method.
	 */
	public static void UnitySendMessage(String object, String method, String argument) {
		messages.add(object + "." + method + "(" + argument + ")");
		log(messages.get(messages.size() - 1));
	}

	public Bundle getSettings() { return settings; }
	public View getView() { return view; }
	public void init(int glesMode, boolean trueColor8888) { log("init"); }
	public void pause() { log("pause"); }
	public void resume() { log("resume"); }
	public void configurationChanged(Configuration config) { log("configurationChanged"); }
	public boolean onKeyDown(int keyCode, KeyEvent event) { return log("keyDown " + keyCode); }
	public boolean onKeyUp(int keyCode, KeyEvent event) { return log("keyUp " + keyCode); }
}
