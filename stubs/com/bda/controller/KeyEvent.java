// Stand-in for the MOGA controller SDK's KeyEvent (not served by any registry here); no controller
// ever connects, so none is ever made.
package com.bda.controller;

public class KeyEvent {
	/** getControllerId */
	public int a() {
		return 0;
	}

	/** getAction: 0 down, 1 up */
	public int b() {
		return 0;
	}

	/** getKeyCode */
	public int c() {
		return 0;
	}
}
