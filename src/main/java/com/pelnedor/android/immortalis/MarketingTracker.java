/*
 * Collects game marketing events and forwards them to the MobileAppTracker (HasOffers), Facebook
 * AppEventsLogger and Flurry SDKs through one shared instance. initialize builds that instance
 * once from the Application. Construction loads or creates a persistent user id and prepares a
 * bundle of user id, locale label and app version. getInstance returns the instance, or null
 * before initialize. fireOffMarketingSDK then records the main activity and, when game properties
 * enable it, sets up MobileAppTracker. Most track methods refresh the Google advertising id on a
 * background thread that reads that activity, so fireOffMarketingSDK must run before them. A
 * trackPurchase call stores the price that onActivityResult later reports.
 */
package com.pelnedor.android.immortalis;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructor is private, so the only instance comes from initialize.
 */
public class MarketingTracker implements IMarketingTracker {
    private static final String TAG = "MarketingTracker";
    private static final String REGISTER_LABEL = "Register";

    /**
     * Stays null until initialize runs; getInstance hands back whatever is stored here.
     */
    private static MarketingTracker sInstance = null;

    /**
     * Set by onStop and cleared by onStart.
     */
    private boolean mIsStopped = false;

    private Application mThisApp = null;
    private Context mApplicationContext = null;

    /**
     * Sent as the locale value and as event attribute 1 with tracked events. Because it is public
     * static, reassigning it changes later events, but paramsUserId keeps the value copied at
     * construction.
     */
    public static String constantTrackerString = "Immortalis - RU - And";

    private boolean mIsTapjoyEnabled = false;
    private boolean mPlayhavenEnabled = false;
    private boolean mFlurryEnabled = false;
    private boolean mIgniteEnabled = false;

    private static final String TUTORIAL_COMPLETION_LABEL = "Tutorial Completion";

    /**
     * Taken from MobileAppTracker.getInstance() at construction, and fetched again in
     * fireOffMarketingSDK right after MobileAppTracker.init.
     */
    public MobileAppTracker mMobileAppTracker = MobileAppTracker.getInstance();
    public MATEventItem eventItem;
    /**
     * Price text from the latest trackPurchase call. onActivityResult parses it with
     * Double.parseDouble, so it must hold a number such as "4.99".
     */
    public String itemPrice;

    /**
     * Assigned only in fireOffMarketingSDK; the advertising-id threads in the track methods and in
     * onActivityResult read its application context.
     */
    MainActivity mMainActivity = null;
    public AppEventsLogger logger;
    /**
     * Filled once by the constructor and reused as the Facebook parameters for tutorial, register
     * and universal events.
     */
    Bundle paramsUserId = new Bundle();
    /**
     * Replaced in the constructor by the stored or newly generated id before any event uses it.
     */
    private String userId = "12345";


