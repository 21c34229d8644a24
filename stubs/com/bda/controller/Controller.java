// Stand-in for the MOGA controller SDK's Controller (not served by any registry here): no controller is ever connected.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	public static Controller getInstance(Context context) {
		return new Controller();
	}

	/** There is no controller service to bind to. */
	public boolean init() {
		return false;
	}

	/** No controller, so no event ever reaches the listener. */
	public void setListener(ControllerListener listener, Handler handler) {
	}

	public void exit() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/** Every state of an absent controller reads 0 (disconnected; product version MOGA). */
	public int getState(int state) {
		return 0;
	}
}
