/*
 * Static helpers for the payment flow: building and parsing URL query strings, pulling parameters
 * out of callback URLs, signing and checking requests with a shared secret, and making blocking
 * HTTP calls. generateSignedRequest and decodeSignedRequest are a matched pair: the first signs a
 * Base64 JSON body with HMAC-SHA256, and the second rebuilds that signature from the same secret
 * before it reads the body. openUrl uses encodeUrl for GET queries and reports through log, which
 * writes only after setDebug(true). The last helpers read network state, WebView cookies and a
 * device identifier from system services.
 */
package com.dorrara.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/**
	 * Chooses how openUrl sends parameters: get appends them to the URL, and any other value sends
	 * them as a UTF-8 form body.
	 */
	public enum Method {
		get, post
	}

	private static final String HASH_KEY = "";
	/**
	 * Process-wide switch read by log; it is false by default, so nothing reaches logcat until
	 * setDebug(true) is called.
	 */
	private static boolean DEBUG = false;

	/**
	 * The flag must not be null, because auto-unboxing a null Boolean throws NullPointerException.
	 */
	public static void setDebug(Boolean flag) {
		DEBUG = flag;
	}

	/**
	 * 使用key-value形式生成url请求参数
	 * 
	 * @param parameters
	 * @return
	 */
	public static final String encodeUrl(Bundle parameters) {
		// A null Bundle yields an empty string, so a GET in openUrl ends up with a bare "url?".
		if (parameters == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// "&" is written only between pairs, so {a=1, b="x y"} gives "a=1&b=x+y" (URLEncoder turns
		// spaces into "+"); pair order follows the Bundle's key-set iteration.
		boolean first = true;
		for (String key : parameters.keySet()) {
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			// getString returns null for absent or non-String values; those are sent as an empty
			// value, e.g. "key=".
			String value = parameters.getString(key);
			if(value == null) {
				value = "";
			}
			
			try {
				// 传输值UTF-8编码
				sb.append(URLEncoder.encode(key, "UTF-8")+"="+URLEncoder.encode(value,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		}
		return sb.toString();
	}

	/**
	 * 解析url key-value
	 * 
	 * @param url
	 * @return
	 */
	public static final Bundle decodeUrl(String url) {
		Bundle params = new Bundle();
		if (url != null) {
			String[] pairs = url.split("&");
			String[] value;
			for (String str : pairs) {
				// A limit of 2 keeps later "=" signs inside the value, so "t=a=b" maps t to "a=b";
				// pieces without "=" are dropped, and a repeated key keeps its last value.
				value = str.split("=", 2);
				if(value.length == 2) {
					// The one-argument URLDecoder.decode uses the platform default charset.
					params.putString(URLDecoder.decode(value[0]),URLDecoder.decode(value[1]));
				}				
			}
		}
		return params;
	}

	/**
	 * 将schema变为http schema
	 * 
	 * @param url
	 * @param scheme
	 * @return
	 */
	public static Bundle parseUrl(String url, String scheme) {
		url = url.replace(scheme, "http");
		return parseUrl(url);
	}

	/**
	 * parse url to get key-value pairs
	 * 
	 * @param url
	 * @return
	 */
	public static Bundle parseUrl(String url) {
		// java.net.URL throws MalformedURLException for unknown protocols, so the custom prefix is
		// mapped to http before parsing.
		url = url.replace("rrconnect", "http");
		// A callback such as "...#a=1" has no query, so the "#" becomes "?" and its pairs are read
		// as the query; when a "?" exists, the fragment is kept and read separately below.
		if (!url.contains("?")) {
			url = url.replace("#", "?");
		}

		try {
			URL u = new URL(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment pairs are merged last, so they overwrite query pairs with the same key; a
			// missing fragment gives null, which decodeUrl turns into an empty Bundle.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
		}
		// A malformed URL gives an empty Bundle, so callers see null from getString instead of an
		// exception.
		return new Bundle();
	}

	/**
	 * 通过请求参数和privateKey进行签名,相同参数和privateKey生成的签名相同
	 * 
	 * @param parameters
	 * @param secretKey
	 * @return
	 */
	public static String sig(Bundle parameters, String secretKey) {

		// Pairs are joined with no separator, in key-set iteration order, and then the secret is
		// appended: {a=1, b=2} with key "k" hashes "a=1b=2k". A missing value is concatenated as
		// "null".
		StringBuilder base_string = new StringBuilder();
		for (String key : parameters.keySet()) {
			base_string.append(key + "=" + parameters.getString(key));
		}
		base_string.append(secretKey);

		return md5(base_string.toString());
	}

	/**
	 * md5编码
	 * 
	 * @param str
	 * @return
	 */
	public static String md5(String str) {
		String retStr = null;

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; the method returns null if MD5 is
			// unavailable.
			md5.update(str.getBytes());
			byte[] messageDigest = md5.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// OR-ing with 0x100 forces three hex digits and substring(1, 3) keeps the last
				// two, so byte 0x0A becomes "10a" and then "0a"; the result is 32 lowercase hex
				// characters.
				hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
			}
			retStr = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return retStr;
	}

	public static String generateSignedRequest(Bundle params, String secretKey) {
		// Writes into the caller's Bundle, so the "algorithm" entry stays there after the call.
		params.putString("algorithm", "HMAC-SHA256");
		JSONObject json = new JSONObject();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			try {
				// parameter value is not encoded
				json.put(key, params.getString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Base64.DEFAULT wraps lines and adds a trailing newline; the HMAC is computed over this
		// exact text, newlines included.
		String data = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
		String sig = Base64.encodeToString(hashHmac(secretKey, data), Base64.URL_SAFE);
		// The Base64 alphabets contain no ".", so the result "signature.data" splits into exactly
		// two parts in decodeSignedRequest.
		return sig + "." + data;

	}

	/**
	 * decode signed message
	 * 
	 * @param signedRequest
	 * @param secretKey
	 * @return
	 */
	public static Bundle decodeSignedRequest(String signedRequest, String secretKey) {
		// The result is an empty Bundle when the input does not have exactly two parts, when the
		// signature differs, or when the body is not valid JSON.
		Bundle params = new Bundle();
		String[] parts = signedRequest.split("\\.");
		if (parts.length == 2) {
			// Trimming strips the newline that Base64 encoding appends to the signature; data is
			// left untouched because the HMAC covers it exactly as received.
			String sig = parts[0].trim();
			String data = parts[1];
			String expectedSig = Base64.encodeToString(hashHmac(secretKey, data), Base64.URL_SAFE).trim();
			// 检验消息是否被篡改
			if (expectedSig.equals(sig)) {
				JSONObject json;
				try {
					json = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT)));

					Iterator<String> keys = json.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// "algorithm" is dropped so the result mirrors what was passed to
						// generateSignedRequest; getString turns non-string JSON values into
						// strings.
						if (!key.equals("algorithm")) {
							// parameter value is not encoded
							params.putString(key, json.getString(key));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				log("decode SingedRequest", "Fail to decode signed request");
			}
		}

		return params;
	}

	/**
	 * clear cookie of webview
	 * 
	 * @param context
	 */
	public static void clearCookies(Context context) {
		// Older Android versions require the CookieSyncManager instance to exist before
		// CookieManager is used; every WebView cookie in the app is removed.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	/**
	 * HTTP 请求
	 * 
	 * @param url
	 * @param method
	 * @param params
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws HttpException
	 */
	public static final String openUrl(String url, Method method, Bundle params) throws ClientProtocolException,
			IOException, HttpException {
		// A new client is made on each call, with 30-second connect and read timeouts; the call
		// blocks its thread, and Android rejects network use on the main thread.
		HttpClient client = new DefaultHttpClient();

		HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);// 设置连接超时和
																				// Socket
																				// 超时
		HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
		String response = null;
		HttpResponse hr = null;
		if (method == Method.get) {
			// From here on, url includes the query string, so the logs below show the full
			// request.
			url = url + "?" + Util.encodeUrl(params);
			HttpGet get = new HttpGet(url);
			hr = client.execute(get);
		} else {
			// POST values are passed raw; UrlEncodedFormEntity does the UTF-8 form encoding.
			ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			// HttpPost方法的参数不需要urlencoder
			for (String key : params.keySet()) {
				nvps.add(new BasicNameValuePair(key, params.getString(key)));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			hr = client.execute(post);
		}

		log("openurl", url);
		log("openurl", params + "");
		// Any status other than 200, including other 2xx codes, becomes an HttpException that
		// carries the code.
		if (hr.getStatusLine().getStatusCode() != 200) {
			log("openurl", "Request error\nurl: " + url);
			throw new HttpException("Request error:" + hr.getStatusLine().getStatusCode());
		}

		InputStream in = hr.getEntity().getContent();
		// InputStreamReader decodes with the platform default charset.
		InputStreamReader isr = new InputStreamReader(in);
		char[] buf = new char[512];
		int l = 0;

		StringBuilder builder = new StringBuilder();
		while ((l = isr.read(buf)) != -1) {
			builder.append(buf, 0, l);
		}
		isr.close();
		in.close();
		// An empty body returns null rather than "".
		if (builder.length() > 0) {
			response = builder.toString();
		}
		log("openUrl", response);
		return response;
	}

	/**
	 * 日志
	 * 
	 * @param msg
	 */
	public static final void log(String tag, String msg) {
		if (Util.DEBUG) {
			// A null message is replaced by a placeholder so that it can still be printed.
			Log.d(tag, msg == null ? "{null}" : msg);
		}
	}

	/**
	 * hash_hmac
	 * 
	 * @param key
	 * @param data
	 * @return
	 */
	public static final byte[] hashHmac(String key, String data) {
		byte[] encry = null;
		try {
			String algo = "HmacSHA256";
			Mac mac = Mac.getInstance(algo);
			// Key and data bytes use the platform default charset; the method returns null when
			// the algorithm or key is rejected.
			SecretKeySpec secret = new SecretKeySpec(key.getBytes(), algo);
			mac.init(secret);
			encry = mac.doFinal(data.getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.w("hash hmac", e.getMessage());
		} catch (InvalidKeyException e) {
			Log.w("hash hmac", e.getMessage());
		}
		return encry;
	}

	/**
	 * 网络要活及连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; with no active network the result
		// is false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取用户设备
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMEI(Context context) {

		String deviceId = null;

		// 判断读取设备信息权限
		if (context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getDeviceId() != null) {
				// 电话设备号
				deviceId = tm.getDeviceId().toString();
			}
		} else {
			log("TAG", "No read phone status permission");
		}

		// 判断WiFi状态权限
		if (deviceId == null && context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			// Mac id 无线设备号
			deviceId = wifiInf.getMacAddress();
		} else {
			log("TAG", "No access wifi state permission");
		}

		return deviceId;
	}

}
