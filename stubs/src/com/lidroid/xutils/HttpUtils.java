// Stand-in for xUtils' HttpUtils (not served by Maven Central): sends the request with HttpURLConnection on a worker thread and calls back on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Unlike xUtils, where send returns an HttpHandler that can cancel the request, this version
	 * returns nothing, and onLoading is never called, so callers get no progress updates.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = null, msg = null;
				IOException cause = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(withQuery(url, params)).openConnection();
					conn.setRequestMethod(method.name());
					if (method == HttpRequest.HttpMethod.POST) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write((params == null ? "" : params.getBodyString()).getBytes("UTF-8"));
						out.close();
					}
					int code = conn.getResponseCode();
					if (code / 100 == 2)
						result = read(conn.getInputStream());
					else
						msg = code + " " + conn.getResponseMessage();
					conn.disconnect();
				} catch (IOException e) {
					cause = e;
					msg = e.toString();
				}
				final String body = result, failure = msg;
				final HttpException error = msg == null ? null : new HttpException(msg, cause);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (error == null)
							callBack.onSuccess(new ResponseInfo<String>(body));
						else
							callBack.onFailure(error, failure);
					}
				});
			}
		}).start();
	}

	/** Appends the query parameters to a url that may hold a '?' already or end in one. */
	private static String withQuery(String url, RequestParams params) {
		String query = params == null ? "" : params.getQueryString();
		if (query.length() == 0)
			return url;
		if (url.indexOf('?') < 0)
			return url + "?" + query;
		return url.endsWith("?") || url.endsWith("&") ? url + query : url + "&" + query;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
