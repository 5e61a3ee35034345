/*
 * Receives tracking-SDK callbacks and forwards them as JSON posts to the game server. The
 * constructor builds two endpoints from host plus matPath, then immediately posts {"in": uuid} to
 * the getUID endpoint. When that reply contains do_json, its value becomes the static refUid.
 * Success, failure and queued callbacks each post {uid, msg, msg_type} to insertMATAndroid, but
 * only once refUid is non-empty, so callbacks arriving before the getUID reply are dropped. Each
 * request runs in its own AsyncTask, with the reply handled back on the main thread.
 */
package com.pelnedor.android.immortalis.mat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mobileapptracker.MATResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IMMMatResponse implements MATResponse {

    private final String path;
    private final String pathuid;
    /**
     * Static, so it is shared by every instance and outlives any one object; it is null until a
     * getUID reply sets it.
     */
    private static String refUid;

    public IMMMatResponse(String uuid, String host, String matPath, Context context) {
        path = host + matPath + "insertMATAndroid";
        pathuid = host + matPath + "getUID";
        init(uuid);
    }

    /**
     * Posts the uuid wrapped as {"in": uuid} to the getUID endpoint. An exception from execute is
     * logged, not thrown.
     */
    public void init(String uuid){

            JSONObject o = buildRequest(uuid);
            try {
               (new doRequest()).execute(pathuid,o.toString());

            }catch(Exception e){
                Log.e("MAT_API_DEBUG",e.getMessage());
            }

    }
    @Override
    public void didFailWithError(JSONObject jsonObject) {
        if(refUid != null && !refUid.isEmpty()){
            // The callback's JSON is sent as a string under msg, with msg_type fail.
            JSONObject o = buildRequest(jsonObject.toString(),"fail");
            try {
                (new doRequest()).execute(path,o.toString());
            }catch(Exception e){}
        }
    }

    @Override
    public void didSucceedWithData(JSONObject jsonObject) {
        if(refUid != null && !refUid.isEmpty()){
            JSONObject o = buildRequest(jsonObject.toString(),"success");
            try {
                (new doRequest()).execute(path,o.toString());
            }catch(Exception e){}
        }
    }

    @Override
    public void enqueuedActionWithRefId(String s) {
        if(refUid != null && !refUid.isEmpty()){
            // The refId argument is not used; a fixed message is sent with msg_type queue.
            JSONObject o = buildRequest("queued message","queue");
            try {
                (new doRequest()).execute(path,o.toString());
            }catch(Exception e){}
        }
    }


    /**
     * Takes two params, the endpoint URL and then the request body. doInBackground returns the
     * response body or a fallback text.
     */
    class doRequest extends AsyncTask<String, String, String> {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only replies containing do_json are parsed. The parsed string replaces refUid, and a
            // parse error leaves refUid unchanged.
            if(result.contains("do_json")){
                try {
                    JSONObject json = new JSONObject(result);
                    refUid = json.getString("do_json");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


            @Override
            protected void onPreExecute() {

                super.onPreExecute();

            }

            @Override
            protected String doInBackground(String... params) {
                System.out.println("doInBackground");
                // Returned unchanged when the request throws before a response body is read.
                String s = "Network problem";
                HttpClient httpclient = new DefaultHttpClient();
                try {

                    HttpPost httpost = new HttpPost(params[0]);
                    StringEntity se = new StringEntity(params[1]);

                    httpost.setEntity(se);
                    httpost.setHeader("Accept", "application/json");
                    httpost.setHeader("Content-type", "application/json");


                    HttpResponse response = httpclient.execute(httpost);

                    HttpEntity entity = response.getEntity();

                    // A response with no entity yields a fixed text rather than null.
                    s = entity != null ? EntityUtils.toString(entity) : "No string.";

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Shut down in finally, so each task releases its own client's connections
                    // whether or not the post succeeded.
                    httpclient.getConnectionManager().shutdown();
                    }
                return s;
                }
            }

    /**
     * Body for the callback posts. A failed put is swallowed, leaving that key out of the object.
     */
    private JSONObject buildRequest(String msg,String msg_type){

        JSONObject jo = new JSONObject();
        try{
            jo.put("uid", refUid);
            jo.put("msg", msg);
            jo.put("msg_type", msg_type);
        }catch(Exception e){}

        return jo;
    }
    /**
     * Body for the getUID request, holding only the uuid under in.
     */
    private JSONObject buildRequest(String msg){

        JSONObject jo = new JSONObject();
        try{
            jo.put("in",msg);

        }catch(Exception e){}

        return jo;
    }
}
