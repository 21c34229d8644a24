// Stand-in for the MOGA controller SDK's ControllerListener (not served by any registry here).
package com.bda.controller;

public interface ControllerListener {
	void onKeyEvent(KeyEvent event);

	void onMotionEvent(MotionEvent event);

	void onStateEvent(StateEvent event);
}
