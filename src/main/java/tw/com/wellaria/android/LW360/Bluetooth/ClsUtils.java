package tw.com.wellaria.android.LW360.Bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bonding calls made through reflection, since removeBond is hidden from the SDK.
 */
public class ClsUtils {

	public static Boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
	}

	public static Boolean removeBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("removeBond").invoke(btDevice);
	}
}
