/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which the phone
 * itself provides and no package registry serves: a Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub accepts commands instead of throwing IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		this.setFullScreenMode(true);
	}
}
