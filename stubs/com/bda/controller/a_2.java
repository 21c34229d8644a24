// Stand-in for the MOGA controller SDK's Controller (not served by any registry here): no controller is ever connected.
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class a_2 {
	/** getInstance */
	public static a_2 a(Context context) {
		return new a_2();
	}

	/** init: there is no controller service to bind to. */
	public boolean b() {
		return false;
	}

	/** setListener: no controller, so no event ever reaches the listener. */
	public void a(b_2 listener, Handler handler) {
	}

	/** exit */
	public void a() {
	}

	/** onPause */
	public void c() {
	}

	/** onResume */
	public void d() {
	}

	/** getState: every state of an absent controller reads 0 (disconnected; product version MOGA). */
	public int a(int state) {
		return 0;
	}
}
