package tw.com.wellaria.android.LW360.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.wellaria.android.LW360.R;

/**
 * Lists files by name, each with a box that shows whether it is the ticked one.
 */
public class LoRaFileAdapter extends BaseAdapter {

	/** The ticked position, -1 when none is. */
	public int select = -1;
	/** Position to ticked state; the fragment keeps it and the rows follow it. */
	public HashMap<Integer, Boolean> mCheckBoxSelected = new HashMap<Integer, Boolean>();

	private final ArrayList<File> mFiles;
	private final LayoutInflater mInflater;

	public static class ViewHolder {
		public TextView name;
		public CheckBox cb;
	}

	public LoRaFileAdapter(Context context, ArrayList<File> files) {
		mInflater = LayoutInflater.from(context);
		mFiles = files;
	}

	@Override
	public int getCount() {
		return mFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_lora_file, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.textFileName);
			holder.cb = (CheckBox) view.findViewById(R.id.checkFile);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.name.setText(mFiles.get(position).getName());
		holder.cb.setChecked(Boolean.TRUE.equals(mCheckBoxSelected.get(position)));
		return view;
	}
}
