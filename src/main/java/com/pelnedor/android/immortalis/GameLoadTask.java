/*
 * Runs game startup off the UI thread. It first shows a modal spinner, then registers the encoded
 * user ID with the game server. From the server's reply it logs an "unique_daily_open" event with
 * two tracking libraries at most once per calendar day, and then reads the raw sound resource as
 * text. isRegistrationSuccessful is true only when registration returned a response and the sound
 * text was read, and getLayoutXml then holds that text. onPostExecute closes the spinner and
 * notifies the one listener, which is the point where those results can be read.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.DeviceId;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.facebook.AppEventsLogger;
import com.mobileapptracker.MobileAppTracker;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLoadTask extends AsyncTask<Void, Void, Void> {
	
	private Activity mActivity = null;
	private ProgressDialog mProgressDialog = null;
	private boolean mSuccess = false;
	private String mLayoutXml = null;
	/**
	 * Holds a single listener, so each addListener call replaces the previous one.
	 */
	private GameloadListener mListener;
	
	public GameLoadTask(Activity activity) {
		mActivity = activity;
	}
	
	public boolean isRegistrationSuccessful() {
		return mSuccess;
	}
	
	public String getLayoutXml() {
		return mLayoutXml;
	}
	
	public void addListener(GameloadListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(mActivity.getString(R.string.dialog_load_message));
		mProgressDialog.show();
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		// The ID is URL-encoded here for logging and tracking. register then encrypts and encodes
		// this encoded form again.
		String userId = UserID.getUUID(mActivity.getApplicationContext()); 
		
		try {
			userId = URLEncoder.encode(userId, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			LogUtil.e(this, e.getMessage(), e);
		}

		LogUtil.d(this, "UserID : " + userId);
		
		String response = register(userId);

		LogUtil.i(this, "register response: " + response);
		
		// When registration fails, the sound layout is never read, so getLayoutXml stays null.
		if (response == null) {
			LogUtil.e(this, "Failed game registration");
			mSuccess = false;
		} else {

			try {
				JSONObject jo = new JSONObject(response);
				JSONObject marketingValues = jo.getJSONObject("last_login_marketing");

				// A missing key makes getBoolean or getJSONObject throw JSONException, which skips
				// all tracking but still lets the layout load.
				Boolean trackedAlready = marketingValues.getBoolean("account_already_logined");

				if(!trackedAlready){

					// The server's "date" is treated as epoch milliseconds.
					Date serverDate = new Date(marketingValues.getLong("date"));

					this.mActivity.getSharedPreferences("last_open_tracked", Context.MODE_PRIVATE);

					String prefKey =GameProperties.getInstance(this.mActivity).getProperty("user.pref.key");
					SharedPreferences prefs = mActivity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
					long savedDateMillis = prefs.getLong("last_open_tracked",0);
					// Server clock minus device clock in milliseconds. For example, a server time
					// of 10000 and a device time of 9000 give 1000.
					long timeDifference = serverDate.getTime()-(new Date().getTime());

					MobileAppTracker mat = MobileAppTracker.getInstance();
					AppEventsLogger logger = AppEventsLogger.newLogger(this.mActivity);

					String lang = GameProperties.getInstance().getProperty("game.lang");
					// Stays empty for any language other than the four listed.
					String locale = "";

					if (lang.equals("en")){
						locale = "Immortalis - EN - And";
					} else if (lang.equals("ru")){
						locale = "Immortalis - RU - And";	
					} else if (lang.equals("fr")){
						locale = "Immortalis - FR - And";	
					} else if (lang.equals("de")){
						locale = "Immortalis - DE - And";	
					}

					Bundle paramsUserIdMain = new Bundle();

					// A stored "refuid" wins; when none is stored, the encoded user ID stands in.
					String refUid = prefs.getString("refuid", "");
					if("".equals(refUid)){
						refUid=userId;
					}
					paramsUserIdMain.putString("userID", refUid);
					paramsUserIdMain.putString("locale", locale);
					if(mat!=null){
					  	mat.setUserId(refUid);
					    mat.setEventAttribute1(locale);
					}
					
				    //first run
					if(savedDateMillis == 0){
						mat.measureAction("unique_daily_open");
						logger.logEvent("unique_daily_open", paramsUserIdMain);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("last_open_tracked", serverDate.getTime());
						editor.putLong("time_difference_server_device", timeDifference);
						editor.commit();
					} else {
						Date savedDate = new Date(savedDateMillis);
						
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(savedDate);
						// Calendar uses the device's default time zone, so the day boundary comes
						// from that zone and not from the server's.
						int savedDay = calendar.get(Calendar.DAY_OF_MONTH);
						int savedMonth = calendar.get(Calendar.MONTH);
						int savedYear = calendar.get(Calendar.YEAR);
						
						calendar.setTime(serverDate);
						int serverDay = calendar.get(Calendar.DAY_OF_MONTH);
						int serverMonth = calendar.get(Calendar.MONTH);
						int serverYear = calendar.get(Calendar.YEAR);
						
						//check if saved date is earlier (year+month+day)
						if (savedYear < serverYear || (savedYear == serverYear && (savedMonth < serverMonth || 
							(savedMonth == serverMonth && savedDay < serverDay)))) {
							// The comparison is lexicographic on year, then month, then day. A
							// saved month of 3 with day 30 against a server month of 4 with day 1
							// in the same year counts as a new day, even though 30 > 1.
							mat.measureAction("unique_daily_open");
							logger.logEvent("unique_daily_open", paramsUserIdMain);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("last_open_tracked", serverDate.getTime());
							editor.putLong("time_difference_server_device", timeDifference);
							editor.commit();
						}
					}
						
				}
			} catch (JSONException e) {
				// JSON errors are only printed. Success still depends on the sound layout below.
				e.printStackTrace();
			}

			mLayoutXml = loadSoundLayout();
			if (mLayoutXml != null) {
				mSuccess = true;
			}
		}
		
		return null;		
	}
	
	/**
	 * Reads R.raw.sound line by line and ends every line, including the last, with the system line
	 * separator. Returns null on any read error.
	 */
	private String loadSoundLayout() 
	{
		StringBuilder contents = new StringBuilder();
		String sep = System.getProperty("line.separator");
		BufferedReader input;
		
		try 
		{
			InputStream is = mActivity.getResources().openRawResource(R.raw.sound);
			// The stream is read with the platform default charset through an 8192-character
			// buffer.
			input = new BufferedReader(new InputStreamReader(is), 8192);
		
			try {
				for (String line = input.readLine(); line != null; line =input.readLine()) 
				{
					contents.append(line);
					contents.append(sep);
				}
			} 
			finally 
			{
				// Closing in finally releases the resource stream even when readLine throws.
				input.close();
			}
		}
		catch (FileNotFoundException ex) 
		{
			LogUtil.e(this, "Couldn't find the file " + ex);
			return null;
		}
		catch (IOException ex)
		{
			LogUtil.e(this, "Error reading file " + ex);
			return null;
		}

		return contents.toString();
	}
	
	/**
	 * Encrypts the ID with the configured key and URL-encodes the result. It then posts it both in
	 * the query string and as a form parameter, along with the OS type and MAC address. Any
	 * exception, including one from the post, yields null.
	 */
	private String register(String userId) {
		
		String response = null;
		
		// check for device activity on game server
		GameProperties gameProps = GameProperties.getInstance();
		String gameURL = gameProps.getProperty("game.url");
		String appVersion = gameProps.getProperty("game.app.version");
		
		LogUtil.d(this, "gameURL: " + gameURL);
		LogUtil.d(this, "appVersion: " + appVersion);

		try {
			String encryptKey = GameProperties.getInstance().getProperty("game.encrypt_key");

			userId = Util.encryptString(encryptKey, userId);
			userId = URLEncoder.encode(userId, "UTF-8");

			Map<String, String> params = new HashMap<String, String>();

			// Encoding turns the slash into %2F, so the value travels as a single parameter.
			String urlpara = URLEncoder.encode("login/register", "UTF-8");
			String mac = DeviceId.getInstance(mActivity.getApplicationContext()).getMacAddress();
			// The path is appended straight onto game.url, so that property is expected to end
			// with a slash.
			String registerUrl = gameURL + "login/register/?social_id=" + userId + "&urlpara=" + urlpara + "&app_version=" + gameProps.getProperty("game.app.version");
			params.put("app_version", appVersion);
			params.put("urlpara", urlpara);
			params.put("social_id", userId);
			params.put("os_type", "android");
			params.put("mac", mac);

			LogUtil.d(this, "Register URL: " + registerUrl);
			LogUtil.d(this, "Registering & login user " + userId);

			response = Util.post(mActivity, registerUrl, params);

		} catch (Exception e) {
			LogUtil.e(this, e.getMessage(), e);
			response = null;
		}
		
		return response;
	}
	
	/**
	 * Left empty because doInBackground never publishes progress.
	 */
	@Override
	protected void onProgressUpdate(Void... values) {
		
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		LogUtil.i(this, "onPostExecute");
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			// Cleared after dismissing so that a later call can't dismiss the same dialog twice.
			mProgressDialog = null;
		}
		
		if (mListener != null) {
			mListener.onComplete();
		}
	}
	
	public interface GameloadListener {
		
		public void onComplete();
	}

}
