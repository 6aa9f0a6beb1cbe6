package tw.com.wellaria.android.LW360;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left drawer behind the activity's content: opening slides the content right by the drawer's
 * width and shows the menu in the space it leaves.
 */
public class SimpleSideDrawer {

	private final Activity mActivity;
	private final int mDrawerWidth;
	private View mBehind;
	private View mAbove;
	private boolean mClosed = true;

	public SimpleSideDrawer(Activity activity) {
		mActivity = activity;
		mDrawerWidth = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
	}

	/**
	 * Puts the layout behind the content view that the activity has set, so that the activity's
	 * findViewById finds the menu's views.
	 */
	public void setLeftBehindContentView(int layoutId) {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		mAbove = content.getChildAt(0);
		content.removeView(mAbove);

		FrameLayout frame = new FrameLayout(mActivity);
		mBehind = LayoutInflater.from(mActivity).inflate(layoutId, frame, false);
		mBehind.setVisibility(View.INVISIBLE);
		frame.addView(mBehind, new FrameLayout.LayoutParams(mDrawerWidth,
				ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(mAbove);
		content.addView(frame);
	}

	public boolean isClosed() {
		return mClosed;
	}

	public void toggleLeftDrawer() {
		if (mClosed)
			open(mDrawerWidth);
		else
			closeLeftSide();
	}

	public void closeLeftSide() {
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.INVISIBLE);
		mClosed = true;
	}

	/** Opens the menu over the whole screen, the content moved out of sight. */
	public void fillLeftSide() {
		mBehind.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		mBehind.requestLayout();
		open(mActivity.getResources().getDisplayMetrics().widthPixels);
	}

	/** Gives the menu back its drawer width. */
	public void resizeLeftSide() {
		mBehind.getLayoutParams().width = mDrawerWidth;
		mBehind.requestLayout();
		if (!mClosed)
			open(mDrawerWidth);
	}

	private void open(int offset) {
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(offset);
		mClosed = false;
	}
}
