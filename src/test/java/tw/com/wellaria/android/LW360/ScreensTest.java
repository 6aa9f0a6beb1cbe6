/*
 * Robolectric tests of the setting screens reached from the drawer. They check that each row
 * starts InputActivity, that InputActivity finishes on its done button, and that the LoRaWAN
 * screen lists the files in external storage's Download folder with at most one ticked.
 */
package tw.com.wellaria.android.LW360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

	private void rowsOpenInput(int screen, int... rows) {
		open(screen);
		for (int row : rows) {
			activity.findViewById(row).performClick();
			// getNextStartedActivity removes the intent it returns, so each click is matched to
			// the one activity it started, and a click that starts nothing fails on null.
			assertEquals(InputActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingRowsOpenTheInputScreen() {
		launch();
		rowsOpenInput(R.id.lyProfile, R.id.lyName, R.id.lyBirthday, R.id.lyGender, R.id.lyHeight, R.id.lyWeight);
		rowsOpenInput(R.id.lyGoal, R.id.lyStep, R.id.lyCalorie, R.id.lyDistance);
		assertEquals(String.valueOf(PreferenceUtils.GOAL_STEP), text(R.id.stepValue));
		rowsOpenInput(R.id.lyMOSTLink, R.id.lyFrequency, R.id.lyGroupID, R.id.lyRate, R.id.lyPower, R.id.lyTime,
				R.id.lyAES128);
	}

	@Test
	public void inputScreenHasAFieldAndClosesOnOk() {
		InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
		assertTrue(input.findViewById(R.id.editInput) instanceof EditText);
		input.findViewById(R.id.buttonDone).performClick();
		assertTrue(input.isFinishing());
	}

	@Test
	public void loRaWanListsDownloadedFilesAndKeepsOneTicked() throws Exception {
		// The folder must not be listed, so two rows are expected for the two files.
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		assertTrue(new File(download, "folder").mkdirs());
		assertTrue(new File(download, "a.bin").createNewFile());
		assertTrue(new File(download, "b.bin").createNewFile());
		launch();
		open(R.id.lyLoRaWan);
		ListView list = (ListView) activity.findViewById(R.id.listLoRa);
		assertEquals(2, list.getCount());

		// Each pair is the position tapped and the row expected ticked. Tapping 0 ticks the first
		// file and tapping 1 moves the tick to the second. Tapping 1 again unticks it, and -1
		// matches no row, so none stays ticked.
		int[][] taps = {{0, 0}, {1, 1}, {1, -1}};
		for (int[] tap : taps) {
			// The position is passed again as the item id.
			list.performItemClick(list.getChildAt(tap[0]), tap[0], tap[0]);
			idle(0);
			for (int i = 0; i < 2; i++) {
				TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textFileName);
				CheckBox box = (CheckBox) list.getChildAt(i).findViewById(R.id.checkFile);
				assertEquals(name.getText() + " after tapping " + tap[0], i == tap[1], box.isChecked());
			}
		}

		// Leaving and coming back rebuilds the list, which must still hold the same two rows.
		open(R.id.lyToday);
		open(R.id.lyLoRaWan);
		assertEquals(2, ((ListView) activity.findViewById(R.id.listLoRa)).getCount());
	}

	@Test
	public void loRaWanWithoutADownloadFolderListsNothing() {
		// No Download folder is created here, so the list must come up empty.
		launch();
		open(R.id.lyLoRaWan);
		assertEquals(0, ((ListView) activity.findViewById(R.id.listLoRa)).getCount());
	}
}
