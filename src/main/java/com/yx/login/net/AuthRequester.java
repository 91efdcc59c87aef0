/*
 * Builds signed GET URLs for the identify-code and ssid-refresh requests, sends them over
 * HttpURLConnection and parses a 200 response body as JSON. Each request method works in the same
 * order: add its own parameters, call appendCommonParams, sign the whole query with
 * SignUtils.signQuery and the login key, then append sign last so it stays out of its own input.
 * Any non-200 status, I/O failure or parse failure ends in null, so callers cannot tell these
 * cases apart. All three methods share readStream, which holds the class lock while reading.
 */
package com.yx.login.net;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import com.yx.common.net.api.ApiUrls;
import com.yx.contacts.DeviceInfo;
import com.yx.contacts.Logger;
import com.yx.contacts.NetworkUtils;
import com.yx.d.sign.SignUtils;
import com.yx.usdk.call.USDKCallManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class AuthRequester {
	/**
	 * Appends the device serial, protocol version, OS release and fixed app and API versions. Each
	 * parameter starts with "&", so url must already hold at least one parameter after "?". These
	 * values are signed together with the rest.
	 */
	public static StringBuilder appendCommonParams(StringBuilder url) {
		String osv = "";
		try {
			// If UTF-8 encoding fails, osv stays empty, and an empty value is still appended and
			// signed.
			osv = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String sn = DeviceInfo.getSerialNumber();

		url.append("&sn=").append(sn); // 用户终端的序列号
		url.append("&pv=").append(USDKCallManager.PV); // 协议版本
		url.append("&osv=").append(osv); // 操作系统版本号
		url.append("&appv=").append("0"); // 程序的版本号
		url.append("&apiv=").append("1"); // 接口版本

		return url;
	}

	public static JSONObject fetchIdentifyCode(Context context,
			String businessServerUrl, String loginKey, String accountId,
			String appId, String phone) {

		StringBuilder url = new StringBuilder();
		// The parameter order here does not affect the signature, because signQuery signs only the
		// sorted values.
		url.append(businessServerUrl).append(ApiUrls.REQUEST_IDENTIFY_CODE + "?");
		url.append("accountid=").append(accountId);
		url.append("&appid=").append(appId);
		url.append("&phone=").append(phone);
		url = appendCommonParams(url);
		String sign = SignUtils.signQuery(url.toString(), loginKey);
		url.append("&sign=").append(sign);
		String finalUrl = url.toString();
		InputStream in = null;
		HttpURLConnection conn = null;
		int responseCode = -1;
		String result = null;
		URL u = null;
		java.net.Proxy proxy = null;
		Logger.info(USDKCallManager.TAG_USDK, "请求获取验证码:" + finalUrl);
		try {
			// Spaces are removed only from the URL that is sent; the signature was computed on the
			// text before they were removed.
			u = new URL(finalUrl.replaceAll(" ", ""));
			String netProxy = Proxy.getDefaultHost();
			if (NetworkUtils.shouldUseProxy(context) && netProxy != null) {
				proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new InetSocketAddress(netProxy, Proxy.getDefaultPort()));
				conn = (HttpURLConnection) u.openConnection();
			} else {
				conn = (HttpURLConnection) u.openConnection();
			}
			// Both connect and read time out after 10000 ms. "Connection: close" asks the server
			// not to keep the socket open, and SecurityFlag comes from DeviceInfo on every
			// request.
			conn.setDoInput(true);
			// 设置请求超时
			conn.setConnectTimeout(10000);
			// 读取超时 --毫秒
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Accept-Charset", "utf-8"); // 设置接受数据编码格式
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("SecurityFlag", DeviceInfo.getSecurityFlag());

			conn.connect();
			responseCode = conn.getResponseCode();
			Logger.info(USDKCallManager.TAG_USDK, "请求获取验证码返回结果码:" + responseCode);
			// Only status 200 is read; any other status falls through to return null without
			// reading the body.
			if (responseCode == 200) {
				in = conn.getInputStream();
				result = readStream(in);
				JSONObject jobj = new JSONObject(result);
				Logger.info(USDKCallManager.TAG_USDK, "请求获取验证码返回结果:" + jobj.toString());
				return jobj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// in is set only on the 200 path, and readStream has already closed it, so this is a
			// second close of the same stream.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 验证验证码
	 * 
	 * @param context
	 *            context
	 * @param businessServerUrl
	 *            业务服务器地址
	 * @param loginKey
	 *            登陆KEY
	 * @param accountId
	 *            账号ID
	 * @param appId
	 *            应用id
	 * @param phone
	 *            手机号码
	 * @param authCode
	 *            验证码
	 * */
	public static JSONObject verifyIdentifyCode(Context context,
			String businessServerUrl, String loginKey, String accountId,
			String appId, String phone, String authCode) {

		StringBuilder url = new StringBuilder();
		// Same signed-GET flow as fetchIdentifyCode, with the user-entered authcode added to the
		// signed values.
		url.append(businessServerUrl).append(ApiUrls.VERIFY_IDENTIFY_CODE + "?");
		url.append("accountid=").append(accountId);
		url.append("&phone=").append(phone);
		url.append("&authcode=").append(authCode);
		url.append("&appid=").append(appId);
		url = appendCommonParams(url);
		String sign = SignUtils.signQuery(url.toString(), loginKey);
		url.append("&sign=").append(sign);
		String finalUrl = url.toString();
		InputStream in = null;
		HttpURLConnection conn = null;
		int responseCode = -1;
		URL u = null;
		try {
			u = new URL(finalUrl.replaceAll(" ", ""));
			Logger.info(USDKCallManager.TAG_USDK, "请求验证验证码:" + finalUrl);
			conn = (HttpURLConnection) u.openConnection();
			conn.setDoInput(true);
			// 设置请求超时
			conn.setConnectTimeout(10000);
			// 读取超时 --毫秒
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Accept-Charset", "utf-8"); // 设置接受数据编码格式
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("SecurityFlag", DeviceInfo.getSecurityFlag());
			conn.connect();
			responseCode = conn.getResponseCode();
			Logger.info(USDKCallManager.TAG_USDK, "请求验证验证码请求http结果码:" + responseCode);
			if (responseCode == 200) {
				in = conn.getInputStream();
				String result = readStream(in);
				JSONObject jobj = new JSONObject(result);
				Logger.info(USDKCallManager.TAG_USDK, "请求验证验证码请求结果:" + jobj.toString());
				return jobj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * 刷新ssid
	 * 
	 * @param context
	 * @param businessServerUrl
	 *            业务服务器地址
	 * @param accountId
	 *            账号ID
	 * @param appId
	 *            应用id
	 * @param oldSsid
	 *            旧的ssid
	 * @param loginKey
	 *            登陆KEY
	 * */
	public static JSONObject refreshSsid(Context context,
			String businessServerUrl, String accountId, String appId,
			String oldSsid, String loginKey) {

		StringBuilder url = new StringBuilder();
		// Unlike the other two requests, no ApiUrls path is appended, so businessServerUrl must
		// already be the full refresh endpoint.
		url.append(businessServerUrl).append("?");
		url.append("accountid=").append(accountId);
		url.append("&appid=").append(appId);
		// The ssid is URL-encoded here, and signQuery decodes each value before hashing, so the
		// signature covers the raw ssid text.
		url.append("&ssid=").append(URLEncoder.encode(oldSsid));

		url = appendCommonParams(url);

		// 未加签名的url
		Logger.debug(USDKCallManager.TAG_USDK, "不签名url" + url.toString());

		String sign = SignUtils.signQuery(url.toString(), loginKey);

		url.append("&sign=").append(sign);

		String finalUrl = url.toString();

		Logger.debug(USDKCallManager.TAG_USDK, "请求换取新的SSID" + finalUrl);

		InputStream in = null;
		HttpURLConnection conn = null;
		int responseCode = -1;
		URL u = null;
		try {
			u = new URL(finalUrl.replaceAll(" ", ""));
			Logger.info(USDKCallManager.TAG_USDK, "ac 过期，请求换取新ssid:" + finalUrl);
			conn = (HttpURLConnection) u.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(10000);
			// 读取超时 --毫秒
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Accept-Charset", "utf-8"); // 设置接受数据编码格式
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("SecurityFlag", DeviceInfo.getSecurityFlag());
			conn.connect();
			responseCode = conn.getResponseCode();
			Logger.info(USDKCallManager.TAG_USDK, "ac 过期，请求换取新ssid:http结果码:" + responseCode);

			// A 200 response is returned as parsed JSON; this method does not check its contents.
			if (responseCode == 200) {
				in = conn.getInputStream();
				String result = readStream(in);
				JSONObject jobj = new JSONObject(result);
				Logger.info(USDKCallManager.TAG_USDK, "ac 过期，请求换取新ssid:请求结果:" + jobj.toString());

				return jobj;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1, then decodes the
	 * bytes with the platform default charset through ByteArrayOutputStream.toString. It closes
	 * the input stream itself and returns null on any exception. Because it is static
	 * synchronized, concurrent calls from different threads run one at a time.
	 */
	public synchronized static String readStream(InputStream inSream) {
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream(); // 一个字节数组不断的接收零散数据，直到所有数据接收完毕合并成一个
			int i = -1;
			byte[] bs = new byte[1024]; // 每次取得1024个字节
			while ((i = inSream.read(bs)) != -1) {
				outStream.write(bs, 0, i); // 读多少就写多少
			}
			outStream.flush(); // 清空缓存
			outStream.close(); // 关闭
			inSream.close(); // 关闭
			return outStream.toString(); // 返回字符串
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
