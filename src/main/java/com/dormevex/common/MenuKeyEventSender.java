/*
 * Injects a Menu key press and release on a background thread, because Instrumentation's
 * synchronous key sending cannot run on the main thread; any failure is ignored.
 */
package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

public class MenuKeyEventSender extends AsyncTask<Object, Object, Object>
{
	private void sendMenuKey() {
		try {
			new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		sendMenuKey();
		return null;
	}
}
