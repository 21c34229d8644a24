/*
 * Passes MOGA controller key events to a Callback. On Android 2.3 or later, connect obtains and
 * initializes the controller and registers this class as its listener. resume and pause forward
 * lifecycle calls, and disconnect releases the controller. Each key event is packed into a
 * MogaEvent and posted through a Handler, so the callback runs on the thread that first called
 * connect.
 */
package com.dormevex.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;

public class MogaHelper implements ControllerListener {
	public interface Callback {
		public void onKeyDown2(int controllerId, String deviceName, int keyCode);

		public void onKeyUp(int controllerId, String deviceName, int keyCode);
	}

	private class MogaEvent {
		int controllerId;
		int version;
		int keyCode;
	}

	public Callback callback = null;
	private Controller controller = null;
	private Handler handler = null;
	
	public void resume() {
		if (controller != null)
			controller.onResume();
	}

	public void disconnect() {
		if (controller != null) {
			controller.exit();
			controller = null;
		}
	}

	public void connect(Context context, Callback callback) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			return;
		controller = Controller.getInstance(context);
		if (controller != null) {
			// The handler is created once and reused across reconnects.
			if (handler == null) {
				handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						MogaHelper.this.dispatchMessage(msg);
					}
				};
			}
			try {
				controller.init();
				controller.setListener(this, null);
				// The callback is set only after init and setListener succeed. If they fail, the
				// controller is released and onKeyEvent drops all events.
				this.callback = callback;
			} catch (Exception e) {
				controller.exit();
				controller = null;
			}
		}
	}

	public void pause() {
		if (controller != null)
			controller.onPause();
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		if (callback == null || controller == null)
			return;

		MogaEvent moga = new MogaEvent();
		moga.controllerId = event.getControllerId();
		// version holds controller.getState(4); dispatchMessage names the device "MOGAPRO" only
		// when it is 1, and "MOGA" otherwise.
		moga.version = controller.getState(4);
		moga.keyCode = event.getKeyCode();
		// event.getAction() becomes msg.what. dispatchMessage treats 0 as key down and 1 as key up, and
		// drops any other value.
		handler.sendMessage(handler.obtainMessage(event.getAction(), moga));
	}

	@Override
	public void onMotionEvent(MotionEvent event) {

	}

	@Override
	public void onStateEvent(StateEvent event) {

	}

	private void dispatchMessage(Message msg) {
		MogaEvent moga = (MogaEvent) msg.obj;
		String deviceName = (moga.version != 1) ? "MOGA" : "MOGAPRO";
		switch (msg.what) {
		case 0:
			callback.onKeyDown2(moga.controllerId, deviceName, moga.keyCode);
			break;
		case 1:
			callback.onKeyUp(moga.controllerId, deviceName, moga.keyCode);
			break;
		}
	}
}
