// Stand-in mend for BlueCove's emulator stack (chosen with
// -Dbluecove.emulator.class=com.intel.bluetooth.PhoneBluetoothEmulator): a server URL that names
// no transmitMTU reaches l2ServerOpen as -1, which leaves every accepted channel with a
// transmit MTU of -1; this passes the L2CAP default instead.
package com.intel.bluetooth;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public class PhoneBluetoothEmulator extends BluetoothEmulator {
	public long l2ServerOpen(BluetoothConnectionNotifierParams params, int receiveMTU, int transmitMTU,
			ServiceRecordImpl serviceRecord) throws IOException {
		return super.l2ServerOpen(params, receiveMTU, transmitMTU < 0 ? L2CAPConnection.DEFAULT_MTU : transmitMTU,
				serviceRecord);
	}
}
