package com.pelnedor.android.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.LogUtil;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/* Manages to handle push notification registrations */
public class GCMManager
{
    // GCM sender id
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	
    // GCM backoff retry backoff length
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * With a start of 2000 ms plus up to 999 ms of jitter, for example 2500 ms, the four sleeps
     * between five attempts are 2.5, 5, 10 and 20 s, 37.5 s in all.
     */
    private static final int MAX_ATTEMPTS = 5;
    
    private static final Random random = new Random();
    
    // These two Strings are use to process GCM notifications data
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_TITLE = "title";
    
    /**
     * Preference key for the user's push choice; a missing value means enabled.
     */
    public static final String PUSH_SETTING_KEY = "push_enable";
    
    // url used for testing google messaging
    private static final String TEST_URL = "http://gcm-demo.gamehost.example/gcm-demo";
    
    /**
     * Non-null only while a background registration is running; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Void> mRegisterTask;
    
    private Activity mActivity = null;

    private Handler mHandler;
    
    private Context mApplicationContext = null;
    
    // Singleton object
	private static GCMManager instance = null;
	
    /**
     * Private constructor for a singleton object
     */
	private GCMManager()
	{
		// Handler() binds to the calling thread's Looper, so the first getInstance call must run
		// on a Looper thread, normally the main thread; toasts are posted there.
		mHandler = new Handler();
	}
	
