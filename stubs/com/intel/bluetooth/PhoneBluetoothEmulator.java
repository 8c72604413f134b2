// Stand-in mends for BlueCove's emulator stack (chosen with
// -Dbluecove.emulator.class=com.intel.bluetooth.PhoneBluetoothEmulator):
// - a server URL that names no transmitMTU reaches l2ServerOpen as -1, which leaves every accepted
//   channel with a transmit MTU of -1; this passes the L2CAP default instead.
// - l2Ready never throws, even once the other radio is gone; a phone's radio notices a lost link
//   by itself. Here, with nothing to read, the remote radio is looked up, which throws once it is gone.
package com.intel.bluetooth;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public class PhoneBluetoothEmulator extends BluetoothEmulator {
	public long l2ServerOpen(BluetoothConnectionNotifierParams params, int receiveMTU, int transmitMTU,
			ServiceRecordImpl serviceRecord) throws IOException {
		return super.l2ServerOpen(params, receiveMTU, transmitMTU < 0 ? L2CAPConnection.DEFAULT_MTU : transmitMTU,
				serviceRecord);
	}

	public boolean l2Ready(long handle) throws IOException {
		if (super.l2Ready(handle))
			return true;
		getRemoteDeviceFriendlyName(l2RemoteAddress(handle));
		return false;
	}
}
