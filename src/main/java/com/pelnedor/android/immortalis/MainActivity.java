/*
 * Runs the game inside a WebView after a staged startup, and reports app opens, resumes and
 * once-a-day opens to several analytics libraries. onCreate may first redirect to a branch-switch
 * screen, then sets up MobileAppTracker with a user id kept in shared preferences, reads the
 * Google advertising id on background threads, and checks for the Flash plugin before calling
 * initialize. initialize works as a small state machine: load the layout, then set up sound from
 * the layout XML, then start billing, push registration and the web view; each stage calls
 * initialize with the next state. mInit is set only in the last stage, and the lifecycle methods
 * use it to decide whether to forward calls to Sound, IABManager and GCMManager.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pelnedor.android.adm.ADMManager;
import com.pelnedor.android.billing.amazon.AmazonObserver;
import com.pelnedor.android.branchswitch.BranchSwitchActivity;
import com.pelnedor.android.gcm.GCMManager;
import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.immortalis.mat.IMMMatResponse;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.amazon.device.messaging.ADM;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.facebook.AppEventsLogger;
import com.facebook.LoggingBehavior;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Startup stages passed to initialize. The order is layout, then sound, then web view, because
	 * the sound stage needs the layout XML that the first stage fetches.
	 */
	private static final int STATE_INIT_LAYOUT = 0;
	private static final int STATE_INIT_SOUND = 1;
	private static final int STATE_INIT_WEBVIEW = 2;

	/**
	 * Set once the web view stage has run. Until then the lifecycle methods skip Sound, IABManager
	 * and GCMManager, because none of them has been initialized yet.
	 */
	private boolean mInit = false;
	/**
	 * mIsGCM and mIsADM record which push service was set up in the web view stage; at most one of
	 * them ends up true.
	 */
	private boolean mIsGCM = false;
	private boolean mIsADM = false;
	/**
	 * Set in onStop and cleared in onStart, so the screen density is reapplied only when the
	 * activity comes back from being stopped.
	 */
	private boolean mIsStopped = false;

	/**
	 * Layout XML from a successful GameLoadTask. gameLoadSound sends startup back to the layout
	 * stage while this is null.
	 */
	private String mLayoutXml = null;
	private WebView mWebView = null;
	private GameWebViewClient mGameWebViewClient = null;
	private GameLoadTask mGameLoad = null;

	private ImmortalisApp mApplication = null;
	
	MobileAppTracker mMobileAppTracker = null;
	/**
	 * Parameters attached to every app_resume event: userID, locale and version, all filled in
	 * onCreate.
	 */
	Bundle paramsUserIdMain = new Bundle();
	AppEventsLogger logger = null;

	/**
	 * Replaced in onCreate by the stored refuid or a fresh UUID before any tracker sees it.
	 */
	private	String userId = "12345";
	/**
	 * Stays empty when game.lang is not one of the four languages handled in onCreate.
	 */
	private String locale = "";
	
	public AmazonObserver amazonObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// This runs first, before anything else in onCreate. When branch switching is enabled and
		// this is not a return from that screen, it finishes this activity and starts
		// BranchSwitchActivity, but the rest of onCreate still runs.
		preFilterBranchSwitch();
		
		LogUtil.d(this, "onCreate begins");

		Log.d(TAG, "Starting HasOffers");
		String mptAdvertiserID = GameProperties.getInstance().getProperty("marketing.hasoffers.advertiser", "YOUR_HASOFFERS_ADVERTISER_ID");
		String mptKey = GameProperties.getInstance().getProperty("marketing.hasoffers.key", "YOUR_HASOFFERS_KEY");
		MobileAppTracker.init(this, mptAdvertiserID, mptKey);
		
		// This preferences file holds refuid, version_name_update, last_open_tracked and the
		// branch-switch selections used throughout the class.
		String prefKey = GameProperties.getInstance(this).getProperty("user.pref.key");
		SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		String refUid = prefs.getString("refuid", "");

		String host = GameProperties.getInstance(this).getProperty("game.url");
		String mat_path = GameProperties.getInstance(this).getProperty("game.url.imm.mat");
		// The response handler gets the device UUID plus the game host and path, and is registered
		// before the user id or any event is sent.
		IMMMatResponse response = new IMMMatResponse(UserID.getUUID(this), host, mat_path, getApplicationContext());
		MobileAppTracker.getInstance().setMATResponse(response);
        mMobileAppTracker = MobileAppTracker.getInstance();
		
		logger = AppEventsLogger.newLogger(this);
		Settings.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        LogUtil.d(this, "onCreate app_id " + logger.getApplicationId());
		
		LogUtil.d(this, "onCreate REFUID " + refUid);
		
		// On first launch no refuid is stored, so the UUID is saved and used from then on. Later
		// launches reuse the saved value even if UserID.getUUID would now return something else.
		if("".equals(refUid)) {
			
	        LogUtil.d(this, "onCreate REFUID " + refUid);
			userId = UserID.getUUID(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("refuid", userId);
			editor.commit();
		}
		else {
			userId = refUid;
		}

		mMobileAppTracker.setUserId(userId);
		
		// Google ADID, has to be called in a background thread, therefore we are creating the thread as an inline method.
        final Runnable runnable = new Runnable() {
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
                    LogUtil.d(this, "Google ID Tracking: " + mMobileAppTracker.getGoogleAdvertisingId());
                } catch (IOException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                }
            }
        };

        Thread gaidThread = new Thread(runnable);
        gaidThread.start();
		
		String lang = GameProperties.getInstance().getProperty("game.lang");
		LogUtil.d(this, "onCreate LANG" + lang);
		
		// Maps the language code to the label sent as the locale attribute. For example, "fr"
		// gives "Immortalis - FR - And".
		if(lang.equals("en")){
			locale = "Immortalis - EN - And";
		}else if(lang.equals("ru")){
			locale = "Immortalis - RU - And";
		}else if(lang.equals("fr")){
			locale = "Immortalis - FR - And";
		}else if(lang.equals("de")){
			locale = "Immortalis - DE - And";
		}
		
		SharedPreferences settings = getSharedPreferences(GameProperties.getInstance().getProperty("user.pref.key"), Context.MODE_PRIVATE);
		// Holds the version name recorded on the previous run. Empty means no version has been
		// recorded yet, which this method treats as a first install.
		String version_name_pref = settings.getString("version_name_update", "");
		String versionName = "";
		
		// If the lookup fails, versionName stays "". That value is what gets compared with the
		// stored one and sent in the event bundle.
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			LogUtil.d(this, "onCreate " + versionName);
		} catch (NameNotFoundException e) {
			LogUtil.d(this, "onCreate no version code ");
			e.printStackTrace();
		}
		
		paramsUserIdMain.putString("userID", userId);
		paramsUserIdMain.putString("locale", locale);
		paramsUserIdMain.putString("version", versionName);
		
		// First install only: sets the user id again, starts a second advertising-id lookup, and
		// records the referral sources and install referrer.
		if("".equals(version_name_pref)){
			mMobileAppTracker.setUserId(userId);
			
			// Google ADID, has to be called in a background thread, therefore we are creating the thread as an inline method.
	        final Runnable runnablelast = new Runnable() {
	            public void run() {
	                try {
	                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
	                    mMobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
	                } catch (IOException e) {
	                } catch (GooglePlayServicesNotAvailableException e) {
	                } catch (GooglePlayServicesRepairableException e) {
	                }
	            }
	        };

	        Thread gaidThreadlast = new Thread(runnablelast);
	        gaidThreadlast.start();

			mMobileAppTracker.setReferralSources(this);
			mMobileAppTracker.setInstallReferrer(getPackageName());
		}
		
		// Writes the current version whenever it differs from the stored one, first run included,
		// so this branch runs once per installed version.
		if(!version_name_pref.equals(versionName))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("version_name_update",versionName);
			editor.commit();
			
			Bundle paramsUserIdVersion = new Bundle();
			paramsUserIdVersion.putString("userID", userId);
			paramsUserIdVersion.putString("locale", locale);
			paramsUserIdVersion.putString("versionName", versionName);
			
		}
		
		LogUtil.d(this, "onCreate OVER");
		// app_resume goes to the Facebook logger, Flurry and MAT here at creation, and again in
		// every onResume.
		logger.logEvent("app_resume", paramsUserIdMain);
		FlurryAgent.logEvent("app_resume");
		if(mMobileAppTracker != null) {
			LogUtil.d(this, "onCreate Tracking Not Null");
			mMobileAppTracker.setEventAttribute1(locale);
			mMobileAppTracker.setEventAttribute2(versionName);
			mMobileAppTracker.measureAction("app_resume");
			mMobileAppTracker.measureSession();
		}
		
		AppEventsLogger.activateApp(this);
		
	    // Applied before setContentView so the layout is inflated with the adjusted density.
	    // onStart applies it again after the activity has been stopped.
	    Util.changeScreenDensity(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		mApplication = (ImmortalisApp)getApplication();

		final Intent intent = getIntent();

		Uri storedIntentData = intent.getData();
		
		final String billingProvider = GameProperties.getInstance().getProperty("game.billing").trim().toLowerCase();

		// Instantiate the IABManager. It will be necessary now if 
		// we have intent data.
		final IABManager iabInstance = IABManager.getInstance();
				
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		// Only on screens taller than 568 dp is the back button height scaled, from 64 in
		// proportion. For example, at density 2.0 the threshold is 1136 px, and a 1920 px screen
		// gives 64 × 1920 / 1136 ≈ 108.17, which truncates to 108 px.
		if(size.y > (568f * getResources().getDisplayMetrics().density)) {
			// adjust height
			final ImageButton button = (ImageButton) findViewById(R.id.back_button);
			final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
			params.height = (int) (64f * (size.y / (568f * getResources().getDisplayMetrics().density)));
			button.setLayoutParams(params);
		}
		
		// checkFlash returns false only below API 15 when no Flash package is installed. It has
		// already shown a dialog whose only button quits, so startup is never begun.
		if(!this.checkFlash(this)) {
			LogUtil.w(this, "Cannot load game due to no flash plugin");
		} else {
			initialize(STATE_INIT_LAYOUT);
		}

		LogUtil.d(this, "onCreate ends");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.d(this, "onStart begins");
		// The managers are set up in the web view stage, which runs after an asynchronous load.
		// onStart can therefore run before they exist, and mInit guards against that.
		if(mInit) {
			IABManager.getInstance().onStart();
			if(mIsGCM)
				GCMManager.getInstance().onStart();
		}
		if(mIsStopped) {
			mIsStopped = false;
			Util.changeScreenDensity(this);
		}
		mApplication.getMarketingTracker().onStart(this);

		String lang = GameProperties.getInstance().getProperty("game.lang");
		
		// A Flurry session starts only for the four handled languages, but onStop always calls
		// onEndSession.
		if(lang.equals("en")){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_EN");
		}else if(lang.equals("ru")){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_RU");
		}else if(lang.equals("fr")){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_FR");
		}else if(lang.equals("de")){
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_DE");
		}
		LogUtil.d(this, "onStart ends");
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1001 is passed to IABManager.purchaseResult. Every result, including
		// 1001, is also forwarded to the marketing tracker.
		if(requestCode == 1001) {
			IABManager.getInstance().purchaseResult(requestCode, resultCode, data);
		}
		mApplication.getMarketingTracker().onActivityResult(requestCode, resultCode, data);
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.d(this, "onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		LogUtil.d(this, "onResume");

		// Sound and billing resume only after startup has reached the web view stage.
		if(mInit) {
			Sound.getInstance().startPlayer();
			IABManager.getInstance().onResume();
		}

		// The advertising id is set from a background thread, so this log may show no value yet on
		// an early resume.
		LogUtil.d(this, "Google ID Tracking: " + mMobileAppTracker.getGoogleAdvertisingId());

		// Unlike onCreate, a failed lookup here reports "not_available" as the version attribute.
		String versionName="not_available";
		try {
		    versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		logger.logEvent("app_resume", paramsUserIdMain);
		FlurryAgent.logEvent("app_resume");
		if(mMobileAppTracker != null) {
			mMobileAppTracker.setEventAttribute1(locale);
			mMobileAppTracker.setEventAttribute2(versionName);
			mMobileAppTracker.measureAction("app_resume");
			mMobileAppTracker.measureSession();
		}
		AppEventsLogger.activateApp(this);
		
		mApplication.getMarketingTracker().onResume(this);
		
		// Runs on every resume. The check inside decides whether this resume is the first of a new
		// day.
		checkUniqueDailyLogin();
		
		final String billingProvider = GameProperties.getInstance().getProperty("game.billing").trim().toLowerCase();
		// With Amazon billing, each resume asks PurchasingManager for the user id and for item
		// data on the seven listed SKUs.
		if(billingProvider.equals(IABManager.BILLING_TYPE_AMAZON)) {
			PurchasingManager.initiateGetUserIdRequest();
			final Set<String> skuSet = new HashSet<String>();
			skuSet.add("com.pelnedor.immortalis.1");
			skuSet.add("com.pelnedor.immortalis.2");
			skuSet.add("com.pelnedor.immortalis.3");
			skuSet.add("com.pelnedor.immortalis.4");
			skuSet.add("com.pelnedor.immortalis.5");
			skuSet.add("com.pelnedor.immortalis.6");
			skuSet.add("com.pelnedor.immortalis.7");
			PurchasingManager.initiateItemDataRequest(skuSet);
			Log.v("MainActivity", "Validating SKUs with Amazon");
		}
	}
	
	/**
	 * Sends unique_daily_open to MAT and the Facebook logger when the stored last-open day is
	 * earlier than today, then saves the current time so later resumes on the same day send
	 * nothing.
	 */
	private void checkUniqueDailyLogin() {
		
		String prefKey = GameProperties.getInstance(this).getProperty("user.pref.key");
		SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		
		
		//Get saved time from user
		long timeDifference = prefs.getLong("time_difference_server_device", 0);  
		// A missing timestamp defaults to the present moment. The comparison below then sees the
		// same day unless timeDifference shifts current into a later day.
		long lastTimeLogged =  prefs.getLong("last_open_tracked", new Date().getTime());			
		
		// The stored server-to-device offset, 0 when absent, is added to the device clock. Only
		// current is shifted; the saved value is compared exactly as it was written.
		long current = new Date().getTime() + timeDifference;  
		
		//Compare for difference in years, months or day
		Calendar calendar = Calendar.getInstance();
		// Both timestamps are split with the same default-zone Calendar, so day boundaries follow
		// the device's time zone.
		calendar.setTimeInMillis(lastTimeLogged); 
		int savedTimeYear = calendar.get(Calendar.YEAR);
		int savedTimeMonth = calendar.get(Calendar.MONTH);
		int savedTimeDay = calendar.get(Calendar.DAY_OF_MONTH);	
		
		calendar.setTimeInMillis(current);
		int deviceTimeYear = calendar.get(Calendar.YEAR);
		int deviceTimeMonth = calendar.get(Calendar.MONTH);
		int deviceTimeDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		String versionName="not_available";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Compares year, then month, then day. For example, saved month 11, day 31 against month
		// 0, day 1 of the next year passes on the year test. A saved time later than current never
		// passes.
		if((savedTimeYear < deviceTimeYear) ||
		   ((savedTimeYear == deviceTimeYear) &&
		   ((savedTimeMonth < deviceTimeMonth) || 
		   ((savedTimeMonth == deviceTimeMonth) && (savedTimeDay < deviceTimeDay))))){
			
			//unique_daily_open strategy - start
			MobileAppTracker mat = MobileAppTracker.getInstance();
			// The logger, locale and paramsUserIdMain declared here shadow the fields of the same
			// names, so the fields are left unchanged.
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			
			String locale = "";
			String lang = GameProperties.getInstance().getProperty("game.lang");
			if(lang.equals("en")){
				locale = "Immortalis - EN - And";
			}else if(lang.equals("ru")){
				locale = "Immortalis - RU - And";
			}else if(lang.equals("fr")){
				locale = "Immortalis - FR - And";
			}else if(lang.equals("de")){
				locale = "Immortalis - DE - And";
			}
			
			Bundle paramsUserIdMain = new Bundle();
			String refUid = prefs.getString("refuid", "");
			// Falls back to the userId field when no refuid has been saved.
			if("".equals(refUid)) {
				refUid = userId;
			}
			paramsUserIdMain.putString("userID", refUid);
			
			paramsUserIdMain.putString("locale", locale);
			paramsUserIdMain.putString("version", versionName);
			
			if(mat != null) {
				mat.setUserId(refUid);
				mat.setEventAttribute1(locale);
				mat.setEventAttribute2(versionName);
			}
			
			//update saved time and track daily open time on facebook and hasoffers
			prefs.edit().putLong("last_open_tracked", current).commit();
			mat.measureAction("unique_daily_open");
			logger.logEvent("unique_daily_open", paramsUserIdMain);
		
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		String versionName="not_available";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		LogUtil.d(this, "onPause");
		// Pauses sound and billing only if startup finished. The marketing tracker is paused in
		// every case.
		if(mInit) {
			Sound.getInstance().pausePlayer();
			IABManager.getInstance().onPause();
		}
		mApplication.getMarketingTracker().onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.d(this, "onStop begins");
		// Marks the stop so onStart reapplies the screen density.
		mIsStopped = true;
		// Cancels a load still in progress and drops the reference, so its listener is not relied
		// on afterwards.
		if(mGameLoad != null) {
			mGameLoad.cancel(true);
			mGameLoad = null;
		}
		if(mInit) {
			Sound.getInstance().pausePlayer();
			IABManager.getInstance().onStop();
			if(mIsGCM)
				GCMManager.getInstance().onStop();
		}
		mApplication.getMarketingTracker().onStop(this);
		FlurryAgent.onEndSession(this);
		LogUtil.d(this, "onStop ends");
	}

	@Override
	protected void onDestroy() {

		// Flushes any app events still queued in the Facebook logger before teardown.
		logger.flush();
		String versionName="not_available";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		mApplication.getMarketingTracker().onResume(this); 
		
		super.onDestroy();
		LogUtil.d(this, "onDestroy");
		// The load task is cancelled here but the reference is kept. Sound and IABManager are torn
		// down whether or not startup finished, while GCMManager is torn down only if it was set
		// up.
		if(mGameLoad != null) {
			mGameLoad.cancel(true);
		}
		if(mGameWebViewClient != null) {
			mGameWebViewClient.onDestroy();
		}
		Sound.getInstance().onDestroy();	
		IABManager.getInstance().onDestroy();
		
		if(mIsGCM)
			GCMManager.getInstance().onDestroy();
		
		mApplication.getMarketingTracker().onDestroy(this);
	}
	
	@Override
	public void finish() {
		LogUtil.d(this, "Activity finished");
		super.finish();
	}
	
	/**
	 * Runs one startup stage. The network is checked first on every call, so each stage can stop
	 * at the offline dialog.
	 */
	private void initialize(final int initState) {
		LogUtil.d(this, "Initialize: Step: " + initState);
		// While offline, the dialog's Retry restarts from STATE_INIT_LAYOUT whatever stage was
		// requested, and Quit finishes the activity.
		if(!isConnectedToNetwork()) {
			final NetworkErrorDialog alert = new NetworkErrorDialog(this,
					R.string.error_network_title, R.string.error_network_message);
			LogUtil.e(this, "initialize: showDialog");
			alert.showDialog();
		} else { 
			switch (initState) {
			/*
			 * This section of the switch is meant for loading the user mInit data and
			 * will be done upon initial startup or restart of the game. 
			 * Currently, this only includes the sounds, the layout xml that 
			 * provides the sound file location, and the registrationSuccessful
			 * boolean that returns true if a user is registered.
			 * The information it retrieves will be populated into memory.
			 */
			case STATE_INIT_LAYOUT:
				gameLoadLayout();
				break;
			// When mInit is false, this loads sound and breaks. When it is already true there is
			// no break, so control falls through into the web view stage.
			case STATE_INIT_SOUND:
				if(!mInit) {
					// Retrieve system audio service
					final AudioManager audioManager = (AudioManager) 
							mApplication.getSystemService(Context.AUDIO_SERVICE);
					gameLoadSound();
					break;
				}
			// Marks startup done, then clears both push flags before detecting the push service
			// again.
			case STATE_INIT_WEBVIEW:
				mGameLoad = null;
				mInit = true;
				mIsADM = false;
				mIsGCM = false;
				final String billingProvider = GameProperties.getInstance().getProperty("game.billing").trim().toLowerCase();
				// Google billing is initialized with no observer. Amazon billing gets whatever
				// amazonObserver holds at this point.
				if(billingProvider.equals(IABManager.BILLING_TYPE_GOOGLE)) {
					IABManager.getInstance().init(this, null);
				} else if(billingProvider.equals(IABManager.BILLING_TYPE_AMAZON)) {
					IABManager.getInstance().init(this, amazonObserver);
					// Class.forName checks whether the ADM library is on the classpath; if it is
					// missing, mIsADM stays false. A device with no registration id starts
					// registering.
					try {
						Class.forName("com.amazon.device.messaging.ADM");
						mIsADM = true;
						ADMManager.setContext(this);
						final ADM adm = new ADM(this);
						if(adm.getRegistrationId() == null) {
							adm.startRegister();
						}
					} catch(ClassNotFoundException e){}
				}
				// GCM is tried only when ADM was not set up, and only if the GCMRegistrar class is
				// present and the device runs API 15 or later.
				if(!mIsADM) {
					try {
						 Class.forName("com.google.android.gcm.GCMRegistrar");
						 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							 mIsGCM = true;
							 GCMManager.getInstance().onCreate(this);
						}
					} catch(ClassNotFoundException e) {}
				}
				if(mIsADM) {
					Log.v("PushService", "Amazon");
				} else if(mIsGCM) {
					Log.v("PushService", "Google");
				} else {
					Log.v("PushService", "None");
				}
				// The game page is loaded first, then the marketing SDK is started and told the
				// activity has started.
				configureWebView();
				mApplication.getMarketingTracker().fireOffMarketingSDK(this);
				mApplication.getMarketingTracker().onStart(this);

			    JSONObject json = new JSONObject();
				
			default:
			}
		}
		
	}
	/* 
	 * Load Layout xml, check for registration, and create initial user if needed.
	 * This must be done first to get information needed for loading sounds and
	 * active druid.
	 */
	private void gameLoadLayout() {
		LogUtil.d(this, "Game load user");
		mGameLoad = new GameLoadTask(this);
		try {
			// On success the listener stores the layout XML and moves to the sound stage. On
			// failure it calls the layout stage again, which builds a new GameLoadTask each time.
			mGameLoad.addListener(new GameLoadTask.GameloadListener() {

				@Override
				public void onComplete() {
					LogUtil.d(this, "GameLoadLayout onComplete....");
					if(mGameLoad.isRegistrationSuccessful()) {
						mLayoutXml = mGameLoad.getLayoutXml();
						initialize(STATE_INIT_SOUND);
					} else {
						
						initialize(STATE_INIT_LAYOUT);
					}
				}
			});
			mGameLoad.execute();
		} catch(Exception e) {
			LogUtil.e(this, e.getMessage(), e);
		}

	}
	
	private void gameLoadSound() {
		LogUtil.d(this, "Game load sound");
		// The sound stage needs the layout XML, so without it startup goes back to the layout
		// stage.
		if(mLayoutXml == null){
			initialize(STATE_INIT_LAYOUT);
		}
		else {
			final Sound sound = Sound.getInstance();
			sound.initialize(this, mLayoutXml);
			initialize(STATE_INIT_WEBVIEW);
		}

	}
	
	private boolean checkFlash(final Activity activity) {
		LogUtil.d(this, "Checking if flash is required"); 
		boolean canExecuteable = true;

		// Flash is checked only below API 15; newer devices always pass. The dialog cannot be
		// cancelled, and its only button finishes the activity.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			
			if(!isFlashAvailable(this)) {
				// Flash plugin is not installed
				LogUtil.d(this, "Flash is required but no plugin");
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(R.string.flash_not_available_title);
				alertDialogBuilder.setMessage(R.string.flash_not_available_message);
				alertDialogBuilder.setNegativeButton(R.string.error_quit_button, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}});
				alertDialogBuilder.setCancelable(false);
				final AlertDialog dialog = alertDialogBuilder.create();
				dialog.setOwnerActivity(activity);
				LogUtil.e(this, "checkFlash: show");
				dialog.show();
				canExecuteable = false;
			}
		}
		else {
			LogUtil.d(this, "No flash needed");
		}
		
		return canExecuteable;
	}
	
	private boolean isFlashAvailable(Context context) {
		boolean isInstalled = false;
		try
		{
		    final String flashPackage = "com.adobe.flashplayer";
		    final PackageManager packageManager = context.getPackageManager();
		    
		    // getPackageInfo throws NameNotFoundException when the package is not installed, which
		    // leaves isInstalled false.
		    final PackageInfo pkgInfo = packageManager.getPackageInfo(flashPackage, 0);
		    final String version = pkgInfo.versionName;
		    
		    LogUtil.d(this, "Flash installed: " + version);
		    isInstalled = true;
		}
		catch (NameNotFoundException e)
		{
		    //The Flash Plugin is not installed
			LogUtil.d(this, "Flass not installed");
			// Device model, brand, manufacturer and release are logged only when Flash is missing.
			final StringBuffer buf = new StringBuffer();
			buf.append("Device info: ").append(Build.MODEL)
			.append(", ").append(Build.BRAND)
			.append(", ").append(Build.MANUFACTURER)
			.append(", ").append(Build.VERSION.RELEASE);
		    LogUtil.d(this, buf.toString());
		}
		return isInstalled;
	}
	
	private void configureWebView() {
		LogUtil.d(this, "Configure webview");
		final GameProperties gameProps = GameProperties.getInstance();
		
		// Set up cookie manager to sync
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
		
		mWebView = (WebView) findViewById(R.id.webView);
		mGameWebViewClient = new GameWebViewClient(this);
		mWebView.setWebViewClient(mGameWebViewClient);
		
		LogUtil.d(this, "Build version: " + Build.VERSION.RELEASE);

		String gameUrl = gameProps.getProperty("game.url");
		// Remote WebView debugging is switched on only on KitKat or later, and only when the app
		// is built as debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{ WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); }
		
		// The property is joined to "index" with no separator, so game.url has to end with the
		// path separator.
		mWebView.loadUrl(gameUrl + "index");
	}
	
	private boolean isConnectedToNetwork() {
		final ConnectivityManager connectivityManager = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as not connected.
		return networkInfo != null ? connectivityManager.getActiveNetworkInfo().isConnected() : false;
		

	}
	
	/**
	 * A non-cancellable dialog shown when startup finds no network. Retry reruns initialize from
	 * the layout stage, and Quit finishes the activity.
	 */
	private class NetworkErrorDialog {
		private int mTitle = -1;
		private int mMessage = -1;
		private MainActivity mActivityContext = null;
		private AlertDialog mAlertDialog = null;
		/**
		 * Never changed in this class, so the Retry button is always added.
		 */
		private boolean mPositiveButtonEnabled = true;

		public NetworkErrorDialog(final MainActivity mActivityContext,
				int title, int message) {
			super();
			this.mActivityContext = mActivityContext;
			this.mTitle = title;
			this.mMessage = message;
		}

		public void showDialog() {
			AlertDialog.Builder alertDialogBuilder = 
					new AlertDialog.Builder(mActivityContext);
			alertDialogBuilder.setTitle(mTitle);
			alertDialogBuilder.setMessage(mMessage);
			if(mPositiveButtonEnabled) {
				alertDialogBuilder.setPositiveButton(R.string.error_retry_button,
						new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry goes back through initialize, which checks the network again, so a
						// repeated failure shows a new dialog.
						mActivityContext.initialize(STATE_INIT_LAYOUT);
						
					}
				});
			}
			alertDialogBuilder.setNegativeButton(R.string.error_quit_button,
					new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivityContext.finish();
				}
			});
			alertDialogBuilder.setCancelable(false);
			mAlertDialog = alertDialogBuilder.create();
			mAlertDialog.setOwnerActivity(mActivityContext);
			LogUtil.e(this, "showDialog: show");
			mAlertDialog.show();
		}	
	}
	
	public void refreshWebpage() {
		if(mWebView != null) {
			// Calls the page's refreshFunc through a javascript: URL. It does nothing until
			// configureWebView has assigned mWebView.
			mWebView.loadUrl("javascript:refreshFunc();");
		}
	}
	
	public void loadLogin() {
		// Restarts the whole startup sequence at the layout stage, including the network check.
		initialize(STATE_INIT_LAYOUT);
	}
	
	/**
	 * Reads the branch-switch flag and the host, branch and environment extras. When switching is
	 * enabled, it saves those extras to preferences, reloads GameProperties and deletes the HTTP
	 * cookie.
	 */
	private void preFilterBranchSwitch() 
	{
		Intent intent = new Intent(this, BranchSwitchActivity.class);
		Intent intent_back = this.getIntent();
		// Boolean.valueOf(String) is true only for "true", ignoring case. A missing property gives
		// false.
		Boolean branch_switch_enabled = Boolean.valueOf(GameProperties.getInstance(this).getProperty("game.branchswitch.enabled"));
		Boolean back_from_branch_switch = intent_back.getBooleanExtra(BranchSwitchActivity.EXTRA_RETURN_FROM_BRANCH_SWITCH, false);

		String data = GameProperties.getInstance(this).getProperty("game.branchswitch.enabled");
		Log.d(null, "----- branch switch: " + data);
		Log.d(null, "----- host: " + intent_back.getStringExtra(BranchSwitchActivity.EXTRA_HOST));
		Log.d(null, "----- branch: " + intent_back.getStringExtra(BranchSwitchActivity.EXTRA_BRANCH));
		
		if(branch_switch_enabled == true && back_from_branch_switch == false)
		{
			finish();
			startActivity(intent);
		}
		
		// This also runs on the redirecting pass. getStringExtra returns null for any extra that
		// is missing, and that null is what putString receives.
		if(branch_switch_enabled == true)
		{
			String branch_switch_host = intent_back.getStringExtra(BranchSwitchActivity.EXTRA_HOST);
			String branch_switch_branch = intent_back.getStringExtra(BranchSwitchActivity.EXTRA_BRANCH);
			String branch_switch_env = intent_back.getStringExtra(BranchSwitchActivity.EXTRA_ENVIRONMENT);
			
			String prefKey = GameProperties.getInstance().getProperty("user.pref.key");
			SharedPreferences prefs = getSharedPreferences(prefKey, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();	
			editor.putString(BranchSwitchActivity.SELECTED_HOST, branch_switch_host);
			editor.putString(BranchSwitchActivity.SELECTED_BRANCH, branch_switch_branch);
			editor.putString(BranchSwitchActivity.SELECTED_ENVIRONMENT, branch_switch_env);
			editor.commit();
			
			GameProperties.reinitialize(this.getApplication());
			HTTPRequest.deleteCookie();
		}
	}
}
