package ch.ixvozo.gpstrackerv2.SessionManagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ch.ixvozo.gpstrackerv2.LoginPage;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Wraps the "GpsTracker" preferences. Every value except the login flag is stored as a string, and
 * each setter commits synchronously.
 */
public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;

	// Editor for Shared preferences
	SharedPreferences.Editor editor;

	// Context
	Context _context;

	// Shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;

	// Sharedpref file name
	private static final String PREF_NAME = "GpsTracker";

	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsLoggedIn";

	// User id (make variable public to access from outside)
	public static final String KEY_USERID = "UserId";


	// Code (make variable public to access from outside)
	public static final String KEY_CODE = "code";

	// Description (make variable public to access from outside)
	public static final String KEY_DESCRIPTION = "description";

	// Starttime (make variable public to access from outside)
	public static final String KEY_STARTTIME = "starttime";

	/**
	 * Previous start time written by setStarttime. cleanSession prefers it over KEY_STARTTIME when
	 * checking for a timeout.
	 */
	public static final String KEY_STARTTIMELAST = "starttimelast";

	// Sync time (make variable public to access from outside)
	public static final String KEY_SyncTime = "synctime";

	// Sync distance (make variable public to access from outside)
	public static final String KEY_SyncDistance = "syncdistance";

	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		// One editor is shared by all methods, and every write path commits it.
		editor = pref.edit();
	}

	/**
	 * Create login session
	 * */
	public void createLoginSession(String p_code, String p_description ,String p_synctime, String p_syncdistance){

		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);

		// Storing code in pref
		editor.putString(KEY_CODE, p_code);

		// Storing description in pref
		editor.putString(KEY_DESCRIPTION, p_description);

		// Storing sync time in pref
		editor.putString(KEY_SyncTime, p_synctime);

		// Storing sync distance in pref
		editor.putString(KEY_SyncDistance, p_syncdistance);

		// Resetting start time in pref
		editor.putString(KEY_STARTTIME, null);

		// commit changes
		editor.commit();
	}

	/**
	 * change description data
	 * */
	public void setBaseData(String p_description ,String p_synctime, String p_syncdistance){
		// Storing description in pref
		editor.putString(KEY_DESCRIPTION, p_description);
		// Storing sync time in pref
		editor.putString(KEY_SyncTime, p_synctime);
		// Storing sync distance in pref
		editor.putString(KEY_SyncDistance, p_syncdistance);
		// commit changes
		editor.commit();
	}

	/**
	 * set starttime on current time
	 * */
	public void setStarttime(String p_starttime){
		// keep the previous start time
		editor.putString(KEY_STARTTIMELAST, pref.getString(KEY_STARTTIME,null));

		// Storing start time in pref
		editor.putString(KEY_STARTTIME, p_starttime);
		// commit changes
		editor.commit();
	}


	/**
	 * get a UserId of a userId dont exist create one
	 * */
	public String getUserId(Context p_context){
		// get userid as string
		String id = pref.getString(KEY_USERID, null);
		// A missing id is generated once and then stored for later calls.
		if (id == null) {
			try {
				id = Installation.id(p_context);
			} catch (Exception e) {
				// On failure null is stored, which removes the key, so the next call tries again;
				// callers may get null.
				id = null;
			}

			// Storing userid as string in pref
			editor.putString(KEY_USERID, id);
			// commit changes
			editor.commit();
		}
		return id;
	}



	public void setIsLogin(Boolean p_isLogin){
		editor.putBoolean(IS_LOGIN, p_isLogin);
		editor.commit();
	}

	/**
	 * Get a map of all saved data
	 * @return stammData
	 * */
	public HashMap<String, String> getMasterData(){
		// Without stored values the sync time defaults to "2" minutes and the distance to "100".
		// Code, description and start time may be null.
		HashMap<String, String> stammData = new HashMap<String, String>();
		// CODE
		stammData.put(KEY_CODE, pref.getString(KEY_CODE, null));
		//Description
		stammData.put(KEY_DESCRIPTION, pref.getString(KEY_DESCRIPTION, null));

		//SyncTime
		stammData.put(KEY_SyncTime, pref.getString(KEY_SyncTime, "2"));

		//SyncDistance
		stammData.put(KEY_SyncDistance, pref.getString(KEY_SyncDistance, "100"));

		//Starttime
		stammData.put(KEY_STARTTIME, pref.getString(KEY_STARTTIME, null));

		// return data
		return stammData;
	}

	/**
	 * Check login method wil check user login status
	 * If false it will redirect user to login page
	 * Else won't do anything
	 * */
	public void checkLogin(){
		// Check login status
		if(!this.isLoggedIn()){
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, LoginPage.class);
			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Staring Login Activity
			_context.startActivity(i);
		}

	}

	/**
	 * Clear session details
	 * */
	public void logoutUser(){
		// Clearing all data from Shared Preferences
		editor.clear();
		// Clearing also removes the user id, so the next getUserId generates a new one.
		editor.commit();

		// After logout redirect user to Loing Activity
		Intent i = new Intent(_context, LoginPage.class);
		// Closing all the Activities
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Add new Flag to start new Activity
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Staring Login Activity
		_context.startActivity(i);
	}

	/**
	 * Quick check for login
	 * **/
	// Get Login State
	public boolean isLoggedIn(){
		// False when the flag has never been stored.
		return pref.getBoolean(IS_LOGIN, false);
	}

	/**
	 * Quick check whether a session has been started
	 * **/
	public boolean isSessionStart(){
		// An empty start time counts as started here, whereas MainPage's button switch treats it
		// as not started.
		return (pref.getString(KEY_STARTTIME,null) != null)?true:false;
	}

	/**
	 * Clears all preferences once the reference start time is an hour old or older. With no start
	 * time stored, nothing happens.
	 */
	public void cleanSession(){
		Timestamp sartLastime = null;
		if(pref.getString(KEY_STARTTIMELAST, null) != null){sartLastime = new Timestamp(Long.parseLong(pref.getString(KEY_STARTTIMELAST, null)));}
		else if(pref.getString(KEY_STARTTIME, null) != null) { sartLastime = new Timestamp(Long.parseLong(pref.getString(KEY_STARTTIME, null))); }

		Timestamp now = new Timestamp(Calendar.getInstance().getTime().getTime());

		// 1000*60*60 = 3600000 ms, one hour; this fits in int arithmetic.
		Long sessionTimeOut= Long.valueOf(1000*60*60);
		Timestamp nowSessionTimeOut = new Timestamp((now.getTime()-sessionTimeOut));

		// Equal to the cutoff also clears, e.g. a start exactly 3600000 ms ago.
		if(sartLastime != null)
		if(sartLastime.getTime() <= nowSessionTimeOut.getTime()){
			// Clearing all data from Shared Preferences
			editor.clear();
			editor.commit();
		}
	}
}
