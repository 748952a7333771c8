// Stand-in for xUtils' HttpRequest (not served by Maven Central): only its HttpMethod enum is used.
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET and POST exist here, unlike xUtils.
		 */
		GET, POST
	}
}
