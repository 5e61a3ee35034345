package com.pelnedor.android.iab;

import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Tracks one purchase request on the server. beginLog stores the server-issued id, and later
 * updateLog calls report status against that id.
 */
public class PurchaseRequestLog {

    private static final String TAG = "PurchaseRequestLog";
    public int request_history_id;

    public PurchaseRequestLog(){
        request_history_id = 0;

    }
    public void beginLog(String product_id) {

        PurchaseRequestAsync purchase_async = new PurchaseRequestAsync();

        //params[0] = product name or id, params[1] = status, params[2] = insert or update, params[3] = request history id.
        purchase_async.execute(product_id, "",  "true", "");
        // Block the thread
        try{
            // Blocks the calling thread for up to 2000 ms. On timeout or any other failure,
            // request_history_id keeps its previous value, which is 0 for a new instance.
            this.request_history_id = purchase_async.get(2000, TimeUnit.MILLISECONDS).intValue();
        } catch (Exception e){

        }
    }

    /**
     * Does not wait for the result. If beginLog got no id, "0" is sent as the request history id.
     */
    public void updateLog(int status){

        Log.d(TAG, "status: " + status);
        PurchaseRequestAsync purchase_async = new PurchaseRequestAsync();

        //params[0] = product name or id, params[1] = status, params[2] = insert or update, params[3] = request history id.
        purchase_async.execute("", String.valueOf(status),  "", String.valueOf(this.request_history_id));

    }
}
