/*
 * Wraps Apache HttpClient for the app's server calls. GET helpers return the response body either
 * as a live stream or as a string; the POST helper returns text that getJSONArray parses as a JSON
 * array. Each call builds a new client and shuts its connection manager down itself, except a
 * successful getContentStream, whose stream the caller still reads. Every request carries the user
 * agent and the device USN headers. A status other than 200 throws HttpException.
 */
package com.welronor.jamcast.android;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;

public class HttpHelper {
	public static String getUserAgent() {
		// Yields text like "Android/4.4, UPnP/1.0, JamcastPlayer/1.2" from the OS release and the
		// app's version name.
		return String.format("Android/%s, UPnP/1.0, JamcastPlayer/%s", Build.VERSION.RELEASE, JamcastApplication.getVersionName());
	}
	
	public static JSONArray getJSONArray(String url, String xmlBody, String contentType) throws ClientProtocolException, JSONException, IOException, HttpException, RestServiceFaultException {
		// A reply that is not a JSON array throws JSONException.
		return new JSONArray(getRestResponse(url, xmlBody, contentType));
	}
	
	/**
	 * The caller owns the returned stream and must close it. Any status other than 200 closes the
	 * connection and throws HttpException naming the status and URL.
	 */
	public static InputStream getContentStream(final String url) throws HttpException, ClientProtocolException, IOException {
		HttpUriRequest request = getHttpGetRequest(url);
		HttpClient client = getHttpClient();
		HttpResponse response = client.execute(request);
		// On success the client is left open because shutting it down would cut the stream handed
		// back to the caller.
		if (response.getStatusLine().getStatusCode() != 200) {
			client.getConnectionManager().shutdown();
			throw new HttpException(String.format("Server responded with status HTTP %s for %s.", response.getStatusLine().getStatusCode(), url));
		}
		
		return getResponseStream(response);
	}
	
	public static String getContentString(final String url) throws ClientProtocolException, IOException, HttpException {
		HttpUriRequest request = getHttpGetRequest(url);
		HttpClient client = getHttpClient();
		HttpResponse response = client.execute(request);
		try {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(String.format("Server responded with status HTTP %s for %s.", response.getStatusLine().getStatusCode(), url));
			}
			
			return getResponseText(response);
		} finally {
			// Runs only after the body has been fully read into a string, or after the status
			// check has thrown.
			client.getConnectionManager().shutdown();
		}
	}
	
	private static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Connect timeout is 5 seconds and read timeout 30 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 1000 * 30);
		HttpProtocolParams.setUserAgent(params, HttpHelper.getUserAgent());
		
		DefaultHttpClient client = new DefaultHttpClient(params);
		// Zero retries and no resending of sent requests, so a failed GET fails once.
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		
		return client;
	}
	
	private static String getRestResponse(String url, String xmlBody, String contentType) throws ClientProtocolException, IOException, HttpException, RestServiceFaultException {
		HttpUriRequest request = getHttpPostRequest(url, xmlBody, contentType);
		// This client uses a 10 second connect timeout and a 5 second read timeout instead of
		// getHttpClient's settings; the user agent still comes from setRequestHeaders.
		HttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
		HttpResponse response = client.execute(request);

		try {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException("Server returned non-200 status.");
			}
			
			// A 200 reply can still carry a service fault; the first X-Service-Fault header's
			// value becomes the exception message.
			if (response.getHeaders("X-Service-Fault").length > 0) {
				throw new RestServiceFaultException(response.getHeaders("X-Service-Fault")[0].getValue());
			}
			
			return getResponseText(response);
		} finally {
			// The client is this call's own, so its connection is closed with it.
			client.getConnectionManager().shutdown();
		}
	}
	
	private static HttpUriRequest getHttpGetRequest(String url) {
	    HttpGet get = new HttpGet(url);
	    setRequestHeaders(get);
	    
	    return get;
	}
	
	private static HttpUriRequest getHttpPostRequest(String url, String xmlBody, String contentType) {
		HttpPost post = new HttpPost(url);
		try {
			// The body is sent as UTF-8 bytes.
			post.setEntity(new StringEntity(xmlBody, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		setRequestHeaders(post);
		// Set after the common headers, so contentType becomes the request's Content-Type.
		post.setHeader("Content-Type", contentType);
		return post;
	}

	private static void setRequestHeaders(HttpUriRequest message) {
		message.setHeader("USER-AGENT", HttpHelper.getUserAgent());
		message.setHeader("USN", JamcastApplication.getDeviceUsn());
	}
	
	private static String getResponseText(HttpResponse response)
			throws IOException {
		HttpEntity entity = response.getEntity();
		// Bytes are decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()), 8 * 1024);
		
		String line = reader.readLine();
		StringBuilder sb = new StringBuilder();				
		// Every line gets a trailing newline, so "a\r\nb" comes back as "a\nb\n".
		while (line != null) {
			sb.append(line + "\n");
			line = reader.readLine();
		}

		return sb.toString();
	}
	
	private static InputStream getResponseStream(HttpResponse response) throws IllegalStateException, IOException {
		return response.getEntity().getContent();
	}
}
