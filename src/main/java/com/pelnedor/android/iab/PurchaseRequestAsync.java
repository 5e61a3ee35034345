/*
 * Reports a purchase request to the game server off the UI thread, either creating a
 * request-history record or updating its status. The params are positional: product id, status,
 * insert marker and request history id. The insert path returns the server's request_history_id,
 * or 0 if it is absent or cannot be parsed. The update path returns 1 when the server answered and
 * 0 when it did not. Both paths read the base URL, app version and language from GameProperties
 * and post a form body through HTTPRequest.
 */
package com.pelnedor.android.iab;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.HTTPRequest;
import com.pelnedor.android.util.UserID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequestAsync extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "PurchaseRequestLog";

    protected void onPreExecute() {

    }

    protected Integer doInBackground(String... params){
        String product_id = params[0];
        String status = params[1];
        String is_insert = params[2];
        String request_history_id = params[3];

        int request_history_id_i = 0;

        if(is_insert != ""){
            // On the insert path the product id and the device UUID are URL-encoded. The activity
            // held by the Google billing Security helper supplies the UUID context and the
            // HTTPRequest.
            product_id = Uri.encode(product_id);
            Activity mActivity = com.pelnedor.android.billing.google.Security.getActivity();

            GameProperties gameProperties = GameProperties.getInstance();
            String baseURL = gameProperties.getProperty("game.url");
            String purchaseURL = baseURL + "purchaseandroid/purchase_request";
            String version = Uri.encode(gameProperties.getProperty("game.app.version"));
            String language = Uri.encode(gameProperties.getProperty("game.lang", "en"));
            String social_id = Uri.encode(UserID.getUUID(mActivity.getApplicationContext()));

            String postParams = ("social_id=" + social_id +
                        "&lang=" + language +
                        "&app_version=" + version +
                        "&product_id=" + product_id);

            HTTPRequest myHTTPRequest = new HTTPRequest(com.pelnedor.android.billing.google.Security.getActivity());
            String response = myHTTPRequest.post(purchaseURL, postParams);

            Log.d(TAG, "response: " + response);

            if(response != null){
                try{
                    JSONObject jo = new JSONObject(response);

                    // A missing key gives 0, and a JSON parse failure is swallowed, so 0 is the
                    // result in both cases.
                    request_history_id_i = jo.optInt("request_history_id", 0);
                }catch(JSONException e){
                }
            }
        }
        else
        {
            // For updates
            Log.d(TAG, "status nsync: " + status);
            Log.d(TAG, "hey there pluto!");
            if(request_history_id != ""){
                Log.d(TAG, "its your old pal mickey!");
                // Http Do Post
                GameProperties gameProperties = GameProperties.getInstance();

                String baseURL = gameProperties.getProperty("game.url");
                String purchaseURL = baseURL + "purchaseandroid/update_purchase_request";
                String version = Uri.encode(gameProperties.getProperty("game.app.version"));
                String language = Uri.encode(gameProperties.getProperty("game.lang", "en"));

                // On the update path, status and request_history_id are appended without URL
                // encoding, unlike version and language.
                String postParams = ("lang=" + language +
                        "&app_version=" + version +
                        "&status=" + status +
                        "&request_history_id=" + request_history_id);

                HTTPRequest myHTTPRequest = new HTTPRequest(com.pelnedor.android.billing.google.Security.getActivity());
                String response = myHTTPRequest.post(purchaseURL, postParams);

                Log.d(TAG, "response: " + response);

                // Any non-null body counts as success; its content is not inspected.
                if(response == null){
                    return 0;
                }
                return 1;

            }

        }

        // This is reached after the insert path, or when no update request was sent, in which case
        // the result is 0.
        return request_history_id_i;
    }

    protected void onPostExecute(Integer result)
    {


    }
}
