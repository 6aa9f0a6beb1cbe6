/*
 * Runs the main screen: a toolbar, a left side drawer of menu items, and one container into which
 * changeFragment swaps one of seven fragments, each created on first use. At creation it checks
 * BLE support and permissions, builds the toolbar and drawer, creates the shared
 * BluetoothLeManager, registers a local receiver for GATT and battery broadcasts, and reconnects
 * to a saved device. Link state lives in DeviceApplication.isConnect; the receiver updates it and
 * updateMainItem shows it in the connect label, battery icon and refresh button. While resumed,
 * runGetBattery repeats every ten seconds to ask for battery and reconnect a bound but unconnected
 * device.
 */
package tw.com.wellaria.android.LW360;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tw.com.wellaria.android.LW360.Bluetooth.BluetoothLeManager;
import tw.com.wellaria.android.LW360.Fragment.AboutFragment;
import tw.com.wellaria.android.LW360.Fragment.DeviceFragment;
import tw.com.wellaria.android.LW360.Fragment.GoalFragment;
import tw.com.wellaria.android.LW360.Fragment.LorawanFragment;
import tw.com.wellaria.android.LW360.Fragment.MostlinkFragment;
import tw.com.wellaria.android.LW360.Fragment.ProfileFragment;
import tw.com.wellaria.android.LW360.Fragment.TodayFragment;

public class MenuActivity extends AppCompatActivity {

	/**
	 * Request codes for the Bluetooth enable prompt and the storage permission request.
	 */
	private final int REQUEST_ENABLE_BT = 1;
	private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

	private BluetoothAdapter mBluetoothAdapter;

	private Toolbar toolbar;
	private LinearLayout mainWindow;
	private View divider;
	private ImageView imageMenu;
	private ImageView imageBattery;
	private ImageView imageRefresh;
	private TextView textTitle;
	/**
	 * Side drawer holding menu_left; whether it is open decides what Back does and how
	 * changeFragment closes it.
	 */
	private SimpleSideDrawer menu;

	private TextView textConnect;

	private View todayView;
	private View profileView;
	private View goalView;
	private View lorawanView;
    private View mostlinkView;
	private View deviceView;
	private View aboutView;
	/**
	 * Main-thread handler for the battery poll and the refresh fade, created near the end of
	 * onCreate.
	 */
	private Handler mHandler;



	/**
	 * Each fragment is built the first time its screen is chosen and reused on later switches.
	 */
	TodayFragment todayFragment;
	GoalFragment goalFragment;
	ProfileFragment profileFragment;
	LorawanFragment lorawanFragment;
    MostlinkFragment mostlinkFragment;
	DeviceFragment deviceFragment;
	AboutFragment aboutFragment;

	/**
	 * These indices must match the switch in changeFragment and the drawer listener. fragmentNow
	 * starts at -1 so the first changeFragment(TODAY) is not taken as a reselect.
	 */
	final int TODAY = 0;
	final int PROFILE = 1;
	final int GOAL = 2;
    final int LORAWAN = 3;
    final int MOSTLINK = 4;
	final int DEVICE = 5;
	final int ABOUT = 6;
	int fragmentNow = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		mainWindow = (LinearLayout) findViewById(R.id.mainWindow);
		divider = findViewById(R.id.mainDivider);
		checkBLE();
		checkFilePermission();
		setToolbar();
		// initMenu and setToolbar must run before changeFragment, because updateMainItem uses
		// textConnect, imageBattery, imageRefresh and menu.
		initMenu();

		// The manager sits on the Application so the poll and other screens share one instance;
		// each onCreate replaces it.
		DeviceApplication application = (DeviceApplication) getApplication();
		application.mBLEManager = new BluetoothLeManager(this);
		// Registered before the connect call below, so the receiver is in place for the broadcasts
		// that connect leads to; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBLEReceiver, makeBLEStatusIntentFilter());
		//讀取Preference Setting
		application.mDeviceName = PreferenceUtils.getString(this, R.string.key_name, PreferenceUtils.DEVICE_NAME_DEFAULT);
		application.mDeviceAddress = PreferenceUtils.getString(this, R.string.key_address, PreferenceUtils.DEVICE_ADDRESS_DEFAULT);

		// Auto-connect runs only when a real address was saved, not the placeholder, and no link
		// is up; isBind is set so the poll keeps retrying.
		if(!application.mDeviceAddress.equals(PreferenceUtils.DEVICE_ADDRESS_DEFAULT) && !application.isConnect) {
			application.isBind = true;
			application.mBLEManager.connect(application.mDeviceAddress);
		}

