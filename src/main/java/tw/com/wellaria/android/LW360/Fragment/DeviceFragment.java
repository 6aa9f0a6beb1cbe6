/*
 * Lets the user pick a Bluetooth LE device from a timed scan, pair with it, connect to it through
 * the application's BLE manager, and later unpair it. onActivityCreated registers two receivers,
 * sets up the list and unbind text, then calls updateUI. updateUI shows the scan list while the
 * application holds the default address and shows the unbind text otherwise. Tapping a result runs
 * onBind, then bondDevice, then connecting, and each of these replaces the dialog held in
 * connectDialog. The receivers dismiss that dialog and call updateUI on each broadcast, and
 * onDestroy must undo both registrations.
 */
package tw.com.wellaria.android.LW360.Fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.wellaria.android.LW360.Adapter.DeviceAdapter;
import tw.com.wellaria.android.LW360.Bluetooth.ClsUtils;
import tw.com.wellaria.android.LW360.DeviceApplication;
import tw.com.wellaria.android.LW360.MenuActivity;
import tw.com.wellaria.android.LW360.PreferenceUtils;
import tw.com.wellaria.android.LW360.R;

public class DeviceFragment extends Fragment {

	private final String TAG = DeviceFragment.class.getSimpleName();

	private DeviceAdapter adapter;
	private ListView list;
	private TextView textUnbind;
	/**
	 * Holds the dialog shown most recently by onBind, onUnbind, bondDevice or connecting. The
	 * receivers and the connecting Cancel button dismiss whatever it holds at that moment.
	 */
	private AlertDialog connectDialog;

