/*
 * Points the GCM library's broadcast receiver at this package's own GCMIntentService for handling
 * messages.
 */
package com.pelnedor.android.gcm;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver
{
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        // The constant spells out GCMIntentService's fully qualified class name.
        return GCMIntentService.CLASS_NAME;
    }
}
