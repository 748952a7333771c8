// Stand-in for xUtils' RequestParams (not served by Maven Central): query-string and form-body parameters, UTF-8 url-encoded.
package com.lidroid.xutils.http;

import android.net.Uri;

public class RequestParams {
	private final StringBuilder query = new StringBuilder();
	private final StringBuilder body = new StringBuilder();

	public void addQueryStringParameter(String name, String value) {
		add(query, name, value);
	}

	public void addBodyParameter(String name, String value) {
		add(body, name, value);
	}

	/** "a=1&b=2", for HttpUtils. */
	public String getQueryString() {
		return query.toString();
	}

	/** The application/x-www-form-urlencoded body, for HttpUtils. */
	public String getBodyString() {
		return body.toString();
	}

	private static void add(StringBuilder sb, String name, String value) {
		if (sb.length() > 0)
			sb.append('&');
		sb.append(Uri.encode(name)).append('=').append(Uri.encode(value == null ? "" : value));
	}
}
