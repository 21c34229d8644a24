// Stand-in for the MOGA controller SDK's ControllerListener (not served by any registry here).
package com.bda.controller;

public interface b_2 {
	/** onKeyEvent */
	void a(KeyEvent event);

	/** onMotionEvent */
	void a(MotionEvent event);

	/** onStateEvent */
	void a(StateEvent event);
}
