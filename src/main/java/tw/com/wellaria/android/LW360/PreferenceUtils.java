/*
 * Holds default profile, goal and device constants and reads and writes string settings in one
 * private SharedPreferences file named by preferNAME. Each key comes from a string resource id
 * through getKey.
 */
package tw.com.wellaria.android.LW360;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

 
	public static final int PROFILE_HEIGHT			= 174;
	public static final int PROFILE_WEIGHT			= 52;
	public static final int PROFILE_MAXHR			= 183;
	public static final boolean PROFILE_GENDER		= true;
	public static final String PROFILE_BIRTHDAY_DEFAULT = "01/01/1980"  ;
	public static final String PROFILE_NAME_DEFAULT = "Jane" ;
	//預設GOAL
	public static final int GOAL_STEP      = 183;
	public static final int GOAL_CALORIE   = 183;
	public static final int GOAL_DISTANCE  = 183;
	
	//預設裝置
	public static final String DEVICE_NAME_DEFAULT = "DEVICE";
	/**
	 * MenuActivity and DeviceApplication compare against these placeholder values to mean no bound
	 * device.
	 */
	public static final String DEVICE_ADDRESS_DEFAULT = "ADDRESS";

	private static final String preferNAME = "HR100";

	private static String getKey(Context context, int keyID) {
		return context.getString(keyID);
	}

	/**
	 * commit writes synchronously on the calling thread before returning.
	 */
	public static void setString(Context context, String value, int keyID) {
		SharedPreferences mPrefs = context.getSharedPreferences(preferNAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(getKey(context, keyID), value);
		ed.commit();
	}

	/**
	 * Returns Default when the key was never written, as on first launch.
	 */
	public static String getString(Context context, int keyID, String Default) {
		SharedPreferences mPrefs = context.getSharedPreferences(preferNAME,
				Context.MODE_PRIVATE);
		return mPrefs.getString(getKey(context, keyID), Default);
	}
}
