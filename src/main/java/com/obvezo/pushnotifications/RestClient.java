/*
 * Sends device registrations to a server over HTTP POST, using either a plain AsyncHttpClient or
 * an OAuthAsyncHttpClient that signs the request. register posts the OS name, the token and an
 * optional previous token. It then reports the outcome through RegisterHandler. Callbacks come
 * from the HTTP library's response handler.
 */
package com.obvezo.pushnotifications;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class RestClient {

    private static final String TAG = RestClient.class.toString();
    private final AsyncHttpClient mClient;
    private final Context mContext;
    private final String mOs;

    public RestClient(Context context, String os) {
        this(context, os, new AsyncHttpClient());
    }

    public RestClient(Context context, String os, String consumerKey, String consumerSecret) {
        this(context, os, new OAuthAsyncHttpClient(consumerKey, consumerSecret));
    }

    private RestClient(Context context, String os, AsyncHttpClient client) {
        mClient = client;
        mClient.setUserAgent("PushNotifications/1.1");
        mContext = context;
        mOs = os;
    }

    public void register(String url, String token, String prevToken, final RegisterHandler handler) {
        Log.d(TAG, "register(" + url + ", " + token + ", " + prevToken + ")");
        OAuthRequestParams params = new OAuthRequestParams();
        params.put("os", mOs);
        params.put("token", token);
        if (prevToken != null) {
            params.put("prevToken", prevToken);
        }
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handler.onRegistered();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    // The server's error body is parsed as JSON and its detail reported. If the
                    // body is null or not JSON, the catch reports the transport error's message
                    // instead.
                    handler.onRegisterFailed(new Error(new JSONObject(new String(responseBody, "UTF-8"))).getDetail());
                } catch (Exception e) {
                    handler.onRegisterFailed(error.getLocalizedMessage());
                }
            }
        };
        // OAuthAsyncHttpClient.post is an overload, not an override, so a call on the
        // AsyncHttpClient-typed field would skip signing; the cast selects the signing version.
        if (mClient instanceof OAuthAsyncHttpClient) {
            ((OAuthAsyncHttpClient)mClient).post(mContext, url, params, responseHandler);
        } else {
            mClient.post(mContext, url, params, responseHandler);
        }
    }

    public void register(String url, final String token, final RegisterHandler handler) {
        register(url, token, null, handler);
    }

    public void cancelAllRequests() {
        // Cancels only requests started with this client's context, and allows in-progress ones to
        // be interrupted.
        mClient.cancelRequests(mContext, true);
    }

    public interface RegisterHandler {
        void onRegistered();
        void onRegisterFailed(String message);
    }
}
