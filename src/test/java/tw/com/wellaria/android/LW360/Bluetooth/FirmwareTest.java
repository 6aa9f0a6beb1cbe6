/*
 * Checks the firmware screens against a watch whose firmware and software strings each test
 * chooses. The tests cover the notice on the today screen, the about screen's update prompt, a
 * full upload with reboot and the choice of image. They also cover a failed checksum, a refused or
 * unlinked update, and how OTAFile cuts an image into blocks and chunks.
 */
package tw.com.wellaria.android.LW360.Bluetooth;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;

import standin.WatchStandIn;
import tw.com.wellaria.android.LW360.AppTest;
import tw.com.wellaria.android.LW360.Fragment.AboutFragment;
import tw.com.wellaria.android.LW360.R;

public class FirmwareTest extends AppTest {

	private String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private byte[] raw(int id) throws Exception {
		return app.getResources().openRawResource(id).readAllBytes();
	}

	private AboutFragment about() {
		open(R.id.lyAbout);
		return (AboutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentMain);
	}

	private void askUpdate() {
		activity.findViewById(R.id.updateUI).performClick();
		assertEquals("Update the device firmware to 1711151-1711201?", message());
	}

	@Test
	public void todayWithoutADeviceAsksToBindOne() {
		launch();
		assertEquals(R.drawable.device_frame, image(R.id.imageDevice));
		assertEquals(app.getString(R.string.today_connect_device), text(R.id.textInfo));
	}

	@Test
	public void todayShowsTheDeviceAndAppFirmwareAndWhetherTheyDiffer() {
		watch(MCU_OLD, BLE_NEW);
		stored();
		launch();
		assertEquals(R.drawable.watch_frame, image(R.id.imageDevice));
		// The device line pairs the watch's two version strings and the app line the versions the
		// app carries; here they differ only in the MCU part.
		assertEquals("1710011-1711201", text(R.id.textFWNow));
		assertEquals("1711151-1711201", text(R.id.textFWLast));
		assertEquals(app.getString(R.string.today_fw_diffrent), text(R.id.textInfo));
	}

	@Test
	public void upToDateFirmwareShowsNoNoticeAndTheAboutAreaTakesNoTaps() {
		watch(MCU_NEW, BLE_NEW);
		stored();
		launch();
		assertEquals("", text(R.id.textInfo));
		about();
		assertEquals("1711151-1711201", text(R.id.textfirmwave));
		// With nothing to update, the about area does not react to taps.
		assertFalse(activity.findViewById(R.id.updateUI).isClickable());
	}

	@Test
	public void uploadsTheMcuImageThenRebootsOnOk() throws Exception {
		WatchStandIn watch = watch(MCU_OLD, BLE_NEW);
		stored();
		launch();
		AboutFragment about = about();
		askUpdate();
		press(DialogInterface.BUTTON_POSITIVE);
		// The whole upload has run during press: progress reached 100 and the progress dialog is
		// closed.
		assertEquals(100, about.progressDialog.getProgress());
		assertFalse(about.progressDialog.isShowing());
		assertArrayEquals(raw(R.raw.f_0hr_12_1711151a), watch.image);
		assertEquals(app.getString(R.string.about_uploaded), message());
		// The reboot signal waits for the OK on the uploaded notice.
		assertFalse(watch.rebooted);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(watch.rebooted);
	}

	@Test
	public void onlyADifferentBleVersionUploadsTheBleImage() throws Exception {
		WatchStandIn watch = watch(MCU_NEW, "B_0HR_12_1710011");
		stored();
		launch();
		about();
		activity.findViewById(R.id.updateUI).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// The MCU version matches, so only the BLE image is sent.
		assertArrayEquals(raw(R.raw.b_0hr_12_1711201a), watch.image);
		assertEquals(app.getString(R.string.about_uploaded), message());
	}

	@Test
	public void aChecksumMismatchEndsInOnError() {
		WatchStandIn watch = watch(MCU_OLD, BLE_NEW);
		watch.corruptTransfer = true;
		stored();
		launch();
		about();
		askUpdate();
		press(DialogInterface.BUTTON_POSITIVE);
		// A corrupted transfer sets hasError but not finished, and the watch keeps no image.
		assertTrue(AboutFragment.otaManager.hasError);
		assertFalse(AboutFragment.otaManager.finished);
		assertNull(watch.image);
	}

	@Test
	public void noClosesThePromptAndYesWithoutALinkWarns() {
		WatchStandIn watch = watch(MCU_OLD, BLE_NEW);
		stored();
		launch();
		AboutFragment about = about();
		askUpdate();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		assertNull(about.progressDialog);

		// The link drops after the prompt was refused; a positive answer then shows the
		// disconnected warning and no progress dialog.
		watch.dropLink();
		idle(0);
		askUpdate();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.about_disconnect), message());
		assertNull(about.progressDialog);
	}

	@Test
	public void anImageIsCutIntoBlocksAndChunksAndEndsWithItsChecksum() throws Exception {
		OTAFile file = OTAFile.getByRawFile(app, R.raw.f_0hr_12_1711151a);
		file.setFileBlockSize(240);
		// 1001 counts the appended checksum byte, so the raw image holds 1000 bytes; (1001 + 239)
		// / 240 = 5 blocks and (240 + 19) / 20 = 12 chunks per block.
		assertEquals(1001, file.getNumberOfBytes());
		assertEquals(5, file.getNumberOfBlocks());
		assertEquals(12, file.getChunksPerBlockCount());
		assertEquals(12, file.getBlock(0).length);
		assertEquals(20, file.getBlock(0)[11].length);
		byte[][] last = file.getBlock(4);
		// The last block holds 1001 - 960 = 41 bytes: chunks of 20, 20 and 1.
		assertEquals(3, last.length);
		assertEquals(1, last[2].length);
		byte xor = 0;
		for (int block = 0; block < 5; block++)
			for (byte[] chunk : file.getBlock(block))
				for (byte b : chunk)
					xor ^= b;
		// The checksum is the XOR of every image byte, so the XOR over all bytes including it is
		// 0.
		assertEquals(0, xor);
	}
}
