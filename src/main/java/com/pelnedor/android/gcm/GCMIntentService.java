package com.pelnedor.android.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.LogUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    public static final String CLASS_NAME = "com.pelnedor.android.gcm.GCMIntentService";

    public GCMIntentService()
    {
        // The sender id passed here must match the one used in GCMRegistrar.register, or
        // registration callbacks will not match.
        super(GCMManager.SENDER_ID);
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
     */
    @Override
    protected void onRegistered(Context context, String regId)
    {
    	LogUtil.i(this, "Device registered: regId = " + regId);
        
        // Runs on the service's worker thread, so the blocking retries and sleeps in register do
        // not touch the UI; its result is ignored here.
        GCMManager.getInstance().register(context, regId);
    }
    
    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
     */
    @Override
    protected void onUnregistered(Context context, String regId)
    {
    	LogUtil.i(this, "Device unregistered");
        // This flag is cleared when GCMManager unregisters after a failed server registration, so
        // that unregister callback is ignored here.
        if (GCMRegistrar.isRegisteredOnServer(context))
        {
        	GCMManager.getInstance().unregister(context, regId);
        }
        else
        {
            // Not registered on our own server (backend), so there is nothing to unregister.
        	LogUtil.i(this, "Ignoring unregister callback");
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
     */
    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	LogUtil.i(this, "Received message");
        
    	if (intent != null)
    	{
    		// getExtras may return null, and missing keys give null message or title, which reach
    		// the notification as is.
    		String message = intent.getExtras().getString(GCMManager.EXTRA_MESSAGE);
    		String title = intent.getExtras().getString(GCMManager.EXTRA_TITLE);
    	
            generateNotification(context, message, title);
    	}
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onDeletedMessages(android.content.Context, int)
     */
    @Override
    protected void onDeletedMessages(Context context, int total)
    {
    	LogUtil.i(this, "Received deleted messages notification");
        
    	// The count of messages the GCM server dropped fills the format argument of gcm_deleted.
    	String message = getString(R.string.gcm_deleted, total);
        generateNotification(context, message);
    }
    
    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
     */
    @Override
    public void onError(Context context, String errorId)
    {
    	LogUtil.i(this, "Received error: " + errorId);
    }

    /*
     * (non-Javadoc)
     * @see com.google.android.gcm.GCMBaseIntentService#onRecoverableError(android.content.Context, java.lang.String)
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        // Log message
    	LogUtil.i(this, "Received recoverable error: " + errorId);
        
        // The base class decides whether GCM retries; a true result means retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to be displayed if a message is passed by the notification server. The app name
     * is used as the title.
     * @param context application's context.
     * @param message message passed from the push notification server.
     */
    private static void generateNotification(Context context, String message)
    {
    	// No notification or toast is shown until GCMManager.onCreate has recorded an activity,
    	// whose class is also the tap target.
    	if (GCMManager.getInstance().getActivity() != null)
    	{
	        int icon = R.drawable.ic_stat_gcm;
	        long when = System.currentTimeMillis();
	
	        // Display message
	        GCMManager.getInstance().displayMessage(context, message);
	        
	        NotificationManager notificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(icon, message, when);
	        String title = context.getString(R.string.app_name);
	
	        Intent notificationIntent = new Intent(context, GCMManager.getInstance().getActivity().getClass());
	        // Bring the existing activity back to the front
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);             
	        // Request code 0 and flags 0 mean every notification shares one PendingIntent for this
	        // activity class.
	        PendingIntent intent =
	                PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        notification.setLatestEventInfo(context, title, message, intent);
	        // Remove notification once it is tapped
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
	        // Fixed id 0, so each new push replaces the previous notification instead of stacking.
	        notificationManager.notify(0, notification);      
    	}
    }
    
    /**
     * Create a notification to be displayed if a message is passed by the notification server. The user uses
     * this variant when they provided their own title for the notification to be displayed
     * @param context application's context.
     * @param message message passed from the push notification server.
     * @param title title of the notification
     */
    private static void generateNotification(Context context, String message, String title)
    {
    	// Same as the overload above, except the caller's title is used instead of the app name.
    	if (GCMManager.getInstance().getActivity() != null)
    	{
	        int icon = R.drawable.ic_stat_gcm;
	        long when = System.currentTimeMillis();
	
	        // Display message
	        GCMManager.getInstance().displayMessage(context, message);
	        
	        NotificationManager notificationManager =
	                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Notification notification = new Notification(icon, message, when);
	
	        Intent notificationIntent = new Intent(context, GCMManager.getInstance().getActivity().getClass());
	        // Bring the existing activity back to the front
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);             
	        PendingIntent intent =
	                PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        notification.setLatestEventInfo(context, title, message, intent);
	        // Remove notification once it is tapped
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;

	        // Shares id 0 with the other overload, so the two kinds of notification also replace
	        // each other.
	        notificationManager.notify(0, notification);
    	}
    }
}
