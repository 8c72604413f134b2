/*
 * Wraps one L2CAP Bluetooth connection in a reader thread and a sender thread, and reports events
 * to a GameBase owner. A client instance opens its connection from a service record at
 * construction, while a server instance wraps a connection that was already accepted. start()
 * launches run(), which reads the transmit MTU, spawns the sender that drains the outbound table,
 * registers with the owner, then polls ready() and passes each received message to the owner. Both
 * loops and close() share the volatile closed flag: once it is set, both loops exit and the
 * connection is released.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

public final class ChannelThread implements Runnable {
	private final GameBase owner;
	/**
	 * Pending messages keyed by the caller's Integer. Putting a key that is still queued replaces
	 * its earlier payload, and entries go out in Hashtable enumeration order, not insertion order.
	 */
	private final Hashtable outbound = new Hashtable();
	private L2CAPConnection channel;
	private ServiceRecord serviceRecord;
	/**
	 * Stays zero until run() reads the transmit MTU, so an enqueue before then rejects any
	 * non-empty payload.
	 */
	private int mtu;
	private volatile boolean closed;
	public String peerName;
	public int[] matchRecord = new int[2];
	public int timeLimit;
	/**
	 * Counts consecutive send failures; each successful send resets it to zero.
	 */
	public int failures = 0;

	// クライアント側: サービスレコードから接続を開く。
	public ChannelThread(final ClientMatch owner, final ServiceRecord serviceRecord, final int security) {
		this.owner = owner;
		this.serviceRecord = serviceRecord;
		this.closed = false;
		try {
			// Uses the record's URL for the requested security level, with false meaning the
			// master role is not required.
			this.channel = (L2CAPConnection) Connector.open(serviceRecord.getConnectionURL(security, false));
		} catch (IOException ex) {
			ex.printStackTrace();
			this.closed = true;
			owner.showError(this, GameCanvas.strings[50]);
		} catch (SecurityException ex) {
			GameBase.bluetoothDenied = true;
			this.closed = true;
			owner.showError(this, GameCanvas.strings[51]);
		}
		this.mtu = 0;
	}

	// 受け入れ済みの接続を包む。
	public ChannelThread(final L2CAPConnection channel, final ConnectScreen owner) {
		this.channel = channel;
		this.owner = owner;
		this.closed = false;
	}

	public final ServiceRecord getServiceRecord() {
		return this.serviceRecord;
	}

	public final synchronized void start() {
		// A client channel that could not be opened is closed, and its owner already told.
		if (!this.closed)
			new Thread(this).start();
	}

	public final synchronized void close() {
		if (!this.closed) {
			this.closed = true;
			synchronized (this.outbound) {
				// Wakes the sender if it is waiting on an empty queue, so it sees closed and
				// leaves its loop.
				this.outbound.notify();
			}
			if (this.channel != null) {
				try {
					this.channel.close();
					this.channel = null;
					this.mtu = 0;
				} catch (IOException ex) {
				}
			}
		}
	}

	public final void enqueue(final Integer key, final byte[] data) {
		// Oversized payloads are not split; the peer is reported lost instead.
		if (data.length > this.mtu) {
			this.owner.onPeerLost(this);
			return;
		}
		synchronized (this.outbound) {
			this.outbound.put(key, data);
			this.outbound.notify();
		}
	}

	public final void run() {
		try {
			this.mtu = this.channel.getTransmitMTU();
			new Thread(new Runnable() {
				@Override
				public final void run() {
					// Each pass sends one entry and removes it only after send succeeds, so a
					// failed entry is retried on the next pass. The fourth consecutive failure
					// (failures goes 1, 2, 3, 4 and 4 > 3) closes the channel.
					while (!closed) {
						Enumeration keys = outbound.keys();
						if (keys.hasMoreElements()) {
							final Integer key = (Integer) keys.nextElement();
							final byte[] data = (byte[]) outbound.get(key);
							try {
								channel.send(data);
								outbound.remove(key);
								failures = 0;
							} catch (Exception ex) {
								if (++failures > 3) {
									close();
									owner.removePeerWithMessage(ChannelThread.this,
											"exception outbound,send" + 0 + "bytes." + ex.toString());
								}
							}
						}

						// 送信待ちが空なら次の enqueue まで待つ。
						synchronized (outbound) {
							// The empty check and wait run under the same lock that enqueue holds
							// to put and notify, so a put between check and wait cannot be missed.
							if (outbound.isEmpty()) {
								try {
									outbound.wait();
								} catch (InterruptedException ex) {
								}
							}
						}
					}
				}
			}).start();
			this.owner.addPeer(this);
		} catch (IOException ex) {
			this.close();
			this.owner.showError(this, GameCanvas.strings[50]);
			return;
		} catch (SecurityException ex) {
			this.close();
			this.owner.showError(this, GameCanvas.strings[51]);
			GameBase.bluetoothDenied = true;
			return;
		}
		// When nothing is ready, the loop waits up to 250 ms on this before polling again.
		while (!this.closed) {
			boolean ready = false;
			try {
				ready = this.channel.ready();
			} catch (Exception ex) {
				this.close();
				this.owner.onPeerLost(this);
			}
			int length = 0;
			try {
				if (ready) {
					final int receiveMtu = this.channel.getReceiveMTU();
					if (receiveMtu > 0) {
						final byte[] buffer = new byte[receiveMtu];
						length = this.channel.receive(buffer);
						// Copies only the received bytes, so the owner gets an array exactly the
						// message's size.
						final byte[] received = new byte[length];
						System.arraycopy(buffer, 0, received, 0, length);
						this.owner.onMessage(this, received);
					}
				} else {
					try {
						synchronized (this) {
							this.wait(250L);
						}
					} catch (InterruptedException ex) {
					}
				}
			} catch (Exception ex) {
				this.close();
				// length is still 0 if the failure came before any bytes were read, which selects
				// onPeerLost; otherwise the byte count goes into the removal message.
				if (length == 0) {
					this.owner.onPeerLost(this);
				} else {
					this.owner.removePeerWithMessage(this, "exception outbound,received" + length + "bytes." + ex.toString());
				}
			}
		}
	}
}