    /**
     * Resolves the user id and builds paramsUserId; the Facebook logger is bound to the
     * application context rather than to an activity.
     */
    private MarketingTracker(Application app) {
        this.mThisApp = app;
        mApplicationContext = mThisApp.getApplicationContext();

        logger = AppEventsLogger.newLogger(mApplicationContext);


        // The preferences file name comes from the game property user.pref.key, so the stored id
        // is found only under that same name.
        String prefKey = GameProperties.getInstance(mApplicationContext).getProperty("user.pref.key");
        SharedPreferences defaultPrefs = mApplicationContext.getSharedPreferences(prefKey,
                Context.MODE_PRIVATE);

        String referralUserId = defaultPrefs.getString("refuid", "");
        // An empty value means no id was saved yet, so one is generated and committed at once;
        // later launches then reuse that id instead of making a new one.
        if("".equals(referralUserId)) {
            userId = UserID.getUUID(mApplicationContext);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString("refuid", userId);
            editor.commit();
        } else {
            userId = referralUserId;
        }

        // Falls back to "not_available" when the package lookup fails; most tracking methods
        // repeat this same lookup.
        String versionName = "not_available";
        try {
            PackageInfo pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        paramsUserId.putString("userID", userId);
        paramsUserId.putString("locale", constantTrackerString);
        paramsUserId.putString("version", versionName);
    }

    /**
     * Double-checked locking creates the instance once; calls after the first ignore their app
     * argument, so the first Application passed wins.
     */
    public static void initialize(Application app) {
        Log.i(TAG, "Initializing...");

        if (MarketingTracker.sInstance == null) {
            synchronized (MarketingTracker.class) {
                if (MarketingTracker.sInstance == null) {
                    MarketingTracker.sInstance = new MarketingTracker(app);
                }
            }
        }
    }

    public static MarketingTracker getInstance() {
        return MarketingTracker.sInstance;
    }

    /**
     * Only logs; onPause and onResume likewise do nothing else.
     */
    @Override
    public void onDestroy(Activity activity) {

        Log.i(TAG, "onDestroy");

    }

    @Override
    public void onPause(Activity activity) {

        Log.i(TAG, "onPause");

    }

    @Override
    public void onResume(Activity activity) {

        Log.i(TAG, "onResume");

    }

    /**
     * Clears the stopped flag that onStop sets.
     */
    @Override
    public void onStart(Activity activity) {

        Log.i(TAG, "onStart");

        if (this.mIsStopped == true) {
            this.mIsStopped = false;
        }



        if (mIgniteEnabled == true) {
        }
    }

    @Override
    public void onStop(Activity activity) {

        Log.i(TAG, "onStop");
        this.mIsStopped = true;

        if (mIgniteEnabled == true) {
        }
    }

    /**
     * Must run before the track methods because it stores the activity they read. The cast throws
     * ClassCastException for any activity that is not a MainActivity.
     */
    @Override
    public void fireOffMarketingSDK(Activity thisActivity) {

        Log.i(TAG, "Fire marketing tracking");

        mMainActivity = (MainActivity) thisActivity;
        // Get list of marketingSDK
        String marketingSDK[] = new String[]{"fiksu", "tapjoy", "greystripe", "inmobi", "millennialmedia", "hasoffers", "playhaven", "flurry", "ignite"};

        // Loop through SDKs and track
        for (int i = 0; i < marketingSDK.length; i++) {

            String thisSDK = marketingSDK[i];
            // Each name maps to a property such as marketing.hasoffers.enabled. Boolean.valueOf is
            // true only for "true" in any letter case, so a missing or different value skips that
            // SDK.
            String thisSDKEnabled = GameProperties.getInstance().getProperty("marketing." + thisSDK + ".enabled");

            if (thisSDKEnabled != null && Boolean.valueOf(thisSDKEnabled) == true) {

                // Only the hasoffers entry leads to any setup; other enabled names pass through
                // without effect.
                if ( thisSDK.equals("hasoffers") ) {
                    Log.d(TAG, "Starting HasOffers");
                    // Missing properties fall back to the fixed default strings given here.
                    String mptAdvertiserID = GameProperties.getInstance().getProperty("marketing.hasoffers.advertiser", "YOUR_ADVERTISER_ID");
                    String mptKey = GameProperties.getInstance().getProperty("marketing.hasoffers.key", "YOUR_CONVERSION_KEY");
                    MobileAppTracker.init(mMainActivity, mptAdvertiserID, mptKey);
                    mMobileAppTracker = MobileAppTracker.getInstance();
                    //Set the mobile app tracker user Id
                    mMobileAppTracker.setUserId(userId);
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, hence
                    // the worker thread. Its failures are dropped, which leaves the tracker
                    // without that id.
                    new Thread(new Runnable() {
                        public void run() {
                            // Pass the Google advertising id to the tracker
                            try {
                                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mApplicationContext.getApplicationContext());
                                mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                            } catch (IOException e) {
                            } catch (GooglePlayServicesNotAvailableException e) {
                            } catch (GooglePlayServicesRepairableException e) {
                            }
                        }
                    }).start();
                    // Runs right away on this thread, without waiting for the advertising-id
                    // thread.
                    mMobileAppTracker.setReferralSources(mMainActivity);
                }
            }
        }
    }

