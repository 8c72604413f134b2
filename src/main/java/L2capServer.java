import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

public final class L2capServer implements Runnable {
	private final ConnectScreen owner;
	private final String url;

	private L2CAPConnectionNotifier notifier = null;
	private volatile boolean stopped;

	public L2capServer(final String url, final ConnectScreen owner) {
		this.url = url;
		this.owner = owner;
		// The fields are assigned before the thread starts, so run sees them.
		final Thread thread = new Thread(this);
		thread.start();
	}

	public final void stop() {
		if (!stopped) {
			synchronized (this) {
				stopped = true;
			}
			try {
				// Closing the notifier makes a blocked acceptAndOpen throw, so the loop can see
				// stopped; a notifier that was never opened throws here and is ignored.
				notifier.close();
			} catch (Exception ignored) {
			}
		}
	}

	public final void run() {
		try {
			notifier = (L2CAPConnectionNotifier) Connector.open(url);
		} catch (IOException ex) {
			owner.onClosed(null, GameCanvas.strings[50]);
			// Setting stopped skips the accept loop after an open failure.
			stopped = true;
		} catch (SecurityException ex) {
			GameBase.bluetoothDenied = true;
			owner.onClosed(null, GameCanvas.strings[51]);
			stopped = true;
		}

		while (!stopped) {
			try {
				final L2CAPConnection connection = notifier.acceptAndOpen();
				// A connection accepted after stop is closed, not passed to the owner.
				if (!stopped) {
					final ChannelThread channelThread = new ChannelThread(connection, owner);
					owner.onConnected(channelThread);
				} else {
					connection.close();
				}
			} catch (final IOException ex) {
				// An accept error while running is reported and ends the loop.
				if (!stopped) {
					owner.onClosed(null, GameCanvas.strings[50]);
					stopped = true;
				}
			}
		}
		try {
			// stop() may have come while the notifier was being opened, too early to close it.
			notifier.close();
		} catch (Exception ignored) {
		}
	}
}
