/*
 * Shows six settings rows and opens InputActivity when any of them is tapped. onActivityCreated
 * runs after onCreateView has inflated the layout. It gives all six rows one shared listener and
 * looks up the value text views, which nothing in this class writes to.
 */
package tw.com.wellaria.android.LW360.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tw.com.wellaria.android.LW360.InputActivity;
import tw.com.wellaria.android.LW360.R;

public class MostlinkFragment extends Fragment {

	private View frequency;
	private View group;
	private View rate;
	private View power;
	private View time;
	private View aes128;

	/**
	 * Value views for the six rows. They are found in onActivityCreated but are not set anywhere
	 * in this class.
	 */
	private TextView textFrequency;
	private TextView textGroup;
	private TextView textRate;
	private TextView textPower;
	private TextView textTime;
	private TextView textAES128;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_mostlink, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		frequency = getView().findViewById(R.id.lyFrequency);
		group = getView().findViewById(R.id.lyGroupID);
		rate = getView().findViewById(R.id.lyRate);
		power = getView().findViewById(R.id.lyPower);
		time = getView().findViewById(R.id.lyTime);
		aes128 = getView().findViewById(R.id.lyAES128);

		frequency.setOnClickListener(inputListener);
		group.setOnClickListener(inputListener);
		rate.setOnClickListener(inputListener);
		power.setOnClickListener(inputListener);
		time.setOnClickListener(inputListener);
		aes128.setOnClickListener(inputListener);

		textFrequency = (TextView) getView().findViewById(
				R.id.textMost_frequency);
		textGroup = (TextView) getView().findViewById(R.id.textMost_groupID);
		textRate = (TextView) getView().findViewById(R.id.textMost_rate);
		textPower = (TextView) getView().findViewById(R.id.textMost_power);
		textTime = (TextView) getView().findViewById(R.id.textMost_time);
		textAES128 = (TextView) getView().findViewById(R.id.textMost_aes128);
	}

	private View.OnClickListener inputListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The switch has only a default branch, so every row, whatever its id, starts
			// InputActivity with an Intent that carries no extras. The new activity cannot tell
			// from that Intent which row was tapped.
			switch (v.getId()) {
			default:
				Intent intent = new Intent(getActivity(), InputActivity.class);
				startActivity(intent);

				break;
			}

		}
	};
}