	/**
	 * Accessor to the singleton object
	 * @return the instance of the singleton object associated with the class
	 */
	public static GCMManager getInstance()
	{
		if (instance == null)
		{
			synchronized (GCMManager.class)
			{
				if (instance == null)
				{
					instance = new GCMManager();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Prevents the object from being cloned
	 */
    public Object clone() throws CloneNotSupportedException 
    { 
        throw new CloneNotSupportedException(); 
    }
    
    // ----------------------------------------- Push Notifications Methods Wrappers -----------------------------------------------

    public void onCreate(Activity owner)
    {
    	LogUtil.v(this, "onCreate");
    	
    	// A null owner leaves the previous activity and context in place and skips push
    	// processing.
    	if (owner == null)
    	{
    		LogUtil.w(this, "onCreate::invalid activity");
    	}
    	else
    	{
    		mActivity = owner;
    		mApplicationContext = owner.getApplicationContext();
    		
            processPush();
    	}
    }
    
    public void onStart()
    {
    	
    }
    
    public void onResume()
    {

    }
    
    public void onPause()
    {

    }
    
    public void onStop()
    {
    	LogUtil.v(this, "onStop");
    }
    
    public void onDestroy()
    {
    	LogUtil.v(this, "onDestroy");
    	
    	// cancel(true) interrupts the worker, which ends register's retry sleep early and returns
    	// false.
    	if (mRegisterTask != null)
    	{
    		mRegisterTask.cancel(true);
    	}
    	if (mApplicationContext != null)
    	{
    		GCMRegistrar.onDestroy(mApplicationContext);
    	}
    }
    
    public Activity getActivity()
    {
    	return mActivity;
    }
	
	public Context getApplicationContext()
	{
		return mApplicationContext;
	}
	
    /**
     * Perform relevant tasks to register the user to the server
     */
    private void processPush()
    {
    	// Nothing happens before onCreate has stored an application context.
    	if (mApplicationContext != null)
    	{
	    	boolean pushEnabled = isPushEnabled();
	    	
	    	// Unregister from push if user disabled it
	    	if(!pushEnabled && GCMRegistrar.isRegisteredOnServer(mApplicationContext))
	    	{
	    		LogUtil.v(this, "Push is disabled, so unregistering...");
	    		GCMRegistrar.unregister(mApplicationContext);
	    	}
	    	// Else, if not registered, try to register
	    	else if (pushEnabled == true)
	    	{
	    		LogUtil.v(this, "Push is enabled");
	    		// Make sure the device has the proper dependencies.
	    		GCMRegistrar.checkDevice(mApplicationContext);
	     
	    		// Make sure the manifest was properly set - comment out this line
	    		// while developing the app, then uncomment it when it's ready.
	    		GCMRegistrar.checkManifest(mApplicationContext);
	     
	    		// Get GCM registration id
	    		final String regId = GCMRegistrar.getRegistrationId(mApplicationContext);
	     
	    		LogUtil.i(this, "Registration ID: " + regId);
	    		
	    		// Check if regid already presents
	    		if (regId.equals(""))
	    		{
	    			// Registration is not present, register now with GCM          
	    			GCMRegistrar.register(mApplicationContext, SENDER_ID);
	    		}
	    		else
	    		{
	    			// Device is already registered on GCM
	    			if (GCMRegistrar.isRegisteredOnServer(mApplicationContext))
	    			{
	    				// Skips registration.              
	    				LogUtil.v(this, "Already registered!");
	    			}
	    			else
	    			{
	    				// Try to register again, but not in the UI thread.
	    				// It's also necessary to cancel the thread onDestroy(),
	    				// hence the use of AsyncTask instead of a raw thread.
	    				mRegisterTask = new AsyncTask<Void, Void, Void>()
	    				{
	    					@Override
	    					protected Void doInBackground(Void... params)
	    					{
	    						boolean registered = GCMManager.getInstance().register(mApplicationContext, regId);	
	    						// At this point all attempts to register with the app
	    						// server failed, so we need to unregister the device
	    						// from GCM - the app will try to register again when
	    						// it is restarted. Note that GCM will send an
	    						// unregistered callback upon completion, but
	    						// GCMIntentService.onUnregistered() will ignore it.
	    						if (!registered)
	    						{
	    							GCMRegistrar.unregister(mApplicationContext);
	    						}
	    						return null;
	    					}
	     
	    					@Override
	    					protected void onPostExecute(Void result)
	    					{
	    						mRegisterTask = null;
	    					}
	    				};
	    				// Runs register off the UI thread because it blocks on network calls and
	    				// sleeps between retries.
	    				mRegisterTask.execute(null, null, null);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Register this account/device pair within the server.
     * @param context application's context.
     * @param regId registration id.
     * @return whether the registration succeeded or not.
     */
    public boolean register(Context context, String regId)
    {
        String serverUrl;
        Map<String, String> params; 
            
        GameProperties gameProps = GameProperties.getInstance();
		// The "test_gcm" environment sends to the GCM demo server with a "regId" parameter; any
		// other value sends to the game server with "registration" and "social_id".
		String developement_environment = gameProps.getProperty("game.environment").trim().toLowerCase();
        
        // get generic push notifications url
        String path = gameProps.getProperty("game.url.gcm.register");
        
        // init map
        params = new HashMap<String, String>();
        
        // check which server and build url accordingly
        if (developement_environment.equals("test_gcm"))
        {
        	// override push test url
        	serverUrl = TEST_URL + "/register";
        	params.put("regId", regId);
        }
        else
        {
        	// build push notifications url
            serverUrl = GameProperties.getInstance().getProperty("game.url") + path;
        	
            String social_id = UserID.getUUID(context);
            params.put("registration", regId);
            params.put("social_id", social_id);
        }
     
        // Jitter spreads retries from many devices; the value starts between 2000 and 2999 ms.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
     
        // Once GCM returns a registration id, we need to register on our server
        // As the server might be down, we will retry it a couple times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++)
        { 
        	LogUtil.d(this, "Attempt #" + i + " to register");
        	 
            try
            {	
                if (developement_environment.equals("test_gcm"))
                {
	    			// Assume that gcm demo server is always up, so just POST!!!
	                post(serverUrl, params);
	                
	                // Save that the registration completed successfully on server
	        		GCMRegistrar.setRegisteredOnServer(context, true);
	                return true;
                }
                else
                {
                	// A false result without an exception retries at once, with no sleep; only
                	// IOException leads to the backoff wait.
                	if (post(serverUrl, params))
                	{
                		// Save that the registration completed successfully on server
                		GCMRegistrar.setRegisteredOnServer(context, true);
                		return true;
                	}
                }
            }
            catch (IOException e)
            {
                // Here we are simplifying and retrying on any error; in a real
                // application, it should retry only on unrecoverable errors
                // (like HTTP error code 503).
            	LogUtil.e(this, "Failed to register on attempt: " + i, e);
                // No sleep after the last attempt; the loop ends and returns false.
                if (i == MAX_ATTEMPTS)
                {
                    break;
                }
                try
                {
                	LogUtil.d(this, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                }
                catch (InterruptedException e1)
                {
                    // Activity finished before we complete - exit.
                	LogUtil.d(this, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so the cancelled AsyncTask still sees it; the
                    // caller then unregisters from GCM.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }
    
    /**
     * Shortcut for call register with both the callback and current device's data
     */
    public void register()
    {
    	// Runs the same enabled/disabled logic as onCreate, so it also unregisters when push is
    	// turned off.
    	processPush();
    }

    /**
     * Shortcut for call unregister with the current device's data
     */
    public void unregister()
    {	
    	// Only asks GCM to unregister; the game server call happens when onUnregistered fires, and
    	// only if the device is marked registered on the server.
    	if (mApplicationContext != null)
    	{
	    	// If user is registered, unregister
	    	if(GCMRegistrar.isRegisteredOnServer(mApplicationContext))
	    	{
	    		LogUtil.v(this, "Push is disabled, so unregistering...");
	    		
	    		GCMRegistrar.unregister(mApplicationContext);
	    	}
    	}
    }

    /**
     * Unregister this account/device pair within the server.
     * @param context application's context.
     * @param regId regID.
     */
    public void unregister(Context context, String regId)
    {
        String serverUrl;
        Map<String, String> params; 
            
        GameProperties gameProps = GameProperties.getInstance();
		String developement_environment = gameProps.getProperty("game.environment").trim().toLowerCase();
        
        // get generic push notifications url
        String path = gameProps.getProperty("game.url.gcm.unregister");
        
        // init map
        params = new HashMap<String, String>();
        
        // check which server and build url accordingly
        if (developement_environment.equals("test_gcm"))
        {
        	// override push test url
        	serverUrl = TEST_URL + "/unregister"; 
        	params.put("regId", regId);
        }
        else
        {
        	// build push notifications url
            serverUrl = GameProperties.getInstance().getProperty("game.url") + path;
        	
            String social_id = UserID.getUUID(context);
            params.put("registration", regId);
            params.put("social_id", social_id);
        }
     
        try
        {	
            // the test server's answer is not read, as in register
            if (post(serverUrl, params) || developement_environment.equals("test_gcm"))
            {
            	// Mark the device as no longer registered on the server
            	GCMRegistrar.setRegisteredOnServer(context, false);
            }
        }
        catch (IOException e)
        {
        	LogUtil.e(this, "Failed to unregister", e);
        }
    }

    
    /**
     * Reads the user's push notification setting from the shared preferences (enabled by default)
     */
    public boolean isPushEnabled()
    {
    	// Requires onCreate to have stored the application context; the preferences file name
    	// comes from the "user.pref.key" property.
    	String key = GameProperties.getInstance(mApplicationContext).getProperty("user.pref.key");
    	
    	SharedPreferences prefs = mApplicationContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    	boolean pushNotficationsChoice = prefs.getBoolean(PUSH_SETTING_KEY, true);

    	return pushNotficationsChoice;
    }
    
    /**
     * Shows the message from the server as a toast.
     */
    public void displayMessage(Context ctx, final String message)
    {
    	if (mApplicationContext != null && mHandler != null)
    	{
    		// Posted to the Handler's thread because callers such as GCMIntentService run on a
    		// worker thread, and toasts need a Looper.
    		mHandler.post(new Runnable() 
    		{
    			@Override
    			public void run() 
    			{
    				Toast toast = Toast.makeText(mApplicationContext, message, Toast.LENGTH_LONG);
    				toast.setGravity(Gravity.CENTER, 0, 0);
    				toast.show();
    			}
    		});
    	}
    }

    /**
     * @param endpoint POST's endpoint.
     * @param params request's parameters.
     * @return whether the server reported success (error_code 0)
     * 
     * @throws IOException propagated from POST.
     */
    private boolean post(String endpoint, Map<String, String> params) throws IOException
    {
    	// True only when the response parses as JSON and error_code is 0 or absent; a null or
    	// non-JSON reply gives false without throwing.
    	boolean retValue = false;
        String dataJson = Util.post(mApplicationContext, endpoint, params);
        LogUtil.i(this, "JSON response: " + dataJson);
        
        if (dataJson != null)
        {
            JSONObject jObject;
            try
            {
                jObject = new JSONObject(dataJson);
                int error_code = jObject.optInt("error_code");
                if (error_code != 0)
                {
                    String err = jObject.optString("message");
                    LogUtil.e(this, err);
                    retValue = false;
                }
                else
                {
                    retValue = true;
                }
            }
            catch (JSONException e1)
            {
            	LogUtil.e(this, "Not a JSON response", e1);
            }
        }

        return retValue;
    }
}
