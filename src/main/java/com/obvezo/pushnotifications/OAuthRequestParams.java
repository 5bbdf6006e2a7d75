/*
 * Builds the OAuth 1.0 signature for a parameter set. getSignature forms the base string from the
 * verb, the normalized URL and the sorted, encoded parameters, then applies HMAC-SHA1 keyed by the
 * encoded secrets. It returns the result as Base64. Every step encodes with percentEncode, and
 * checked failures such as a bad URL or a missing algorithm are rethrown as RuntimeException.
 */
package com.obvezo.pushnotifications;

import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.message.BasicNameValuePair;

public class OAuthRequestParams extends RequestParams {

	private static final long serialVersionUID = 1L;
	private static final String TAG = OAuthRequestParams.class.toString();

	public String getSignature(String verb, String url, String consumerSecret) {
		return getSignature(verb, url, consumerSecret, null);
	}

	public String getSignature(String verb, String url, String consumerSecret, String tokenSecret) {
		try {
			// The key is always two encoded parts joined by '&'; with no token secret the second
			// part is empty, so a secret "s" gives the key "s&".
			String keyString = percentEncode(consumerSecret) + '&' + percentEncode(tokenSecret);
			
			SecretKeySpec key = new SecretKeySpec(keyString.getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);

			final byte[] bytes = mac.doFinal(getUnsignedString(verb, url).getBytes("UTF-8"));

			// Base64.DEFAULT ends the output with a newline, which trim removes before the value
			// is sent as a parameter.
			String signature = Base64.encodeToString(bytes, Base64.DEFAULT).trim();
			Log.d(TAG, signature);
			
			return signature;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	private String getUnsignedString(String verb, String url) {
		// The verb itself is not encoded, but the URL and the whole parameter string are encoded
		// again, so '&' and '=' inside them become %26 and %3D.
		String res = verb + "&" + percentEncode(getNormalizedUrl(url)) + "&" + percentEncode(getParametersString());
		Log.d(TAG, res);
		return res;
	}

	private String getNormalizedUrl(String url) {
		try {
			final URL original = new URL(url);
			// Keeps the lowercased scheme and authority (including any port) and the path as
			// given. The query and fragment are dropped, so query parameters are not signed unless
			// they are also in these params.
			String res = original.getProtocol().toLowerCase(Locale.ENGLISH) + "://" + original.getAuthority().toLowerCase(Locale.ENGLISH) + original.getPath();
			Log.d(TAG, res);
			return res;
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private String getParametersString() {
		final List<BasicNameValuePair> encodedParams = new LinkedList<BasicNameValuePair>();
		for (BasicNameValuePair kv : getParamsList()) {
			encodedParams.add(new BasicNameValuePair(percentEncode(kv.getName()), percentEncode(kv.getValue())));
		}

		Comparator<BasicNameValuePair> comp = new Comparator<BasicNameValuePair>() {
			@Override
			public int compare(BasicNameValuePair p1, BasicNameValuePair p2) {
				int res = p1.getName().compareTo(p2.getName());
				if (res == 0) {
					res = p1.getValue().compareTo(p2.getValue());
				}
				return res;
			}
		};
		// Pairs are sorted by encoded name and then by encoded value, so b=2 and a=1 join as
		// "a=1&b=2". Duplicate names stay, ordered by value.
		Collections.sort(encodedParams, comp);

		final StringBuilder builder = new StringBuilder();
		for (BasicNameValuePair kv : encodedParams) {
			if (builder.length() > 0) {
				builder.append("&");
			}

			builder.append(kv.getName());
			builder.append("=");
			builder.append(kv.getValue());
		}

		String res = builder.toString();
		Log.d(TAG, res);
		return res;
	}

	/**
	 * URL-encode a parameter component using the OAuth escaping rules.
	 *
	 * @param s
	 *            the un-encoded name or value of a parameter, may be null.
	 * @return the encoded component, or an empty string for null.
	 */
	private static String percentEncode(String s) {
		// URLEncoder turns a space into '+' and leaves '*' bare, and it escapes '~'; the
		// replacements correct these, so "a b*~" becomes "a%20b%2A~".
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8")
					// OAuth encodes some characters differently:
					.replace("+", "%20").replace("*", "%2A")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException wow) {
			throw new RuntimeException(wow.getMessage(), wow);
		}
	}
}
