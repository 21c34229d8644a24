// Stand-in for the MOGA controller SDK's KeyEvent (not served by any registry here); no controller
// ever connects, so none is ever made.
package com.bda.controller;

public class KeyEvent {
	public int getControllerId() {
		return 0;
	}

	/** 0 down, 1 up */
	public int getAction() {
		return 0;
	}

	public int getKeyCode() {
		return 0;
	}
}
