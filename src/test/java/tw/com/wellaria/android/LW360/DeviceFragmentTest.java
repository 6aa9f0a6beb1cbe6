/*
 * Drives the device screen against simulated watches: scanning and its time limit, choosing and
 * binding a watch, a bond completed by broadcast, unbinding, and a bond lost on the system side.
 * Scanning is read from the LE scan callbacks registered on the shadow adapter. Bond changes are
 * sent as system bond broadcasts through the app.
 */
package tw.com.wellaria.android.LW360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import standin.WatchStandIn;

public class DeviceFragmentTest extends AppTest {

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listDevice);
	}

	private boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	private void tapDevice(int position) {
		list().performItemClick(null, position, position);
		idle(0);
	}

	/**
	 * Builds the intent the system sends on a bond change, with device, new state and previous
	 * state, and delivers it to the app's receivers.
	 */
	private void bondBroadcast(BluetoothDevice device, int state, int previous) {
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
		idle(0);
	}

	@Test
	public void scanListsNamedDevicesForTenSecondsAndRefreshScansAgain() throws Exception {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		WatchStandIn unnamed = new WatchStandIn(null, "00:11:22:33:44:66", 50, MCU_NEW, BLE_NEW);
		launch();
		open(R.id.lyDevice);
		ImageView refresh = (ImageView) activity.findViewById(R.id.toolbarRefresh);
		assertTrue(scanning());
		// While scanning, the refresh icon is dimmed to alpha 80; it returns to 255 when the scan
		// stops.
		assertEquals(80, refresh.getImageAlpha());

		watch.advertise();
		watch.advertise();
		unnamed.advertise();
		idle(0);
		// Two sightings of the watch and one of a nameless device leave a single row.
		assertEquals(1, list().getAdapter().getCount());
		assertSame(watch.device, list().getAdapter().getItem(0));

		// Ten seconds of simulated time end the scan.
		idle(10000);
		assertFalse(scanning());
		assertEquals(255, refresh.getImageAlpha());

		refresh.performClick();
		// A scan result from another thread reaches the list only after the main looper runs, so
		// the count stays 0 until idle(0).
		Thread binder = new Thread(watch::advertise);
		binder.start();
		binder.join();
		assertEquals(0, list().getAdapter().getCount());
		idle(0);
		assertEquals(1, list().getAdapter().getCount());

		// A second refresh while scanning empties the list and keeps scanning.
		refresh.performClick();
		assertTrue(scanning());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void tappingADeviceBindsStoresAndConnectsIt() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		launch();
		open(R.id.lyDevice);
		watch.advertise();
		idle(0);
		tapDevice(0);
		// Tapping a device stops the scan and asks for confirmation; No leaves the address at its
		// unset value.
		assertFalse(scanning());
		assertEquals("Connect to LW360?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("ADDRESS", app.mDeviceAddress);

		tapDevice(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		assertTrue(app.isConnect);
		assertEquals(ADDRESS, PreferenceUtils.getString(app, R.string.key_address, null));
		assertEquals("LW360", text(R.id.toolbarTitle));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textUnbind).getVisibility());
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void aPairingBondConnectsOnceBondedAndCancelDisconnects() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		// createBond will report success, so the app waits for a bond broadcast instead of
		// connecting, and there is no GATT link yet.
		shadowOf(watch.device).setCreatedBond(true);
		launch();
		open(R.id.lyDevice);
		watch.advertise();
		idle(0);
		tapDevice(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ADDRESS", app.mDeviceAddress);
		assertNull(watch.gatt());

		WatchStandIn other = new WatchStandIn("Other", "00:11:22:33:44:77", 50, MCU_NEW, BLE_NEW);
		// A bond broadcast for a different device changes nothing.
		bondBroadcast(other.device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals("ADDRESS", app.mDeviceAddress);
		assertTrue(dialog().isShowing());
		assertNull(other.gatt());

		// Out of range, the bonded watch's address is stored but the connecting dialog stays; its
		// neutral button cancels and leaves the app unconnected.
		watch.inRange = false;
		bondBroadcast(watch.device, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
		assertEquals(ADDRESS, app.mDeviceAddress);
		assertTrue(dialog().isShowing());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog().isShowing());
		assertFalse(app.isConnect);
	}

	@Test
	public void unbindRemovesTheBondAndForgetsTheDevice() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		shadowOf(watch.device).setCreatedBond(true);
		shadowOf(watch.device).setBondState(BluetoothDevice.BOND_BONDED);
		stored();
		launch();
		open(R.id.lyDevice);
		activity.findViewById(R.id.textUnbind).performClick();
		// No keeps the binding; Yes removes the bond and resets the stored address and name to
		// their unset values.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ADDRESS, app.mDeviceAddress);

		activity.findViewById(R.id.textUnbind).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(BluetoothDevice.BOND_NONE, watch.device.getBondState());
		assertEquals("ADDRESS", app.mDeviceAddress);
		assertEquals("DEVICE", PreferenceUtils.getString(app, R.string.key_name, null));
		assertFalse(app.isBind);
	}

	@Test
	public void aLostBondForgetsTheDeviceAndDropsTheLink() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		stored();
		launch();
		open(R.id.lyDevice);
		assertTrue(app.isConnect);
		shadowOf(watch.device).setBondState(BluetoothDevice.BOND_NONE);
		// A system report of the bond going from bonded to none forgets the watch, drops the link
		// and shows the device list again.
		bondBroadcast(watch.device, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
		assertEquals("ADDRESS", app.mDeviceAddress);
		assertFalse(app.isConnect);
		assertEquals(View.VISIBLE, list().getVisibility());
	}
}
