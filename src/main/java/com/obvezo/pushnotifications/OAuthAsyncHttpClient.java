/*
 * Adds OAuth 1.0 HMAC-SHA1 signing to POST requests using only a consumer key and secret. The
 * overloaded post fills in the consumer key, timestamp, nonce and signature method, then has the
 * params compute a signature over everything they hold and adds it last. Timer supplies the clock
 * and the random numbers.
 */
package com.obvezo.pushnotifications;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Random;

public class OAuthAsyncHttpClient extends AsyncHttpClient {

	private Timer timer = new Timer();
	private String consumerKey;
	private String consumerSecret;

	public OAuthAsyncHttpClient(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	public RequestHandle post(Context context, String url, OAuthRequestParams params, ResponseHandlerInterface responseHandler) {
		params.put("oauth_consumer_key", consumerKey);
		params.put("oauth_timestamp", getTimestampInSeconds());
		params.put("oauth_nonce", getNonce());
		params.put("oauth_signature_method", "HMAC-SHA1");
		// The signature is computed after the other oauth_ fields are put, so they are part of the
		// signed string, and before it is itself added, so it is excluded.
		params.put("oauth_signature", params.getSignature("POST", url, consumerSecret));

		return super.post(context, url, params, responseHandler);
	}

	private String getNonce() {
		Long ts = getTs();
		return String.valueOf(ts + timer.getRandomInteger());
	}

	private String getTimestampInSeconds() {
		return String.valueOf(getTs());
	}

	private Long getTs() {
        // Truncates to whole seconds, so 5,999 ms gives 5; the nonce is this value plus a random
        // int.
        return timer.getMilis() / 1000;
    }

	static class Timer {
		private final Random rand = new Random();

		Long getMilis() {
			return System.currentTimeMillis();
		}

		Integer getRandomInteger() {
			return rand.nextInt();
		}
	}
}
