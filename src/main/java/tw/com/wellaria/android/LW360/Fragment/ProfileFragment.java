/*
 * Shows five profile rows and opens InputActivity when any of them is tapped. onActivityCreated
 * runs after onCreateView has inflated the layout. It gives all five rows one shared listener and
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

public class ProfileFragment extends Fragment {

	private View name;
	private View birthday;
	private View gender;
	private View height;
	private View weight;

	/**
	 * Value views for the five rows. They are found in onActivityCreated but are not set anywhere
	 * in this class.
	 */
	private TextView textName;
	private TextView textBirth;
	private TextView textGender;
	private TextView textHeight;
	private TextView textWeight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		name = getView().findViewById(R.id.lyName);
		birthday = getView().findViewById(R.id.lyBirthday);
		gender = getView().findViewById(R.id.lyGender);
		height = getView().findViewById(R.id.lyHeight);
		weight = getView().findViewById(R.id.lyWeight);

		name.setOnClickListener(inputListener);
		birthday.setOnClickListener(inputListener);
		gender.setOnClickListener(inputListener);
		height.setOnClickListener(inputListener);
		weight.setOnClickListener(inputListener);

		textName = (TextView) getView().findViewById(R.id.nameValue);
		textBirth = (TextView) getView().findViewById(R.id.birthdayValue);
		textGender = (TextView) getView().findViewById(R.id.genderValue);
		textHeight = (TextView) getView().findViewById(R.id.heightValue);
		textWeight = (TextView) getView().findViewById(R.id.weightValue);
	}

	private View.OnClickListener inputListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Bundle data = new Bundle();

			// With only a default branch, every row starts the same InputActivity through an
			// Intent that carries no extras, so the tapped row is not passed on.
			switch (v.getId()) {
			default:
				Intent intent = new Intent(getActivity(), InputActivity.class);
				startActivity(intent);

				break;
			}

		}
	};
}
