/*
 * Robolectric tests of MenuActivity that launch it, click its toolbar and drawer rows and press
 * back, then read the toolbar title, the drawer and the fragment in R.id.fragmentMain. The
 * Bluetooth cases build a WatchStandIn before launch, so its connection interceptor is in place
 * when the activity connects. They then call idle so that posted callbacks and the reconnect poll
 * get to run. A test judges the drawer open when its Today row is shown, and judges the current
 * screen by the class of the main fragment.
 */
package tw.com.wellaria.android.LW360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.WatchStandIn;
import tw.com.wellaria.android.LW360.Fragment.*;

public class MenuActivityTest extends AppTest {

	/**
	 * isShown also checks every ancestor's visibility, so this turns false once the drawer holding
	 * the Today row is hidden.
	 */
	private boolean drawerOpen() {
		return activity.findViewById(R.id.lyToday).isShown();
	}

	/**
	 * Throws a NullPointerException if no fragment is in R.id.fragmentMain.
	 */
	private Class<?> screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMain).getClass();
	}

	@Test
	public void startShowsTodayAndAsksForPermissions() {
		launch();
		assertEquals("Today", text(R.id.toolbarTitle));
		assertEquals(TodayFragment.class, screen());
		assertFalse(drawerOpen());
		assertEquals("Not connected", text(R.id.tvConnectStatus));
		assertEquals(R.drawable.battery_0, image(R.id.ivBATstatus));
		// Only the last permission request is checked, and it must ask for external storage
		// writing alone.
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void adapterOffAsksToEnable() {
		// Set before launch so the activity finds the adapter off when it starts.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		launch();
		java.util.List<String> started = new java.util.ArrayList<>();
		// Drains every activity started for result, since the enable request need not be the first
		// or the only one.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
			started.add(i.intent.getAction());
		assertTrue(started.toString(), started.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
	}

	@Test
	public void withoutBleToastsAndFinishes() {
		// Removed before launch so the check at start sees no BLE.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		launch();
		assertEquals("BLE not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drawerRowsOpenTheirScreens() {
		launch();
		// The toolbar menu button toggles the drawer, so two clicks leave it closed again.
		activity.findViewById(R.id.toolbarMenu).performClick();
		assertTrue(drawerOpen());
		activity.findViewById(R.id.toolbarMenu).performClick();
		assertFalse(drawerOpen());

		int[] rows = {R.id.lyProfile, R.id.lyGoal, R.id.lyLoRaWan, R.id.lyMOSTLink, R.id.lyDevice, R.id.lyAbout, R.id.lyToday};
		String[] titles = {"Profile", "Goal", "LoRaWAN", "MOSTLink", "Device", "About", "Today"};
		Class<?>[] screens = {ProfileFragment.class, GoalFragment.class, LorawanFragment.class,
				MostlinkFragment.class, DeviceFragment.class, AboutFragment.class, TodayFragment.class};
		// Each row is opened from the screen the previous one left, ending back on Today, and each
		// must set its title, swap the fragment and close the drawer.
		for (int i = 0; i < rows.length; i++) {
			open(rows[i]);
			assertEquals(titles[i], text(R.id.toolbarTitle));
			assertEquals(screens[i], screen());
			assertFalse(drawerOpen());
		}
	}

	@Test
	public void choosingTheShownScreenOnlyClosesTheDrawer() {
		launch();
		// The instance is kept so that assertSame proves no new fragment replaced it.
		Object today = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
		open(R.id.lyToday);
		assertFalse(drawerOpen());
		assertSame(today, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMain));
	}

	@Test
	public void backAsksBeforeExitOnTodayAndElsewhereOpensTheDrawerThenToday() {
		launch();
		open(R.id.lyGoal);
		// Away from Today, the first back opens the drawer and the second goes to Today.
		activity.onBackPressed();
		assertTrue(drawerOpen());
		activity.onBackPressed();
		// The switch is checked only after time passes, so a delayed switch still passes.
		idle(1000);
		assertEquals(TodayFragment.class, screen());
		assertFalse(drawerOpen());

		// On Today, back shows a dialog: the negative button keeps the activity and the positive
		// one finishes it.
		activity.onBackPressed();
		assertTrue(dialog().isShowing());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectionAndBatteryShowInTheDrawer() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		stored();
		launch();
		assertEquals("Connected", text(R.id.tvConnectStatus));
		assertTrue(activity.findViewById(R.id.toolbarRefresh).isClickable());
		idle(2000);
		assertEquals(R.drawable.battery_75, image(R.id.ivBATstatus));

		// dropLink makes the shadow GATT report a disconnection, and idle(0) lets the posted
		// updates reach the drawer.
		watch.dropLink();
		idle(0);
		assertEquals("Not connected", text(R.id.tvConnectStatus));
		assertEquals(R.drawable.battery_0, image(R.id.ivBATstatus));
	}

	@Test
	public void batteryIconFollowsTheLevelRanges() {
		launch();
		// Each pair straddles a boundary: 3 and 5 split the empty icon from battery_25, 24 and 25
		// split battery_25 from battery_50, and likewise at 50 and 75.
		int[] levels = {3, 5, 24, 25, 49, 50, 74, 75, 100};
		int[] icons = {R.drawable.battery_0, R.drawable.battery_25, R.drawable.battery_25, R.drawable.battery_50,
				R.drawable.battery_50, R.drawable.battery_75, R.drawable.battery_75, R.drawable.battery_100,
				R.drawable.battery_100};
		for (int i = 0; i < levels.length; i++) {
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
					"com.wellaria.bluetooth.hr100.ACTION_BATTERY_AVAILABLE")
					.putExtra("com.wellaria.bluetooth.gw3demo.EXTRA_DATA", levels[i]));
			idle(0);
			assertEquals("level " + levels[i], icons[i], image(R.id.ivBATstatus));
		}
	}

	@Test
	public void savedDeviceConnectsAtLaunchAndThePollReconnectsIt() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		stored();
		launch();
		assertTrue(app.isConnect);
		assertTrue(app.isBind);

		watch.dropLink();
		idle(0);
		assertFalse(app.isConnect);
		// The poll must reconnect within ten seconds after the drop.
		idle(10000);
		assertTrue(app.isConnect);
	}

	@Test
	public void noSavedDeviceConnectsNothing() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		launch();
		idle(20000);
		assertNull(watch.gatt());
		assertFalse(app.isBind);
	}

	@Test
	public void leavingTearsTheLinkDown() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		stored();
		// A separate controller is kept so the lifecycle can be driven through pause, stop and
		// destroy.
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		idle(1000);
		controller.pause().stop().destroy();
		assertTrue(shadowOf(watch.gatt()).isClosed());
		assertFalse(shadowOf(watch.gatt()).isConnected());

		launch();
		assertFalse(shadowOf(watch.gatt()).isClosed());
		assertEquals("Connected", text(R.id.tvConnectStatus));
	}

	@Test
	public void leavingWhileConnectingClosesThePendingLink() {
		WatchStandIn watch = watch(MCU_NEW, BLE_NEW);
		watch.inRange = false;
		stored();
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		controller.pause().stop().destroy();
		assertTrue(shadowOf(shadowOf(watch.device).getBluetoothGatts().get(0)).isClosed());
	}
}
