/*
 * Base for the app tests. Before each test it empties the LocalBroadcastManager singleton and
 * gives the host Bluetooth LE with an enabled adapter. A test then creates the watch, optionally
 * stores it as bound, and calls launch, after which the helpers read views and dialogs of the
 * running activity.
 */
package tw.com.wellaria.android.LW360;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WatchStandIn;

/** A host with BLE, the app started as the launcher starts it, and the watch stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String ADDRESS = "00:11:22:33:44:55";
	protected static final String MCU_OLD = "F_0HR_12_1710011";
	protected static final String MCU_NEW = "F_0HR_12_1711151";
	protected static final String BLE_NEW = "B_0HR_12_1711201";

	protected DeviceApplication app;
	protected MenuActivity activity;

	@Before
	public void host() throws Exception {
		// The support library's singleton outlives Robolectric's reset: earlier tests' receivers go with it.
		java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The static field is set to null, so the next getInstance builds a fresh manager with no
		// receivers.
		instance.set(null, null);
		app = (DeviceApplication) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	protected WatchStandIn watch(String firmware, String software) {
		return new WatchStandIn("LW360", ADDRESS, 60, firmware, software);
	}

	/** The watch as bound in an earlier run. */
	protected void stored() {
		// Must run before launch so the app finds the bound watch when it starts.
		PreferenceUtils.setString(app, "LW360", R.string.key_name);
		PreferenceUtils.setString(app, ADDRESS, R.string.key_address);
	}

	protected MenuActivity launch() {
		activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		idle(1000);
		return activity;
	}

	protected void open(int rowId) {
		// Opens the side menu first, then taps the row in it, and gives the new screen a second to
		// settle.
		activity.findViewById(R.id.toolbarMenu).performClick();
		activity.findViewById(rowId).performClick();
		idle(1000);
	}

	protected static void idle(long millis) {
		// Runs main looper tasks due within the given time, advancing the clock; idle(0) runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected int image(int id) {
		// Compares drawables by the resource id they were created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		// Lets the click's queued work run before the test checks the result.
		idle(0);
	}
}