		// mHandler must exist before changeFragment(TODAY), since updateMainItem calls
		// mHandler.removeCallbacks.
		mHandler = new Handler();
		changeFragment(TODAY);
	}
	@Override
	public void onResume() {
		// Removing first keeps repeated resumes from stacking a second poll loop; the first poll
		// runs 2 s after resume.
		mHandler.removeCallbacks(runGetBattery);
		mHandler.postDelayed(runGetBattery, 2000);
		// Redraws the status views from the current isConnect.
		updateMainItem();
		super.onResume();
	}
	@Override
	public void onPause() {
		// Stops the poll while hidden; onResume starts it again.
		mHandler.removeCallbacks(runGetBattery);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DeviceApplication application = (DeviceApplication) getApplication();
		// While connected the GATT is torn down in the order disconnect, refresh, close, and the link
		// counts as gone so the next onCreate and the poll connect again. A pending connect is closed.
		if(application.isConnect){
			application.mBLEManager.disconnect();
			application.mBLEManager.refresh();
			application.mBLEManager.close();
			application.isConnect = false;
		} else
			application.mBLEManager.close();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEReceiver);
		super.onDestroy();
	}

	//按[返回鍵]
	@Override
	public void onBackPressed() {

		// On Today, Back asks to exit when the drawer is closed and closes it when open. On other
		// screens, the first Back opens the drawer and a second Back returns to Today.
		if(fragmentNow == TODAY){
			if(menu.isClosed()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(this, R.style.Theme_Holo_Dialog_Alert));

				TextView title = new TextView(this);
				title.setText(R.string.main_exit);
				title.setTextSize(22);
				title.setTypeface(null, Typeface.BOLD);
				title.setHeight(100);
				title.setGravity(Gravity.CENTER);

				builder.setCustomTitle(title);
				// Not cancelable, so the dialog closes only through Yes, which finishes the
				// activity, or No, which does nothing else.
				builder.setCancelable(false);

				builder.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
								finish();
							}
						});

				builder.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialoginterface, int i) {
							}
						});

				AlertDialog recDlg = builder.create();
				recDlg.show();
			} else
				menu.toggleLeftDrawer();
		}else
			if(menu.isClosed()) menu.toggleLeftDrawer();
			else changeFragment(TODAY);
	}

	public void changeTitle(String title){
		textTitle.setText(title);
	}

	/**
	 * Status 0 enables refresh at full opacity, 1 disables it and dims it to 80 of 255, 2 hides
	 * it; other values change nothing. updateMainItem makes the button visible again.
	 */
	public void changeRefreshState(int status){
		switch (status){
			case 0:
				imageRefresh.setClickable(true);
				imageRefresh.setImageAlpha(255);
				break;
			case 1:
				imageRefresh.setClickable(false);
				imageRefresh.setImageAlpha(80);
				break;
			case 2:
				imageRefresh.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * CONNECTED alone changes nothing; isConnect turns true only on SERVICES_DISCOVERED and false
	 * on DISCONNECTED, each time followed by updateMainItem.
	 */
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			DeviceApplication application = ((DeviceApplication) MenuActivity.this.getApplication());
			if ("com.wellaria.bluetooth.hr100.ACTION_GATT_CONNECTED".equals(action)) {

			} else if ("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				application.isConnect = true;
				updateMainItem();

			} else if ("com.wellaria.bluetooth.hr100.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				application.isConnect = false;
				updateMainItem();
			} else if ("com.wellaria.bluetooth.hr100.ACTION_BATTERY_AVAILABLE"
					.equals(action)) {
				// A missing extra reads as 0 and shows the empty icon.
				int Battery = intent.getIntExtra(
						"com.wellaria.bluetooth.gw3demo.EXTRA_DATA", 0);
				Log.i("Battery", Battery + " %");
				// Each bound is exclusive: 4 shows battery_0, 24 shows battery_25, 50 falls
				// through to battery_75, and 75 or more shows battery_100.
				if (Battery < 5)
					imageBattery.setImageResource(R.drawable.battery_0);
				else if (Battery < 25)
					imageBattery.setImageResource(R.drawable.battery_25);
				else if (Battery < 50)
					imageBattery.setImageResource(R.drawable.battery_50);
				else if (Battery < 75)
					imageBattery.setImageResource(R.drawable.battery_75);
				else
					imageBattery.setImageResource(R.drawable.battery_100);
			}
		}
	};

	/**
	 * On the Device screen refresh restarts the scan; on every other screen it dims and disables
	 * the button and starts runRefresh, which fades it back in.
	 */
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (fragmentNow) {
				case DEVICE:
					// deviceFragment is non-null here, because fragmentNow becomes DEVICE only
					// after changeFragment has created it.
					deviceFragment.scanLeDevice(true);
					break;
			}
			if(fragmentNow!=DEVICE){
				imageRefresh.setImageAlpha(60);
				imageRefresh.setClickable(false);
				mHandler.post(runRefresh);

			}
		}
	};

	/**
	 * Connected enables refresh at full opacity; disconnected resets the battery icon to empty and
	 * dims and disables refresh. Removing runRefresh afterwards stops any fade in progress, so the
	 * alpha this branch set stays.
	 */
	public void updateMainItem() {
		DeviceApplication application = ((DeviceApplication) MenuActivity.this.getApplication());
		imageRefresh.setVisibility(View.VISIBLE);

		if (application.isConnect) {

			textConnect.setText(R.string.main_connected);
			imageRefresh.setImageAlpha(255);
			imageRefresh.setClickable(true);


		} else {
			imageBattery.setImageResource(R.drawable.battery_0);
			textConnect.setText(R.string.main_not_connected);
			imageRefresh.setImageAlpha(100);
			imageRefresh.setClickable(false);
		}

		mHandler.removeCallbacks(runRefresh);

		// A stored name other than the placeholder shows the device type label; the placeholder
		// blanks it.
		if(application.mDeviceName!=null && PreferenceUtils.DEVICE_NAME_DEFAULT!=null) {
			if (!application.mDeviceName.equals(PreferenceUtils.DEVICE_NAME_DEFAULT)) {
				findViewById(R.id.lyMenuFunction).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textMenuDevice)).setText(getString(R.string.device_type));
			} else {
				findViewById(R.id.lyMenuFunction).setVisibility(View.GONE);
				((TextView) findViewById(R.id.textMenuDevice)).setText("");
			}
			findViewById(R.id.lyMenuFunction).setVisibility(View.GONE);

		}
	}

	/**
	 * Choosing the screen already shown only closes the drawer. Otherwise the chosen fragment
	 * replaces fragmentMain and title, background and divider are set for it.
	 */
	public void changeFragment(int position) {

		if(position==-1)finish();

		if(position==fragmentNow){
			menu.closeLeftSide();
		}else{

			// An open drawer is filled first and closed 500 ms later, after the new fragment has
			// been committed below.
			if(!menu.isClosed()){
				menu.fillLeftSide();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						menu.closeLeftSide();
					}
				}, 500);
			}

			// Defaults for every screen except Today, which overrides background and divider and
			// keeps main_today as its title.
			int mainBG = getResources().getColor(R.color.colorPrimary);
			int titleId = R.string.main_today;
			divider.setVisibility(View.VISIBLE);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			switch (position) {
				case TODAY:
					if(todayFragment==null)
						todayFragment = new TodayFragment();
					fragmentTransaction.replace(R.id.fragmentMain, todayFragment);
					mainBG = getResources().getColor(R.color.todayBackground);
					divider.setVisibility(View.GONE);
					break;

				case PROFILE:
					if(profileFragment==null)
						profileFragment = new ProfileFragment();
					fragmentTransaction.replace(R.id.fragmentMain, profileFragment);
					titleId = R.string.main_profile;
					break;

				case GOAL:
					if(goalFragment==null)
						goalFragment = new GoalFragment();
					fragmentTransaction.replace(R.id.fragmentMain, goalFragment);
					titleId = R.string.main_goal;
					break;

				case LORAWAN:
					if(lorawanFragment==null)
						lorawanFragment = new LorawanFragment();
					fragmentTransaction.replace(R.id.fragmentMain, lorawanFragment);
					titleId = R.string.main_lorawan;
					break;

				case MOSTLINK:
					if (mostlinkFragment == null)
						mostlinkFragment = new MostlinkFragment();
					fragmentTransaction.replace(R.id.fragmentMain, mostlinkFragment);
					titleId = R.string.main_mostlink;
					break;

				case DEVICE:
					if(deviceFragment==null)
						deviceFragment = new DeviceFragment();
					fragmentTransaction.replace(R.id.fragmentMain, deviceFragment);
					titleId = R.string.main_device;

					break;

				case ABOUT:
					if(aboutFragment==null)
						aboutFragment = new AboutFragment();
					fragmentTransaction.replace(R.id.fragmentMain, aboutFragment);
					titleId = R.string.main_about;

					break;
			}

			// commit only schedules the transaction, so the new fragment's views appear after this
			// method returns, while title and status are set at once.
			updateMainItem();
			changeTitle(getString(titleId));
			fragmentTransaction.commit();
			mainWindow.setBackgroundColor(mainBG);

			// Set last, so the reselect check and Back handling see the new screen from here on.
			fragmentNow = position;
		}
	}


	/**
	 * Binds the toolbar views and hides the action bar's own title, because textTitle carries the
	 * title through changeTitle.
	 */
	private void setToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		imageMenu = (ImageView) findViewById(R.id.toolbarMenu);
		textTitle = (TextView) findViewById(R.id.toolbarTitle);
		imageRefresh = (ImageView) findViewById(R.id.toolbarRefresh);

		setSupportActionBar(toolbar);

		imageMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.toggleLeftDrawer();
			}
		});

		imageRefresh.setOnClickListener(refreshOnClickListener);


		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayShowTitleEnabled(false);
		}
	}

	private void initMenu() {
		menu = new SimpleSideDrawer(this);
		menu.setLeftBehindContentView(R.layout.menu_left);
		menu.fillLeftSide();

		// 因外部先 fill drawer，所以這裡將左邊 menu 關閉
		// 之後就可以直接呼叫 fillLeftSide()，不用等 toggle
		new Handler().postDelayed((new Runnable() {
			// Runs on the main thread's next turn; the 100 ms sleep holds that thread between
			// closing and resizing the drawer.
			public void run() {
				menu.closeLeftSide();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				menu.resizeLeftSide();
			}
		}), 0);

		textConnect = (TextView)findViewById(R.id.tvConnectStatus);
		imageBattery = (ImageView)findViewById(R.id.ivBATstatus);
		todayView = findViewById(R.id.lyToday);
		profileView = findViewById(R.id.lyProfile);
		goalView = findViewById(R.id.lyGoal);
		lorawanView = findViewById(R.id.lyLoRaWan);
        mostlinkView = findViewById(R.id.lyMOSTLink);
		deviceView = findViewById(R.id.lyDevice);
		aboutView = findViewById(R.id.lyAbout);


		// One listener maps each drawer item's id to its screen index; any other id just closes
		// the drawer.
		View.OnClickListener listenerMenuItem = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
					case R.id.lyToday:
						changeFragment(TODAY);
						break;
					case R.id.lyProfile:
						changeFragment(PROFILE);
						break;
					case R.id.lyGoal:
						changeFragment(GOAL);
						break;
					case R.id.lyLoRaWan:
						changeFragment(LORAWAN);
						break;
                    case R.id.lyMOSTLink:
                        changeFragment(MOSTLINK);
                        break;
					case R.id.lyDevice:
						changeFragment(DEVICE);
						break;
					case R.id.lyAbout:
						changeFragment(ABOUT);
						break;
					default:
						menu.closeLeftSide();
						break;
				}

			}
		};

		todayView.setOnClickListener(listenerMenuItem);
		profileView.setOnClickListener(listenerMenuItem);
		goalView.setOnClickListener(listenerMenuItem);
		lorawanView.setOnClickListener(listenerMenuItem);
        mostlinkView.setOnClickListener(listenerMenuItem);
		deviceView.setOnClickListener(listenerMenuItem);
		aboutView.setOnClickListener(listenerMenuItem);
	}

	/**
	 * Ends the activity when the device lacks BLE or a Bluetooth adapter; otherwise asks the user
	 * to turn Bluetooth on if it is off and asks for coarse location, which Android needs before
	 * BLE scans return results.
	 */
	private void checkBLE() {
		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "BLE not supported", Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Error!! BLE not supported", Toast.LENGTH_SHORT)
					.show();
			finish();
		} else {

			if (!mBluetoothAdapter.isEnabled()) {
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}

			int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 999;
			if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
			}
			ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_CONTACTS);
		}

	}
	/**
	 * Asks for external storage write access at start-up unless it is already granted.
	 */
	private void checkFilePermission(){
		if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, no request is made here.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
			}
		}

	}

	/**
	 * The four actions mBLEReceiver handles; registered through LocalBroadcastManager, so only
	 * broadcasts sent within this process arrive.
	 */
	private static IntentFilter makeBLEStatusIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_BATTERY_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Asks for battery when AskBattery is set and retries connect for a bound device that is not
	 * connected; battery levels reach the UI through ACTION_BATTERY_AVAILABLE in mBLEReceiver.
	 */
	public Runnable runGetBattery = new Runnable() {
		public void run() {

			DeviceApplication application = ((DeviceApplication)MenuActivity.this.getApplication());

			if(application.AskBattery)
				application.mBLEManager.readBattery();
			if(application.isBind && !application.isConnect)
				application.mBLEManager.connect(application.mDeviceAddress);

			// Reschedules itself every 10 s; the loop ends only when onPause or onResume removes
			// it.
			mHandler.postDelayed(this, 10000);
		}
	};

	/**
	 * Raises alpha by 10 every 100 ms until it passes 245, then sets 255 and makes the button
	 * clickable. From the 60 set by the refresh click, the read reaches 250 on the twentieth run,
	 * about 1.9 s later.
	 */
	public Runnable runRefresh = new Runnable() {
		public void run() {
			int alpha = imageRefresh.getImageAlpha();
			if(alpha<=245){
				alpha+=10;
				mHandler.postDelayed(this, 100);

			}else{
				alpha = 255;
				imageRefresh.setClickable(true);
			}

			imageRefresh.setImageAlpha(alpha);

		}
	};
}
