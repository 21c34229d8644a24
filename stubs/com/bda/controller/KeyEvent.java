// Stand-in for the MOGA controller SDK's KeyEvent (not served by any registry here).
package com.bda.controller;

public class KeyEvent {
	private final int controllerId;
	private final int action;
	private final int keyCode;

	public KeyEvent(int controllerId, int keyCode, int action) {
		this.controllerId = controllerId;
		this.keyCode = keyCode;
		this.action = action;
	}

	/** getControllerId */
	public int a() {
		return controllerId;
	}

	/** getAction: 0 down, 1 up */
	public int b() {
		return action;
	}

	/** getKeyCode */
	public int c() {
		return keyCode;
	}
}
