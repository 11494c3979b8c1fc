/*
 * Stand-in for com.nokia.mid.ui.FullCanvas from Nokia's UI API, which no package registry serves.
 * It is a MIDP 2.0 Canvas in full-screen mode, so MicroEmulator hands the soft keys straight to
 * keyPressed as -6 (left) and -7 (right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * As on the Nokia phones the game was written for, 2, 4, 6 and 8 also give UP, LEFT, RIGHT
	 * and DOWN; MicroEmulator's own mapping gives them no game action.
	 */
	public int getGameAction(int keyCode) {
		switch (keyCode) {
		case KEY_NUM2:
			return UP;
		case KEY_NUM4:
			return LEFT;
		case KEY_NUM6:
			return RIGHT;
		case KEY_NUM8:
			return DOWN;
		default:
			return super.getGameAction(keyCode);
		}
	}
}
