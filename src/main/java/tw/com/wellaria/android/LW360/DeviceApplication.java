/*
 * Keeps app-wide Bluetooth LE state that MenuActivity reaches through getApplication(): the
 * manager, the bound device's name and address, and link flags. initDevice and setDevice save name
 * and address through PreferenceUtils and set isBind.
 */
package tw.com.wellaria.android.LW360;

import android.app.Application;
import android.content.Context;

import tw.com.wellaria.android.LW360.Bluetooth.BluetoothLeManager;

public class DeviceApplication extends Application {
	public BluetoothLeManager mBLEManager;
	public String mDeviceName;
	public String mDeviceAddress;
	public boolean isConnect=false;
	public boolean AskBattery = true;
	public boolean isBind = false;

	/**
	 * The placeholder defaults mean no bound device, so the next MenuActivity start skips
	 * auto-connect and the poll stops retrying.
	 */
	public void initDevice(Context context) {
		mDeviceName = PreferenceUtils.DEVICE_NAME_DEFAULT;
		mDeviceAddress = PreferenceUtils.DEVICE_ADDRESS_DEFAULT;
		PreferenceUtils.setString(context, mDeviceName, R.string.key_name);
		PreferenceUtils.setString(context,mDeviceAddress,R.string.key_address);
		isBind = false;
	}

	public void setDevice(Context context, String name, String address) {
		mDeviceName = name;
		mDeviceAddress = address;
		PreferenceUtils.setString(context, mDeviceName, R.string.key_name);
		PreferenceUtils.setString(context,mDeviceAddress,R.string.key_address);
		isBind = true;
	}

}
