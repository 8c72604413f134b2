// Stand-in for Nokia UI API's FullCanvas (not served by any registry): a MIDP 2.0 Canvas
// in full-screen mode. On a phone this class comes from the phone; it stays out of the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
