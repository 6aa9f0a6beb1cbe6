/*
 * Starts the launcher activity on a Robolectric host that reports Bluetooth LE support and an
 * enabled adapter. It lets queued work run for one second, then prints the visible view tree and
 * writes the window as a PNG under target/.
 */
package tw.com.wellaria.android.LW360;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): a host with BLE starts MenuActivity as the launcher does, then
 * prints the screen's views and saves target/screen.png. It drives no screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Both host settings come before the activity is built, so its startup checks see BLE
		// support and an enabled adapter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Advances the paused main looper's clock so that posted and delayed tasks due within a
		// second run before the screen is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = activity.getWindow().getDecorView();
		print(screen, "");
		// Drawing yields real pixels only because of the NATIVE graphics mode on the class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Each line is class, optional #id and quoted text, indented two spaces per level, e.g. "
		// TextView #title "Hi"".
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
