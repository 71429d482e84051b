/*
 * Builds a GET, or a POST with URL-encoded form fields, and runs it through a fresh
 * DefaultHttpClient that has 20-second connect and read timeouts. Both public methods share
 * execute, which attaches the caller's CookieStore, so a login made with one store is seen by
 * later requests that reuse the same store. Failures are not caught here; they reach the caller as
 * exceptions.
 */
package sms.bj.csibiz.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HttpContext;

/**
 * Sends the site's requests. The given CookieStore sends and keeps the session's cookies.
 */
public class HttpUtils {

	public static HttpResponse sendHttpPost(String url, CookieStore cookieStore, HttpContext context,
			HashMap<String, String> params, String charset) throws Exception {
		HttpPost post = new HttpPost(url);
		// With null params the POST is sent with no body at all, not with an empty form.
		if (params != null) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			// The charset sets how keys and values are percent-encoded; the map's entry order
			// decides the field order.
			post.setEntity(new UrlEncodedFormEntity(pairs, charset));
		}
		return execute(post, cookieStore, context);
	}

	public static HttpResponse sendHttpGet(String url, CookieStore cookieStore, HttpContext context)
			throws Exception {
		return execute(new HttpGet(url), cookieStore, context);
	}

	private static HttpResponse execute(HttpUriRequest request, CookieStore cookieStore,
			HttpContext context) throws Exception {
		// A new client per request means no connections are pooled; only the cookie store carries
		// state between calls.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// 20 * 1000 = 20000 milliseconds for connecting, and again for waiting on data.
		httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);
		// Used when the context holds no cookie store of its own.
		httpclient.setCookieStore(cookieStore);
		// The response is returned unread; the caller must consume its entity.
		return httpclient.execute(request, context);
	}
}
