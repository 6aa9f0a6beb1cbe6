/*
 * Lists the files in the Download folder of external storage and lets the user tick at most one of
 * them. getFileDirectory fills fileList first. listInit then hands that same list to a
 * LoRaFileAdapter and sets a click handler that keeps the adapter's select index and its
 * mCheckBoxSelected map in step.
 */
package tw.com.wellaria.android.LW360.Fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import tw.com.wellaria.android.LW360.Adapter.LoRaFileAdapter;
import tw.com.wellaria.android.LW360.R;

public class LorawanFragment extends Fragment {

	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Shared with the adapter built in listInit, so it must be filled before that call for the
	 * first display to show the files.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	private ListView listview;
	private LoRaFileAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_lorawan, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getFileDirectory();
		listInit();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private void getFileDirectory() {
		// The fragment is reused when the screen is opened again, so the last listing goes first.
		fileList.clear();
		final File filePath = new File(
				Environment.getExternalStorageDirectory() + "/Download");

		// 建立需要過濾的副檔名
		FilenameFilter filter = new FilenameFilter() {
			// 這裡是所有需要顯示的檔案格式
			private String[] filter = { "bmp", "gif", "jpg", "png" };

			@Override
			public boolean accept(File dir, String filename) {
				// Matches an extension anywhere in the name, not only at the end: "png_notes.txt"
				// passes because it contains "png".
				for (int i = 0; i < filter.length; i++) {
					if (filename.indexOf(filter[i]) != -1) {
						return true;
					}
				}
				return false;
			}
		};

		// listFiles() returns null when the path is not a directory or cannot be read, and the
		// list then stays empty. Directories are skipped below.
		File[] files = filePath.listFiles();
		if (files == null) {
			return;
		}

		// 將所有檔案存入list中
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {

			} else {
				fileList.add(files[i]);
			}
		}
	}

	private void listInit() {
		adapter = new LoRaFileAdapter(this.getActivity(), fileList);
		listview = (ListView) getView().findViewById(R.id.listLoRa);
		listview.setAdapter(adapter);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				LoRaFileAdapter.ViewHolder vHolder = (LoRaFileAdapter.ViewHolder) view.getTag();

				// Read before any change, because it names the row ticked before this click.
				// Example: with select at 2, tapping row 5 clears row 2, ticks row 5 and sets
				// select to 5. Tapping row 5 again unticks it and sets select to -1.
				int select = adapter.select;
				vHolder.cb.toggle();

				/* 把前次點選的checkbox值設為false */
				if (select != -1)
					adapter.mCheckBoxSelected.put(select, false);

				adapter.mCheckBoxSelected.put(position, vHolder.cb.isChecked());

				if (vHolder.cb.isChecked())
					adapter.select = position;
				else
					adapter.select = -1;

				// Redraws every row, so a row unticked only through the map also shows its new
				// state.
				adapter.notifyDataSetChanged();

			}
		});
	}
}
