/*
 * Shows three goal rows, step, calorie and distance, with values taken from PreferenceUtils' GOAL
 * fields, and opens InputActivity when any row is tapped.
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
import tw.com.wellaria.android.LW360.PreferenceUtils;
import tw.com.wellaria.android.LW360.R;

/**
 * Three goal rows showing the default goals, each of which opens InputActivity.
 */
public class GoalFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_goal, container, false);
	}

	/**
	 * The rows are wired here rather than in onCreateView because getView() only returns the
	 * inflated layout after onCreateView has returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getView().findViewById(R.id.lyStep).setOnClickListener(inputListener);
		getView().findViewById(R.id.lyCalorie).setOnClickListener(inputListener);
		getView().findViewById(R.id.lyDistance).setOnClickListener(inputListener);

		((TextView) getView().findViewById(R.id.stepValue)).setText(String.valueOf(PreferenceUtils.GOAL_STEP));
		((TextView) getView().findViewById(R.id.calorieValue)).setText(String.valueOf(PreferenceUtils.GOAL_CALORIE));
		((TextView) getView().findViewById(R.id.distanceValue)).setText(String.valueOf(PreferenceUtils.GOAL_DISTANCE));
	}

	/**
	 * One listener serves all three rows and starts InputActivity with no extras, so the input
	 * screen is not told which goal was tapped.
	 */
	private View.OnClickListener inputListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivity(new Intent(getActivity(), InputActivity.class));
		}
	};
}