    /**
     * Sends a checkout_initiated event to all three SDKs, and price must parse as a double. For
     * example, "4.99" with currency "USD" gives a Facebook parameter USD=4.99 and a Flurry entry
     * USD="4.99", while text such as "abc" throws NumberFormatException.
     */
    @Override
    public void trackPurchaseStart(String productId, String price,
                                   String currency) {

        Log.i(TAG, "trackPurchaseStart");

        // Format to make it pretty
        String extraInfo = String.format(
                "PurchaseStart. productId: %s, price: %s, currency: %s",
                productId, price, currency);

        Log.i(TAG, extraInfo);

        String versionName = "not_available";
        try {
            PackageInfo pInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // HasOffers Track
        mMobileAppTracker.setUserId(userId);
        if (mMobileAppTracker != null) {
            Log.d(TAG, "HasOffers trackPurchaseStart");

            // Pass the Google advertising id to the tracker
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    }
                }
            }).start();

            // The attributes are set before measureAction so this event carries the locale label
            // and version.
            mMobileAppTracker.setEventAttribute1(constantTrackerString);
            mMobileAppTracker.setEventAttribute2(versionName);

            new MATEventItem("android", 1, Double.parseDouble(price), Double.parseDouble(price));

            // Records the checkout with its price and the caller's currency code.
            mMobileAppTracker.measureAction(
                    "checkout_initiated",
                    Double.parseDouble(price),
                    currency);

        }


        Bundle paramsStartPurch = new Bundle();
        paramsStartPurch.putString("userID", userId);
        paramsStartPurch.putString("locale", constantTrackerString);
        paramsStartPurch.putDouble(currency, Double.parseDouble(price));
        paramsStartPurch.putString("version", versionName);

        logger.logEvent("checkout_initiated", paramsStartPurch);

        // Flurry Purchase Start Event
        Map<String, String> mapStartPurch = new HashMap<String, String>();
        mapStartPurch.put("userID", userId);
        mapStartPurch.put("locale", constantTrackerString);
        mapStartPurch.put(currency, price);
        mapStartPurch.put("version", versionName);
        // The final true marks this as a Flurry timed event.
        FlurryAgent.logEvent("checkout_initiated", mapStartPurch, true);
    }

    /**
     * Records the price for the later onActivityResult report and logs a purchase to Facebook and
     * Flurry. args[1] is the price when given: ("gems", "2.50") sets itemPrice to "2.50", while
     * zero or one argument leaves it "0".
     */
    @Override
    public void trackPurchase(String... args) {
        itemPrice = "0";
        int n = args.length;
        if(n > 0)
        {
            String productId = args[0];
            if(n > 1)
            {
                itemPrice = args[1];
            }
        }

        mMobileAppTracker.setUserId(userId);
        if (mMobileAppTracker != null) {
            mMobileAppTracker.setEventAttribute1(constantTrackerString);
            new Thread(new Runnable() {
                public void run() {
                    // Pass the Google advertising id to the tracker
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    }
                }
            }).start();


        }

        // new BigDecimal needs numeric text and throws NumberFormatException otherwise; the amount
        // is reported in USD here.
        logger.logPurchase(new BigDecimal(itemPrice), Currency.getInstance("USD"));
        // Flurry Purchase Completion
        Map<String, String> mapCompletePurch = new HashMap<String, String>();
        mapCompletePurch.put("userID", userId);
        mapCompletePurch.put("locale", constantTrackerString);
        mapCompletePurch.put("EUR", itemPrice);
        FlurryAgent.logEvent("purchase", mapCompletePurch, true);
    }

    /**
     * Stores price in itemPrice for onActivityResult and logs purchase_completed to Facebook.
     * MobileAppTracker gets only its attributes here, since its purchase is measured in
     * onActivityResult.
     */
    @Override
    public void trackPurchase(String orderId, String packageName,
                              String productId, String price, String currency) {

        Log.i(TAG, "trackPurchase");

        // Format to make it pretty
        itemPrice = price;
        String extraInfo = String.format(
                "orderId: %s, packageName: %s, productId: %s, price: %s, currency: %s",
                orderId, packageName, productId, price, currency);

        Log.i(TAG, extraInfo);

        String versionName = "not_available";
        try {
            PackageInfo pInfo = mApplicationContext.
                    getPackageManager().
                    getPackageInfo(mApplicationContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // HasOffers Track
        mMobileAppTracker.setUserId(userId);
        if (mMobileAppTracker != null) {
            Log.d(TAG, "HasOffers trackPurchase");

            // Pass the Google advertising id to the tracker
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    }
                }
            }).start();
            mMobileAppTracker.setEventAttribute1(constantTrackerString);
        }


        Bundle paramsCompletePurchFinal = new Bundle();
        paramsCompletePurchFinal.putString("userID", userId);
        paramsCompletePurchFinal.putString("locale", constantTrackerString);
        // The currency code itself is the key: price "4.99" in "USD" yields USD=4.99.
        paramsCompletePurchFinal.putDouble(currency, Double.parseDouble(price));
        paramsCompletePurchFinal.putString("version", versionName);

        logger.logEvent("purchase_completed", paramsCompletePurchFinal);
    }

    /**
     * args[0] picks the event: "no_skip" sends tutorial_complete and "skip" sends tutorial_skip to
     * all three SDKs. Any other value sends nothing, and an empty args array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void trackTutorialCompletion(String... args) {

        mMobileAppTracker.setUserId(userId);
        String versionName = "not_available";
        try {
            PackageInfo pInfo = mApplicationContext
                    .getPackageManager()
                    .getPackageInfo(mApplicationContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The advertising-id refresh starts before args is checked, so it runs even when no event
        // is sent.
        new Thread(new Runnable() {
            public void run() {
                // Pass the Google advertising id to the tracker
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                    mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                } catch (IOException e) {
                } catch (GooglePlayServicesNotAvailableException e) {
                } catch (GooglePlayServicesRepairableException e) {
                }
            }
        }).start();

        // HasOffers / Facebook Track
        if (mMobileAppTracker != null) {
            Log.d(TAG, "HasOffers/Facebook trackTutorialCompletion");

            if (args[0].equals("no_skip")) {
                LogUtil.d(this, "TrackTutorialComplete");
                mMobileAppTracker.setEventAttribute1(constantTrackerString);
                mMobileAppTracker.setEventAttribute2(versionName);
                mMobileAppTracker.measureAction("tutorial_complete");
                logger.logEvent("tutorial_complete",paramsUserId);
                FlurryAgent.logEvent("tutorial_complete");
            } else if(args[0].equals("skip")){
                LogUtil.d(this,"TrackTutorialSkip");
                mMobileAppTracker.setEventAttribute1(constantTrackerString);
                mMobileAppTracker.setEventAttribute2(versionName);
                mMobileAppTracker.measureAction("tutorial_skip");
                logger.logEvent("tutorial_skip",paramsUserId);
                FlurryAgent.logEvent("tutorial_skip");
            }
        }
    }

    /**
     * Ignores args; reports character_complete to all three SDKs and also track-register to
     * Flurry.
     */
    @Override
    public void trackRegister(String... args) {
        mMobileAppTracker.setUserId(userId);

        if (mMobileAppTracker != null) {
            Log.d(TAG, "HasOffers trackRegister");

            String versionName = "not_available";
            try {
                PackageInfo pInfo = mApplicationContext.
                        getPackageManager().
                        getPackageInfo(mApplicationContext.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Pass the Google advertising id to the tracker
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    }
                }
            }).start();
            mMobileAppTracker.setEventAttribute1(constantTrackerString);
            mMobileAppTracker.setEventAttribute2(versionName);
            mMobileAppTracker.measureAction("character_complete");

        }

        FlurryAgent.logEvent("character_complete");
        logger.logEvent("character_complete",paramsUserId);
        FlurryAgent.logEvent("track-register");
    }

    /**
     * Does nothing; level-up events are not reported.
     */
    @Override
    public void trackLevelUp(String... args) {
    }

    /**
     * Forwards the given name unchanged as the event name to MobileAppTracker, Facebook and
     * Flurry, with the shared user parameters on the Facebook side.
     */
    @Override
    public void trackUniversal(String eventTracker) {
        mMobileAppTracker.setUserId(userId);

        if (mMobileAppTracker != null) {
            Log.d(TAG, "HasOffers trackUniversal");

            String versionName = "not_available";
            try {
                PackageInfo pInfo = mApplicationContext.
                        getPackageManager().
                        getPackageInfo(mApplicationContext.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Pass the Google advertising id to the tracker
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                        mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                    } catch (IOException e) {
                    } catch (GooglePlayServicesNotAvailableException e) {
                    } catch (GooglePlayServicesRepairableException e) {
                    }
                }
            }).start();
            mMobileAppTracker.setEventAttribute1(constantTrackerString);
            mMobileAppTracker.setEventAttribute2(versionName);
            mMobileAppTracker.measureAction(eventTracker);

        }

        logger.logEvent(eventTracker,paramsUserId);
        FlurryAgent.logEvent(eventTracker);

    }
    // *********************
    // Ignite
    // *********************
    @Override
    public void igniteLaunchDashboard() {
    }

    /**
     * Handles only requestCode 1001 with data present; all other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001 && data != null) {
            //
            // Get the result
            //
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            // The receipt and signature are read under Google Play billing's extra names; either
            // is null when absent.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            Log.i(TAG, "Initializing...  " + responseCode);
            Log.i(TAG, "Initializing...  " + purchaseData);
            Log.i(TAG, "Initializing...  " + dataSignature);

            //
            // Send Event
            //
            if (resultCode == Activity.RESULT_OK) {
                // Reached only when the purchase flow returned RESULT_OK; a cancelled or failed
                // purchase sends nothing.
                Log.i(TAG, "Initializing...  SENDING EVENT");

                mMobileAppTracker.setUserId(userId);
                if (mMobileAppTracker != null) {
                    Log.d(TAG, "HasOffers trackPurchase");

                    // Pass the Google advertising id to the tracker
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainActivity.getApplicationContext());
                                mMobileAppTracker.setGoogleAdvertisingId(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                            } catch (IOException e) {
                            } catch (GooglePlayServicesNotAvailableException e) {
                            } catch (GooglePlayServicesRepairableException e) {
                            }
                        }
                    }).start();

                    mMobileAppTracker.setEventAttribute1(constantTrackerString);
                }

                // itemPrice must already hold numeric text from a trackPurchase call. If no call
                // has set it yet, it is null and Double.parseDouble throws.
                Log.i(TAG, "Initializing...  ITEM PRICE " + itemPrice);

                // The first action carries the receipt data and signature; the second,
                // purchase_no_validation, is sent without them. Both use itemPrice in EUR.
                mMobileAppTracker.measureAction(
                        "purchase",
                        null,
                        Double.parseDouble(itemPrice),
                        "EUR",
                        "android",
                        purchaseData,
                        dataSignature
                );
                mMobileAppTracker.measureAction("purchase_no_validation", Double.parseDouble(itemPrice), "EUR", "android");


            }
        }
    }
}