	/**
	 * The device being bound, connected or unbound. It is set from a tapped scan result, or from
	 * the stored address when the application reports a connection. It stays null until one of
	 * these happens, and the bond receiver checks for that.
	 */
	private BluetoothDevice mDevice;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created on the UI thread in onActivityCreated, so posted list updates and the scan timeout
	 * run on that thread. All of its pending work is dropped in onDestroy.
	 */
	Handler mHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_device, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Register BLE State Change
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mBLEStatusChangeReceiver, BLEStatusChangeIntentFilter());

		// Register BondState Change
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Bond changes are system broadcasts, so this receiver is registered on the activity
		// rather than through LocalBroadcastManager. onDestroy unregisters each receiver from the
		// same place it was registered.
		getActivity().registerReceiver(mBondChangeReceiver, intentFilter);

		mHandler = new Handler();

		// getView() is non-null here only because onCreateView has already returned the inflated
		// layout.
		list = (ListView) getView().findViewById(R.id.listDevice);
		adapter = new DeviceAdapter(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// stop scan
				scanLeDevice(false);

				// position indexes the adapter's current list. Scanning was stopped just above, so
				// the scan reports no new results while the confirm dialog is open.
				mDevice = adapter.getDevice(position);
				onBind();

				Log.e(mDevice.getName(), mDevice.getAddress());
			}
		});

		// Unbind Device Button
		textUnbind = (TextView) getView().findViewById(R.id.textUnbind);
		textUnbind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onUnbind();
			}
		});

		DeviceApplication application = (DeviceApplication) getActivity()
				.getApplication();
		// When a connection is already up, mDevice is rebuilt from the stored address so that
		// unbinding and the bond receiver have a device to act on.
		if (application.isConnect) {
			mDevice = mBluetoothAdapter
					.getRemoteDevice(application.mDeviceAddress);
		}

		// Runs last because updateUI may start a scan, and a scan needs the adapter, the list and
		// mHandler to exist.
		updateUI();
	}

	@Override
	public void onDestroy() {

		/* scan stop */
		scanLeDevice(false);
		// Drops the pending 10-second scan stop and any queued list additions, which would
		// otherwise run after the fragment is gone and call getActivity().
		mHandler.removeCallbacksAndMessages(null);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mBLEStatusChangeReceiver);
		getActivity().unregisterReceiver(mBondChangeReceiver);

		super.onDestroy();
	}

	/**
	 * Picks the screen from the application's stored address alone. The default address shows the
	 * list and starts a fresh scan; any other address hides the list and titles the screen with
	 * the bound device's name. Both receivers end here, so each broadcast received while unbound
	 * restarts the scan and clears the list.
	 */
	private void updateUI() {
		DeviceApplication application = (DeviceApplication) getActivity()
				.getApplication();

		// The default address marks that no device is bound yet
		if (application.mDeviceAddress.equals(PreferenceUtils.DEVICE_ADDRESS_DEFAULT)) {
			list.setVisibility(View.VISIBLE);
			textUnbind.setVisibility(View.GONE);

			scanLeDevice(true);
			((MenuActivity) getActivity()).changeTitle(getString(R.string.main_device));
		} else {
			list.setVisibility(View.GONE);
			textUnbind.setVisibility(View.VISIBLE);

			/* scan view stop */
			((MenuActivity) getActivity()).changeRefreshState(2);
			((MenuActivity) getActivity()).changeTitle(application.mDeviceName);
		}
	}

	/**
	 * Asks the user to confirm binding the tapped device. Only OK goes on to bondDevice; Cancel
	 * just closes the dialog. setCancelable(false) stops Back or an outside tap from closing it
	 * without a choice.
	 */
	private void onBind() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.Theme_Holo_Dialog_Alert));

		TextView title = new TextView(getActivity());
		title.setText(mDevice.getName());
		title.setTextSize(22);
		title.setTypeface(null, Typeface.BOLD);
		title.setHeight(100);
		title.setGravity(Gravity.CENTER);

		builder.setMessage(getString(R.string.device_connect, mDevice.getName()));
		builder.setCustomTitle(title);
		builder.setCancelable(false);

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						bondDevice();
					}
				});

		connectDialog = builder.create();
		connectDialog.show();

		// The message view exists only once show() has built the dialog, so it can be centred only
		// after show().
		TextView messageText = (TextView) connectDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Uses the same dialog pattern as onBind, but OK calls removeBond on mDevice.
	 */
	private void onUnbind() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.Theme_Holo_Dialog_Alert));

		TextView title = new TextView(getActivity());
		title.setText(R.string.dialog_warning);
		title.setTextSize(22);
		title.setTypeface(null, Typeface.BOLD);
		title.setHeight(100);
		title.setGravity(Gravity.CENTER);

		builder.setMessage(R.string.device_unbinding);
		builder.setCustomTitle(title);
		builder.setCancelable(false);

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialoginterface, int i) {
						removeBond();
					}
				});

		connectDialog = builder.create();
		connectDialog.show();

		TextView messageText = (TextView) connectDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Shows a dialog that has no buttons and cannot be cancelled, so it closes only through
	 * dismiss(). That happens below, in the bond receiver, or in the GATT receiver. It then asks
	 * ClsUtils to create a bond with mDevice.
	 */
	private void bondDevice() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.Theme_Holo_Dialog_Alert));

		TextView title = new TextView(getActivity());
		title.setText(mDevice.getName());
		title.setTextSize(22);
		title.setTypeface(null, Typeface.BOLD);
		title.setHeight(100);
		title.setGravity(Gravity.CENTER);

		builder.setMessage(R.string.device_binding);
		builder.setCustomTitle(title);
		builder.setCancelable(false);

		connectDialog = builder.create();
		connectDialog.show();

		TextView messageText = (TextView) connectDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);

		try {
			Boolean successB = ClsUtils.createBond(mDevice.getClass(), mDevice);
			// On a false result the device is stored in the application and connecting starts at
			// once. On true, the dialog stays up until mBondChangeReceiver sees the bond go from
			// BOND_BONDING to BOND_BONDED, and that receiver then runs the same two steps.
			if (!successB) {
				// single device connect

				DeviceApplication application = (DeviceApplication) getActivity()
						.getApplication();
				application.setDevice(getActivity(), mDevice.getName(),
						mDevice.getAddress());

				connectDialog.dismiss();
				connecting();
			}
			Log.e("createBondMethod", successB + "?");
		} catch (Exception e) {
			// Any exception is only logged, and the binding dialog then stays open until a
			// broadcast dismisses it.
			Log.e("bondDevice()", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The application's device record is reset with initDevice whether removal succeeded, failed
	 * or threw. The bond receiver resets it again if mDevice later reads BOND_NONE.
	 */
	private void removeBond() {
		try {
			Boolean success = ClsUtils.removeBond(mDevice.getClass(), mDevice);
			Log.e("removeBondMethod", success + "?");

		} catch (Exception e) {
			Log.e("pairDevice()", String.valueOf(e.getMessage()));
		}

		DeviceApplication application = (DeviceApplication) getActivity()
				.getApplicationContext();
		application.initDevice(getActivity());
	}

	/**
	 * Starts the connection before showing its dialog, whose title is the name that setDevice
	 * stored in the application. Cancel disconnects and closes the dialog. The GATT receiver
	 * closes it on a disconnect or on service discovery.
	 */
	private void connecting() {
		final DeviceApplication application = (DeviceApplication) getActivity()
				.getApplication();
		application.mBLEManager.connect(mDevice.getAddress());

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.Theme_Holo_Dialog_Alert));

		TextView title = new TextView(getActivity());
		title.setText(application.mDeviceName);
		title.setTextSize(22);
		title.setTypeface(null, Typeface.BOLD);
		title.setHeight(100);
		title.setGravity(Gravity.CENTER);

		builder.setMessage(R.string.device_connecting);
		builder.setCustomTitle(title);
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						application.mBLEManager.disconnect();
						connectDialog.dismiss();
					}
				});

		connectDialog = builder.create();
		connectDialog.show();

		TextView messageText = (TextView) connectDialog
				.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Disconnects only when the application reports a live connection; otherwise it does nothing.
	 */
	private void disconnect() {
		final DeviceApplication application = (DeviceApplication) getActivity()
				.getApplicationContext();

		if (application.isConnect)
			application.mBLEManager.disconnect();
	}

	/**
	 * With enable true it clears the list, arms a 10000 ms stop, starts a scan and sends refresh
	 * state 1. With false it stops the scan and sends 0, and the timed stop also sends 0. Example:
	 * a scan started at 0 s ends at 10 s, but a restart at 4 s drops the old stop, so the scan
	 * then ends at 14 s.
	 */
	public void scanLeDevice(final boolean enable) {
		if (enable) {
			adapter.clear();
			adapter.notifyDataSetChanged();

			// Stops scanning after a pre-defined scan period. An earlier scan's stop is dropped
			// first, so it cannot cut this scan short.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					((MenuActivity) getActivity()).changeRefreshState(0);
				}
			}, 10000);

			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		if (enable)
			((MenuActivity) getActivity()).changeRefreshState(1);
		else
			((MenuActivity) getActivity()).changeRefreshState(0);

	}

	/**
	 * stopLeScan must receive the same callback object that startLeScan was given, so this one
	 * field is used for both calls.
	 */
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			String deviceName = device.getName();
			// Devices without a name are never listed. Results come on a binder thread, so the
			// list is changed on the UI thread through mHandler.
			if (!(deviceName == null)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.addDevice(device);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * Handles the three GATT actions listed in BLEStatusChangeIntentFilter. A connect changes only
	 * the screen, while a disconnect or a service discovery closes the current dialog and so ends
	 * the connecting wait. Every broadcast ends in updateUI.
	 */
	private final BroadcastReceiver mBLEStatusChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.wellaria.bluetooth.hr100.ACTION_GATT_CONNECTED".equals(action)) {

			} else if ("com.wellaria.bluetooth.hr100.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				if (connectDialog != null) connectDialog.dismiss();

			} else if ("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				if (connectDialog != null) connectDialog.dismiss();
			}

			updateUI();
		}
	};

	private final BroadcastReceiver mBondChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Integer.MIN_VALUE is used when an extra is missing. It equals no bond state, so
				// none of the transition checks below match.
				int state = intent.getIntExtra(
						BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
				int prevState = intent.getIntExtra(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
						Integer.MIN_VALUE);

				// This broadcast covers every device, so one for another device is ignored. The
				// checks below read mDevice's own current state, not the extras.
				if (mDevice == null || !mDevice.equals(
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
					return;
				}

				// On BOND_NONE the stored device is reset and any live connection is dropped
				// before the dialog closes.
				if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					Log.i("Device Bond State", "BOND_NONE");

					DeviceApplication application = (DeviceApplication) getActivity()
							.getApplication();
					application.initDevice(getActivity());

					if (application.isConnect)
						disconnect();
					if (connectDialog != null) connectDialog.dismiss();

				} else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
					Log.i("Device Bond State", "BOND_BONDING");

				} else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					Log.i("Device Bond State", "BOND_BONDED");

					if (connectDialog != null) connectDialog.dismiss();
				}

				// Only the step from BOND_BONDING to BOND_BONDED starts a connection. The block
				// above has already dismissed the binding dialog, so connecting() opens its own
				// dialog in its place.
				if (state == BluetoothDevice.BOND_BONDED
						&& prevState == BluetoothDevice.BOND_BONDING) {
					Log.e("BluetoothDevice BOND", "Paired");

					// single device connect
					DeviceApplication application = (DeviceApplication) getActivity()
							.getApplication();
					application.setDevice(getActivity(), mDevice.getName(),
							mDevice.getAddress());

					connecting();

				} else if (state == BluetoothDevice.BOND_NONE
						&& prevState == BluetoothDevice.BOND_BONDED) {
					Log.e("BluetoothDevice BOND", "Unpaired");

				} else if (state == BluetoothDevice.BOND_BONDING
						&& prevState == BluetoothDevice.BOND_NONE) {
					Log.e("BluetoothDevice BOND", "Pairing");
				}
			}

			updateUI();
		}
	};

	/**
	 * These actions must match the strings that mBLEStatusChangeReceiver compares.
	 */
	private static IntentFilter BLEStatusChangeIntentFilter() {
		// Builds a fresh filter on each call; the registration in onActivityCreated is its only
		// caller.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}
}
