/*
 * Tracks a Bluetooth connection flag from broadcasts: onReceive sets connected to true for ACL
 * connect, bond-state change and name change, and to false only for ACL disconnect; paired is not
 * changed here.
 */
package com.bradevo.headphonecontroller;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothReceiver extends BroadcastReceiver {

	protected boolean paired = false;
	protected boolean connected = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// Calling equalsIgnoreCase on the constant means a null action matches no branch and
		// leaves connected as it was.
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
			connected = true;

		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
				.equalsIgnoreCase(action)) {
			connected = false;
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
				.equalsIgnoreCase(action)) {
			connected = true;
		} else if (BluetoothDevice.ACTION_NAME_CHANGED
				.equalsIgnoreCase(action)) {
			connected = true;
		} else if (BluetoothDevice.EXTRA_BOND_STATE.equalsIgnoreCase(action)) {
			connected = true;
		}
	}
}
