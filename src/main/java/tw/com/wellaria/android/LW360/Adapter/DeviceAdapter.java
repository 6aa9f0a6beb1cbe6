/*
 * Backs a list of Bluetooth devices found while scanning: addDevice keeps one entry per device,
 * getView shows each entry's name and address, and clear empties the list for a new scan. Neither
 * addDevice nor clear refreshes the list view, so the caller has to call notifyDataSetChanged
 * after them.
 */
package tw.com.wellaria.android.LW360.Adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.wellaria.android.LW360.R;

/**
 * The devices a scan has found, each listed once, with name and address.
 */
public class DeviceAdapter extends BaseAdapter {

	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private final LayoutInflater mInflater;

	public DeviceAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public void addDevice(BluetoothDevice device) {
		// contains relies on BluetoothDevice.equals, which compares addresses, so a device seen
		// twice keeps its first entry.
		if (!mDevices.contains(device))
			mDevices.add(device);
	}

	public BluetoothDevice getDevice(int position) {
		return mDevices.get(position);
	}

	public void clear() {
		mDevices.clear();
	}

	@Override
	public int getCount() {
		return mDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is; only its two texts are replaced.
		if (view == null)
			view = mInflater.inflate(R.layout.item_device, parent, false);
		BluetoothDevice device = mDevices.get(position);
		((TextView) view.findViewById(R.id.textDeviceName)).setText(device.getName());
		((TextView) view.findViewById(R.id.textDeviceAddress)).setText(device.getAddress());
		return view;
	}
}
