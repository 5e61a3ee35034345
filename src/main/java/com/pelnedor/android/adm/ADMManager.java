/*
 * Receives device-messaging callbacks and passes them on to the game server and the screen.
 * Registration and unregistration build a URL from two GameProperties values and POST the
 * registration id, with the user's UUID, through Util.post. An incoming message is shown as a
 * long, centered toast. setContext must be called first, because every callback reads the shared
 * static context and does nothing while it is null. ADMBroadcastReceiver routes the platform's
 * message broadcasts to this handler class.
 */
package com.pelnedor.android.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;
import com.pelnedor.android.util.Util;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ADMManager extends ADMMessageHandlerBase
{
    private final String TAG = "ADMManager";
    /**
     * Created in the constructor, so it is bound to the looper of the constructing thread;
     * onMessage posts its toast through it rather than showing the toast on the thread that
     * delivers the message.
     */
    private Handler mHandler;

    /**
     * Static, so a context set once through setContext is seen by every instance of this handler.
     */
    private static Context mApplicationContext = null;
    
    public ADMManager() {
        super(ADMManager.class.getName());
        mHandler = new Handler();
    }

    public static class ADMBroadcastReceiver extends ADMMessageReceiver
    {
        public ADMBroadcastReceiver() {
            // Passing this class tells the receiver base which handler class should get the
            // messages it receives.
            super(ADMManager.class);
        }
    }
    
	public static void setContext(Context context)
	{
		mApplicationContext = context;
	}

    public boolean isPushEnabled()
    {
        // Always true, so the push checks in the callbacks depend only on whether a context was
        // set.
        return true;
    }

    /**
     * Returns false only when Util.post throws IOException; the response body is logged but not
     * checked, so any reply counts as success.
     */
    private boolean post(String url, Map<String, String> params)
    {
	    try 
	    {
	        String response = Util.post(mApplicationContext, url, params);
	        Log.v(TAG, "Response:" + response);
	    } catch (IOException e) {
	        return false;
	    }
	    return true;
	}

    protected void onRegistered(String newRegistrationId)
    {
        Log.v(TAG, "Registered");
        if (mApplicationContext != null && isPushEnabled()) {
            GameProperties gameProps = GameProperties.getInstance();
            Map<String,String> params = new HashMap<String,String>();
            // If either property is absent, string concatenation puts the text "null" into the
            // URL.
            String url = gameProps.getProperty("game.url") + 
                    gameProps.getProperty("game.url.gcm.register");
            Log.v(TAG, url);
            // Only registration sends the "amazon" flag; unregistration posts just the id and
            // social_id.
            params.put("amazon", "true");
            params.put("registration", newRegistrationId);
            params.put("social_id", UserID.getUUID(mApplicationContext));
            
            /* debugging */
            Log.v(TAG, "REGISTRATION:" + newRegistrationId);
            Log.v(TAG, "SOCIAL_ID:" + UserID.getUUID(mApplicationContext));
            Log.v(TAG, url);

            boolean registered = post(url, params);
            if (registered) {
                Log.v(TAG, "Server registration succeeded.");
            } else {
                Log.v(TAG, "Server registration failed.");
            }
        }
    }

    protected void onUnregistered(String registrationId)
    {
        if (mApplicationContext != null && isPushEnabled()) {
            GameProperties gameProps = GameProperties.getInstance();
            Map<String,String> params = new HashMap<String,String>();
            String url = gameProps.getProperty("game.url") + 
                    gameProps.getProperty("game.url.gcm.unregister");
            params.put("registration", registrationId);
            params.put("social_id", UserID.getUUID(mApplicationContext));
    
            boolean unregistered = post(url, params);
            if (unregistered) {
                Log.v(TAG, "Server unregistration succeeded.");
            } else {
                Log.v(TAG, "Server unregistration failed.");
            }
        }
    }

    protected void onRegistrationError(String errId)
    {
        Log.v(TAG, "error:" + errId);
    }

    protected void onMessage(Intent intent)
    {
        if (mApplicationContext != null && mHandler != null) {
            Bundle b = intent.getExtras();
            // Copied into a final local so the posted Runnable can still read it after onMessage
            // returns.
            final String message = b.getString("message");
            Log.v(TAG, "Message:" + message);
            mHandler.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(mApplicationContext, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }
    
}
