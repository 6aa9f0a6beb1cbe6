/*
 * Shows the device's firmware version on the About screen and offers an update when it differs
 * from the versions held in string resources. Once the device is connected, a repeating task asks
 * for the MCU version. The broadcast reply triggers a BLE version request, and that second reply
 * fills the display and decides whether the update row stays clickable. Choosing to update loads
 * one raw image into the shared OTAManager, broadcasts step 1 and shows a progress dialog. Every
 * later ACTION_OTA broadcast is passed to otaManager.receiveData, which reports progress back
 * through setUpdateProgress.
 */
package tw.com.wellaria.android.LW360.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import java.io.IOException;

import tw.com.wellaria.android.LW360.Bluetooth.OTAFile;
import tw.com.wellaria.android.LW360.Bluetooth.OTAManager;
import tw.com.wellaria.android.LW360.DeviceApplication;
import tw.com.wellaria.android.LW360.MenuActivity;
import tw.com.wellaria.android.LW360.R;

public class AboutFragment extends Fragment
{
	private String TAG = "AboutFragment";

	private Handler mHandler;
	private TextView textFW;
	private String deviceMCUVer = null;
	private String deviceBLEVer = null;
	private String newMCUVer;
	private String newBLEVer;
	private String newFirmware;
	private String deviceFirmware;
	private View updateUI;
	/**
	 * Static, so the manager created in onActivityCreated is the one that both the OTA receiver
	 * and startUpdate use. A newly created fragment replaces it.
	 */
	public static OTAManager otaManager;
	public ProgressDialog progressDialog;
	public AlertDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// 廣播接收器
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeGattUpdateIntentFilter());
		// OTA 廣播接收器
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_OTA");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOTAReceiver, intentFilter);

		textFW = (TextView) getView().findViewById(R.id.textfirmwave);
		updateUI = getView().findViewById(R.id.updateUI);

		newMCUVer = getString(R.string.mcu_new);
		newBLEVer = getString(R.string.ble_new);
		// Takes characters 9 to 15 of each bundled version, so both strings must be at least 16
		// characters long. The result has the same format as the device label that chkBLERevision
		// builds.
		newFirmware = newMCUVer.substring(9, 16) + "-" + newBLEVer.substring(9, 16);
		mHandler = new Handler();
		// Removing before posting keeps at most one pending copy of the version poll. The click
		// handler and the services-discovered branch do the same.
		mHandler.removeCallbacks(runGetVersion);
		mHandler.post(runGetVersion);

		updateUI.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Versions known and different: offer the update; otherwise read them again.
				if (deviceBLEVer != null && (deviceMCUVer.compareTo(newMCUVer) != 0 || deviceBLEVer.compareTo(newBLEVer) != 0))
				{
					// The null test on deviceBLEVer also covers deviceMCUVer, because
					// chkFWRevision sets the MCU version before it asks for the BLE one.
					askUpdateFW();
					return;
				}
				mHandler.removeCallbacks(runGetVersion);
				mHandler.post(runGetVersion);
			}
		});

		// Created here because OTAManager calls getActivity(), which returns the activity only
		// while the fragment is attached.
		otaManager = new OTAManager(this);
		((MenuActivity) getActivity()).changeRefreshState(2);
	}

	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOTAReceiver);
		mHandler.removeCallbacks(runGetVersion);
		// Clearing all messages also drops a poll queued with postDelayed. AskBattery is then set
		// back to true, undoing the false set by askUpdateFW.
		mHandler.removeCallbacksAndMessages(null);
		((DeviceApplication) getActivity().getApplication()).AskBattery = true;
		super.onDestroy();
	}

	/**
	 * While connected and the MCU version is still unknown, this requests it and reschedules
	 * itself every 5000 ms. It stops once a FIRMWARE_REVISION reply fills deviceMCUVer. When
	 * disconnected it does not reschedule; a services-discovered broadcast or a tap on the update
	 * row starts it again.
	 */
	private Runnable runGetVersion = new Runnable()
	{
		public void run()
		{
			DeviceApplication global = (DeviceApplication) getActivity().getApplication();
			if (global.isConnect)
			{
				if (deviceMCUVer == null || deviceMCUVer.length() == 0)
				{
					getMCUVersion();
					mHandler.postDelayed(this, 5000);
				}
				else
					textFW.setText(deviceFirmware);
			}
		}
	};

	private void getMCUVersion()
	{
		DeviceApplication global = (DeviceApplication) getActivity().getApplication();
		global.mBLEManager.readFirmwareVersion();
	}

	private void getBLEVersion()
	{
		DeviceApplication global = (DeviceApplication) getActivity().getApplication();
		global.mBLEManager.readSoftwareVersion();
	}
	
	/**
	 * Every MCU reply, including repeats caused by the poll, leads to one BLE version read.
	 */
	private void chkFWRevision(byte[] result)
	{
		// Decodes with the platform default charset and keeps at most the first 16 characters. A
		// shorter reply is kept whole.
		String VersionTxt = new String(result);
		Log.d("chkFWRevision", VersionTxt);
		if(VersionTxt.length() >= 16) deviceMCUVer = VersionTxt.substring(0, 16);
		else deviceMCUVer = VersionTxt;
		
		//go to get ble version 
		getBLEVersion();
	}
	
	private void chkBLERevision(byte[] result)
	{
		String VersionTxt = new String(result);
		Log.d("chkBLERevision", VersionTxt);
		if(VersionTxt.length() >= 16) deviceBLEVer = VersionTxt.substring(0, 16);
		else deviceBLEVer = VersionTxt;

		// When both versions have 16 or more characters, the label joins characters 9 to 15 of
		// each, as newFirmware does. Otherwise the whole strings are joined; for example, replies
		// "A" and "B" give "A-B".
		if (deviceMCUVer.length()>=16 && deviceBLEVer.length()>=16) deviceFirmware = deviceMCUVer.substring(9, 16) + "-" + deviceBLEVer.substring(9, 16);
		else deviceFirmware = deviceMCUVer + "-" + deviceBLEVer;
		textFW.setText(deviceFirmware);

		// When both versions match, the row is made unclickable, so no update is offered. On a
		// mismatch the versions are only logged, with each device version used as the log tag.
		if (deviceMCUVer.compareTo(newMCUVer) == 0 && deviceBLEVer.compareTo(newBLEVer) == 0) updateUI.setClickable(false);
		else
		{
			Log.i(deviceMCUVer, newMCUVer);
			Log.i(deviceBLEVer, newBLEVer);
		}
	}
	
	// 廣播接收器
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			byte[] result;
			final String action = intent.getAction();

			if ("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
				// 已經連結上裝置
			{
				mHandler.removeCallbacks(runGetVersion);
				mHandler.post(runGetVersion);
			}
			else if ("com.wellaria.bluetooth.hr100.ACTION_FIRMWARE_REVISION".equals(action)) 
				// 已經取得MCU版號
			{
				// An empty or missing reply is dropped, so deviceMCUVer stays unset and the poll
				// keeps asking.
				result = intent.getByteArrayExtra("com.wellaria.bluetooth.gw3demo.BYTE_ARRAY");
				if(result!=null && result.length>0) chkFWRevision(result); 
			}
			else if ("com.wellaria.bluetooth.hr100.ACTION_SOFTWARE_REVISION".equals(action)) 
				// 已經取得BLE版號
			{
				result = intent.getByteArrayExtra("com.wellaria.bluetooth.gw3demo.BYTE_ARRAY");
				if(result!=null && result.length>0) chkBLERevision(result); 
			}
		}
	};
	
	private void askUpdateFW()
	{
		DeviceApplication global = (DeviceApplication) getActivity().getApplication();

		global.AskBattery = false;
		AlertDialog.Builder dialog;
		TextView title = new TextView(getActivity());
		title.setText(R.string.dialog_warning);
		title.setTextSize(22);
		title.setTypeface(null, Typeface.BOLD);
		title.setHeight(100);
		title.setGravity(Gravity.CENTER);
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Holo_Dialog_Alert));
		dialog.setMessage(getString(R.string.about_firmware_not, newFirmware));
		dialog.setCustomTitle(title);
		dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialoginterface, int i)
			{
				dialoginterface.dismiss();
				updateFirmware();
			}
		});
		dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialoginterface, int i)
			{
				dialoginterface.dismiss();
			}
		});
		this.dialog = dialog.create();
		this.dialog.show();
	}

	private void updateFirmware()
	{
		DeviceApplication global = (DeviceApplication) getActivity().getApplication();
		AlertDialog.Builder dialog;

		if (global.isConnect)
		{
			// The MCU image comes first. A BLE update starts only when the MCU version already
			// matches, so each run uploads one image.
			if (deviceMCUVer.compareTo(newMCUVer) != 0)
			{
				try
				{
					startMCUUpdate();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (deviceBLEVer.compareTo(newBLEVer) != 0)
			{
				try
				{
					startBLEUpdate();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			// Built after startUpdate's broadcast. LocalBroadcastManager.sendBroadcast delivers
			// later on the main thread, so progressDialog exists before any step reaches
			// OTAManager.
			progressDialog = new ProgressDialog(getActivity(), R.style.progressOTA);
			progressDialog.setTitle(R.string.about_uploading);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setProgressPercentFormat(null);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		else
		{
			dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_Holo_Dialog_Alert));
			TextView title = new TextView(getActivity());
			title.setText(R.string.dialog_warning);
			title.setTextSize(22);
			title.setTypeface(null, Typeface.BOLD);
			title.setHeight(100);
			title.setGravity(Gravity.CENTER);
			dialog.setMessage(R.string.about_disconnect);
			dialog.setCustomTitle(title);
			dialog.setNeutralButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialoginterface, int i)
				{
					dialoginterface.dismiss();
				}
			});
			this.dialog = dialog.create();
			this.dialog.show();
		}
	}

	private void startMCUUpdate() throws IOException
	{
		Log.d("startMCUUpdate", "Ready");
		startUpdate(R.raw.f_0hr_12_1711151a);
	}

	private void startBLEUpdate() throws IOException
	{
		Log.d("startBLEUpdate", "Ready");
		startUpdate(R.raw.b_0hr_12_1711201a);
	}

	private void startUpdate(int rawId) throws IOException
	{
		// The file must be set before the broadcast, because steps 2 and later read it. The block
		// size is set on the same object that the manager holds.
		otaManager.setFile(OTAFile.getByRawFile(getActivity(), rawId));
		otaManager.getFile().setFileBlockSize(240);
		Intent intent = new Intent();
		intent.setAction("com.wellaria.bluetooth.hr100.ACTION_OTA");
		intent.putExtra("step", 1);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	public void setUpdateProgress(int progress)
	{
		// Requires progressDialog to be set by updateFirmware first. OTAManager calls this on the
		// UI thread.
		progressDialog.setProgress(progress);
	}

	// OTA 廣播接收器
	private final BroadcastReceiver mOTAReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every ACTION_OTA intent, including this fragment's own step 1 broadcast, goes to the
			// shared static manager.
			otaManager.receiveData(intent);
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_SOFTWARE_REVISION");
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_FIRMWARE_REVISION");
		return intentFilter;
	}
}
