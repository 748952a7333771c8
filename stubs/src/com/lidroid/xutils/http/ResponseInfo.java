// Stand-in for xUtils' ResponseInfo (not served by Maven Central): carries the response body in `result`.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
