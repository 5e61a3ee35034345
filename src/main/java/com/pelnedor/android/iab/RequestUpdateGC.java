/*
 * Credits a completed store purchase on the game server in the background, then shows the player
 * the outcome. The constructor reads game.billing once. onPreExecute builds a non-cancelable
 * dialog on the UI thread. doInBackground posts to the Google or Amazon endpoint and fills in the
 * dialog message. onPostExecute shows the dialog and reloads the game page when the server
 * reported success. The fields responseStatus and hide_message carry results from the background
 * step to onPostExecute. For Google, a successful server reply also consumes the purchase through
 * IABManager.
 */
package com.pelnedor.android.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestUpdateGC extends AsyncTask<String, Void, Boolean>
{
    private static final String TAG = "RequestUpdateGC";
    /**
     * Created in onPreExecute, given its message during the background step, and shown only in
     * onPostExecute.
     */
    private AlertDialog.Builder dialogBuilder = null;
    private String hide_message;
    /**
     * Starts at 1, so the page is not refreshed unless the server returns status 0. The same
     * default applies when the reply lacks a status key.
     */
    private int responseStatus = 1;
    /**
     * Must be a MainActivity, because onPostExecute casts it to call refreshWebpage.
     */
    final Activity mMainActivity;
    final String mBillingType;


    public RequestUpdateGC(Activity activity)
    {
        mMainActivity = activity;
        // Normalised the same way as in IABManager.init, so the same property value selects the
        // same store.
        mBillingType = GameProperties.getInstance().getProperty("game.billing").trim().toLowerCase();
    }

    @Override
    protected void onPreExecute(){
        if(mBillingType.equals("google")){
            // For Google, the dialog is built on the activity held by the Security helper rather
            // than on the activity passed to the constructor.
            Activity mActivity = com.pelnedor.android.billing.google.Security.getActivity();
            dialogBuilder = new AlertDialog.Builder(mActivity);
            dialogBuilder.setCancelable(false);
        }
        else
        {
            dialogBuilder = new AlertDialog.Builder(mMainActivity);
            dialogBuilder.setCancelable(false);
        }
    }

    @Override
    protected Boolean doInBackground(String... params){
        boolean result = false;
        if(mBillingType.equals("google"))
        {
            hide_message = params[4];
            result = updateGoogle(params[0], params[1], params[2], params[3]);
        }
        else if(mBillingType.equals("amazon")){
            hide_message = params[4];
            // Only the exact string "sandbox" selects the test environment; any other value, such
            // as "production", gives false.
            result = updateAmazon(params[0], params[1], params[2], params[3].equals("sandbox"));
        }

        return Boolean.valueOf(result);
    }

    private boolean updateGoogle(String sig, String data, String request_history_id, String purchaseToken){
        Activity mActivity = com.pelnedor.android.billing.google.Security.getActivity();

        String signature = Uri.encode(sig);
        String purchaseData = Uri.encode(data);

        GameProperties gameProperties = GameProperties.getInstance();

        String baseURL = gameProperties.getProperty("game.url");
        String purchaseURL = baseURL + "purchaseandroid/update_gc";
        String version = Uri.encode(gameProperties.getProperty("game.app.version"));
        String language = Uri.encode(gameProperties.getProperty("game.lang", "en"));
        String social_id = Uri.encode(UserID.getUUID(mActivity.getApplicationContext()));

        // The signature and purchase data are URL-encoded, while request_history_id is appended as
        // given.
        String postParams = ("social_id=" + social_id +
                "&lang=" + language +
                "&app_version=" + version +
                "&signature=" + signature +
                "&purchase_data=" + purchaseData + "&request_history_id=" + request_history_id);

        Log.d(TAG, "purchaseURL: " + purchaseURL);

        Log.d(TAG, "params: " + postParams);

        // check for purchase success or failure
        HTTPRequest myHTTPRequest = new HTTPRequest(com.pelnedor.android.billing.google.Security.getActivity());
        String response = myHTTPRequest.post(purchaseURL, postParams);

        Log.d(TAG, "response: " + response);

        boolean ok;
        if (response == null) {
            // A null response leaves nothing to parse, so the dialog reports a network error and
            // the purchase is neither credited nor consumed.
            dialogBuilder.setMessage("Network connectivity error. Please try again later.").setPositiveButton(android.R.string.ok, null);
            ok = false;
        } else {
            if(hide_message == "true"){
                ok = true;
            }
            else
            {
                try {
                    JSONObject jo = new JSONObject(response);

                    // Status 0 means success, and a missing key defaults to 1, which counts as
                    // failure. For example, {"status":0,"message":"m"} leads to a consume call,
                    // while {"message":"m"} does not.
                    responseStatus = jo.optInt("status", 1);
                    String message = jo.optString("message");
                    dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, null);

                    if (responseStatus != 0) {
                        Log.e(TAG, "updateGC. response: " + message);
                        ok = false;
                    } else {
                        // Consumption runs only after the server has accepted the purchase, and
                        // its result code is only logged.
                        int consume_response = IABManager.getInstance().consumePurchase(purchaseToken);

                        Log.d(TAG, "purchaseResult. IAB finalize reponse: " + response);
                        Log.d(TAG, "updateGC. response: " + message);
                        Log.d(TAG, "updateGC. consume response: " + consume_response);

                        ok = true;
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is shown to the player as a network error.
                    dialogBuilder.setMessage("Network connectivity error. Please try again later.").setPositiveButton(android.R.string.ok, null);
                    ok = false;
                }
            }
        }

        return ok;
    }

    private boolean updateAmazon(String currentUserID, String purchaseToken, String sku, boolean testEnv)
    {
        boolean result = true;

        Log.v("Amazon", "Updating GC for SKU:" + sku );
        GameProperties gameProperties = GameProperties.getInstance();

        String baseURL = gameProperties.getProperty("game.url");
        String purchaseURL = baseURL + "purchaseandroid/update_gc_amazon";
        String version = Uri.encode(gameProperties.getProperty("game.app.version"));
        String language = Uri.encode(gameProperties.getProperty("game.lang", "en"));

        String social_id = Uri.encode(UserID.getUUID(mMainActivity.getApplicationContext()));

        // The boolean testEnv is concatenated into the body as the text "true" or "false".
        String postParams = ("social_id=" + social_id +
                "&lang=" + language +
                "&app_version=" + version +
                "&current_userID=" + Uri.encode(currentUserID) +
                "&purchase_token=" + Uri.encode(purchaseToken) +
                "&sku=" + Uri.encode(sku) +
                "&sandbox=" + testEnv);

        Log.d(TAG, "purchaseURL: " + purchaseURL);

        Log.d(TAG, "params: " + postParams);

        // check for purchase success or failure
        HTTPRequest myHTTPRequest = new HTTPRequest(mMainActivity);
        String response = myHTTPRequest.post(purchaseURL, postParams);

        Log.d(TAG, "response: " + response);

        boolean ok;
        if (response == null) {
            dialogBuilder.setMessage("Network connectivity error. Please try again later.").setPositiveButton(android.R.string.ok, null);
            ok = false;
        } else {
            try {
                if(hide_message != "true"){
                    JSONObject jo = new JSONObject(response);
                    responseStatus = jo.optInt("status", 1);
                    String message = jo.optString("message");
                    dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, null);

                    if (responseStatus != 0) {
                        Log.e(TAG, "updateGC. response: " + message);
                        ok = false;
                    } else {
                        // Unlike the Google path, a successful Amazon update makes no consume
                        // call.
                        Log.d(TAG, "updateGC. response: " + message);
                        ok = true;
                    }
                }
                else {
                    // In this branch the reply body is not parsed, so any non-null response counts
                    // as success.
                    ok = true;
                }
            } catch (JSONException e) {
                dialogBuilder.setMessage("Network connectivity error. Please try again later.").setPositiveButton(android.R.string.ok, null);
                ok = false;
            }
        }

        result = ok;

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if(hide_message != "true") {
            // onPostExecute runs on the UI thread after doInBackground, so the message set in the
            // background is already in place. responseStatus is 0 only when the server returned
            // status 0, and it stays nonzero on every failure path.
            dialogBuilder.create().show();
            if (responseStatus == 0) {
                // Reload the game page after a successful update
                ((MainActivity) mMainActivity).refreshWebpage();
            }
        }

    }
}
