// Stand-in for Nokia UI API's DirectUtils: the DirectGraphics it hands out draws the flips
// and rotations through MIDP 2.0 Graphics.drawRegion. Stays out of the MIDlet jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform;
				switch (manipulation) {
				case 8192:
					transform = Sprite.TRANS_MIRROR;
					break;
				case 16384:
					transform = Sprite.TRANS_MIRROR_ROT180;
					break;
				case 180:
					transform = Sprite.TRANS_ROT180;
					break;
				case 90:
					// SpriteSheet places a 90 part where a clockwise turn puts it.
					transform = Sprite.TRANS_ROT90;
					break;
				default:
					transform = Sprite.TRANS_NONE;
					break;
				}
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
