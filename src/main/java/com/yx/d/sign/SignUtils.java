/*
 * Computes request signatures from parameter values only: they are sorted with String.compareTo,
 * URL-decoded one by one, concatenated, followed by a secret key and passed to Digest.hash.
 * signQuery takes the values from a query string and signParams takes them from a map. Parameter
 * names are never signed, so reordering the parameters never changes the signature.
 */
package com.yx.d.sign;

import com.yx.contacts.Digest;
import com.yx.usdk.call.USDKCallManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class SignUtils {
	private static final String TAG = USDKCallManager.TAG_USDK;

	public static String signQuery(String queryStr, String key) {
		String q1 = queryStr;
		if (queryStr.contains("?")) {
			// Everything up to and including the first "?" is dropped; a string without "?" is
			// split as a whole.
			q1 = queryStr.substring(q1.indexOf("?") + 1);
		}

		String[] query = q1.split("&");
		if (query == null)
			return "";

		// only the parameter values are signed, in sorted order
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < query.length; i++) {
			String param1 = "";
			// The value is everything after the first "=", so "a=b=c" yields "b=c", and a pair
			// without "=" adds an empty string to the list.
			int indexOf = query[i].indexOf("=");
			if (indexOf >= 0) {
				param1 = query[i].substring(indexOf + 1);
			}

			list.add(param1);
		}
		// Sorting happens before decoding, so the order follows the encoded text; "x=b&y=a" sorts
		// to "a","b" and hashes "ab" plus the key.
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			String s = list.get(i);
			b.append(URLDecoder.decode(s));
		}

		b.append(key);

		return Digest.hash(b.toString());
	}

	public static String signParams(Map<String, Object> params,
			String secretKey) {
		if (params == null)
			return "";

		ArrayList<String> list = new ArrayList<String>();

		for (String key : params.keySet()) {
			Object ob = params.get(key);
			String value = null;
			// Null values are skipped rather than signed as empty strings.
			if (ob != null) {
				value = ob.toString();
				list.add(value);
			}
		}

		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		// Any exception while decoding or hashing is printed, and an empty string is returned
		// instead of a signature.
		try {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < list.size(); i++) {
				String s = list.get(i);
				b.append(URLDecoder.decode(s));
			}
			b.append(secretKey);
			return Digest.hash(b.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

}
