// Stand-in for Nokia UI API's Sound: the bytes are handed to MMAPI (type 5 is WAV).
// On a phone this class comes from the phone; it stays out of the MIDlet jar.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
	private final byte[] data;
	private Player player;

	/** The game passes type 5, a WAV file. */
	public Sound(byte[] data, int type) {
		if (data == null) {
			throw new IllegalArgumentException("no sound data");
		}
		this.data = data;
	}

	/**
	 * Plays the sound from its start, once (the game passes 1); one player is kept and rewound,
	 * since closing a player waits on the audio device. A missing device leaves it silent.
	 */
	public void play(int loop) {
		try {
			if (player == null) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
				player.realize();
			} else {
				player.stop();
				player.setMediaTime(0);
			}
			player.start();
		} catch (Exception ex) {
			player = null;
		}
	}
}
