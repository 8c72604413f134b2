// Stand-in for Nokia UI API's DirectGraphics, with the one member the game calls.
// On a phone this interface comes from the phone; it stays out of the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** manipulation: 8192 flip horizontal, 16384 flip vertical, 90 or 180 rotate. */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
