/*
 * Finds nearby phones advertising one service UUID and hands the matching service records to
 * ClientMatch. startDiscovery clears old results and runs a device inquiry, during which
 * deviceDiscovered queues phones. The background run loop wakes at least every 500 ms and, once
 * the inquiry is over, starts service searches for queued devices, at most 8 at a time.
 * servicesDiscovered collects the records. When the inquiry, all searches and the device queue are
 * finished, serviceSearchCompleted either reports that nothing was found or passes the records to
 * listener.discover.
 */
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

final class DeviceScanner implements DiscoveryListener, Runnable {
	private final ClientMatch listener;
	private DiscoveryAgent agent;
	private final UUID serviceUuid;
	private final int inquiryMode;
	private volatile boolean inquiring = false;
	private volatile int pendingSearches = 0;
	private volatile Thread thread;
	private Vector discoveredDevices = new Vector();
	private Vector searchIds = new Vector();
	private Vector services = new Vector();

	DeviceScanner(final ClientMatch listener, final String uuidString, final int inquiryMode) {
		this.listener = listener;
		// false makes the string parse as a full 128-bit UUID, not a short one.
		this.serviceUuid = new UUID(uuidString, false);
		this.inquiryMode = inquiryMode;
		try {
			this.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// The run thread starts during construction; if the local device cannot be obtained,
			// agent stays null and no thread starts.
			this.start();
		} catch (BluetoothStateException ex) {
			ex.printStackTrace();
		}
	}

	public final synchronized void start() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final synchronized void stop() {
		// Clearing thread makes run() leave at its next check, within about 500 ms; no interrupt
		// is sent.
		this.thread = null;
	}

	public final void cancel() {
		if (this.inquiring || this.pendingSearches > 0) {
			this.cancelAll();
		}
	}

	public final void startDiscovery() {
		if (!this.inquiring && this.pendingSearches == 0) {
			this.discoveredDevices.removeAllElements();
			this.services.removeAllElements();
			try {
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
				this.agent.startInquiry(this.inquiryMode, this);
				// inquiring is set only after startInquiry returns, so a failed start leaves the
				// scanner idle.
				this.inquiring = true;
			} catch (BluetoothStateException ex) {
				this.listener.showMessage(GameCanvas.strings[50]);
			}
		}
	}

	final boolean cancelAll() {
		boolean cancelled = true;
		if (this.inquiring) {
			// If the cancel is refused, inquiring stays true and cancelAll returns false.
			if (this.agent.cancelInquiry(this)) {
				this.inquiring = false;
			} else {
				cancelled = false;
			}
		}
		for (int i = 0; i < this.searchIds.size(); ++i) {
			final Integer searchId = (Integer) this.searchIds.elementAt(i);
			if (this.agent.cancelServiceSearch(searchId.intValue())) {
				this.searchIds.removeElement(searchId);
				// Removing shifts later IDs down by one, so i steps back to visit the element that
				// now sits at i.
				--i;
			} else
				cancelled = false;
		}
		return cancelled;
	}

	// Only phones (major device class 0x200) are kept.
	public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
		final boolean isPhone = deviceClass.getMajorDeviceClass() == 512;
		if (!isPhone)
			return;
		this.discoveredDevices.addElement(remoteDevice);
	}

	public final void inquiryCompleted(final int discType) {
		this.inquiring = false;
		if (this.discoveredDevices.size() == 0) {
			this.listener.showMessage(GameCanvas.strings[54]);
		}
	}

	public final void servicesDiscovered(final int transId, final ServiceRecord[] records) {
		// Only a batch of exactly one record is kept, and a record already held is not added
		// again. Any other count shows an error.
		if (records.length == 1) {
			if (!this.services.contains(records[0]))
				this.services.addElement(records[0]);
		} else {
			this.listener.showMessage(GameCanvas.strings[50]);
		}
	}

	public final void serviceSearchCompleted(final int transId, final int respCode) {
		// Locked because searchNextDevice increments this counter while holding the same monitor.
		synchronized (this) {
			--this.pendingSearches;
		}
		for (int i = 0; i < this.searchIds.size(); ++i) {
			final Integer searchId = (Integer) this.searchIds.elementAt(i);
			if (searchId.intValue() == transId) {
				this.searchIds.removeElement(searchId);
				break;
			}
		}
		// Reports only when nothing is in flight or queued. For example, when the inquiry is done
		// and the last search completes with the queue empty, the results are handed over.
		if (!this.inquiring && this.searchIds.size() == 0 && this.discoveredDevices.size() == 0) {
			if (this.services.size() == 0)
				this.listener.showMessage(GameCanvas.strings[54]);
			else
				this.listener.discover(this.services);
		}
	}

	public final void run() {
		final Thread currentThread = Thread.currentThread();
		while (this.thread == currentThread) {
			synchronized (this) {
				if (this.thread != currentThread) {
					break;
				}
				if (!this.inquiring)
					this.searchNextDevice();
				try {
					this.wait(500L);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	public final void searchNextDevice() {
		// The size and limit check runs before the lock is taken; run() already holds it when
		// calling.
		if (this.discoveredDevices.size() <= 0 || this.pendingSearches >= 8)
			return;
		synchronized (this) {
			final RemoteDevice remoteDevice = (RemoteDevice) this.discoveredDevices.elementAt(0);
			final UUID[] uuids = new UUID[1];
			uuids[0] = this.serviceUuid;
			try {
				++this.pendingSearches;
				// A null attribute set asks only for the default service attributes.
				final Integer searchId = new Integer(this.agent.searchServices(null, uuids, remoteDevice, this));
				this.searchIds.addElement(searchId);
				// The device leaves the queue only after its search has started; on failure it
				// stays at the head and is tried again on a later pass.
				this.discoveredDevices.removeElementAt(0);
			} catch (BluetoothStateException ex) {
				--this.pendingSearches;
				this.listener.showMessage(GameCanvas.strings[50]);
			}
		}
	}
}
