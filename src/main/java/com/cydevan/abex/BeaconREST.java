/*
 * Sends an asynchronous GET with two custom headers to a given endpoint and hands the response
 * body to an ExploreActivity. getGeoLocation stores the activity, then doGetRequest builds a fresh
 * OkHttpClient and enqueues the call, so results arrive later on an OkHttp background thread. A
 * 401 asks the activity for a new token on the UI thread, and a success passes the body to
 * setCountryCodeEmbed from the callback thread.
 */
package com.cydevan.abex;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BeaconREST {

    private String sCountryCode = "";
    private ExploreActivity mActivity = null;
    private static OkHttpClient client;
    
    public void getGeoLocation(Activity _activity, String endPoint, String accessToken, String appEnv) {
        // The cast sits outside the try, so an activity that is not an ExploreActivity throws to
        // the caller.
        mActivity = (ExploreActivity)_activity;
        try {
            doGetRequest(endPoint, accessToken, appEnv);
        } catch (IOException ioe) {
            Log.d("ABExplore", "Error IO Exception");
        } catch (Exception e ) {
            Log.d("ABExplore", "Error Exception");
        }
    }

    // GET REST api call for GeoLocation
    // Using OkHTTP
    private void doGetRequest(String ipEndPoint, String accessToken, String appEnv) throws IOException {
        // Static field, so each request replaces the client shared by all instances.
        client = new OkHttpClient();
        
        Request request = new Request.Builder().addHeader("CYDEVAN-ACCESS-TOKEN", accessToken)
                .addHeader("CYDEVAN-APP-ENV",appEnv)
                .url(ipEndPoint)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("ABExplore", "E:" + e.getMessage() + " Error:" + call.request().toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    if(response.code() == 401) {
                        mActivity.runOnUiThread( new Runnable() {
                            public void run() {
                                mActivity.getNewToken();
                            }
                        });
                    }
                    // Closing here releases the connection, and onFailure then only logs.
                    response.close();
                    onFailure(call, new IOException("Unexpected code: " + response));
                } else {
                    // string() reads and closes the body, so it can be read only once.
                    String responseData = response.body().string();
                    Log.d("ABExplore", responseData);
                    mActivity.setCountryCodeEmbed(responseData);
                }
            }
        });
    }
}
