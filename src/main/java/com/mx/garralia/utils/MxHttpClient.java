/*
 * Holds one Apache HttpClient per instance. getBody and post build a request and hand it to
 * execute, which reads the whole response into memory and keeps it only for status 200; the String
 * forms decode those bytes as UTF-8. An instance can serve many calls, and getMxHttpClient exposes
 * the same client for requests built elsewhere.
 */
package com.mx.garralia.utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the app. It follows the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
public class MxHttpClient {

    private final HttpClient mHttpClient = HttpClientBuilder.create().useSystemProperties().build();

    public HttpClient getMxHttpClient() {
        return mHttpClient;
    }

    /**
     * The response body, or null when the answer is not 200.
     */
    public byte[] getBody(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    /**
     * Like getBody(url), tried up to attempts times; null when every attempt fails.
     */
    public byte[] getBody(String url, int attempts) {
        // A non-200 answer and an IOException both lead to the next try, with no pause in between;
        // attempts of 0 or less returns null at once.
        for (int i = 0; i < attempts; i++) {
            try {
                byte[] body = getBody(url);
                if (body != null) {
                    return body;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getBodyString(String url) throws IOException {
        byte[] body = getBody(url);
        return body == null ? null : new String(body, "UTF-8");
    }

    /**
     * Posts the pairs as a form and returns the body text, or null when the answer is not 200.
     */
    public String post(String url, List<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);
        // The pairs are form-encoded as UTF-8, and the entity sets the matching form content type.
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        byte[] body = execute(post);
        return body == null ? null : new String(body, "UTF-8");
    }

    private byte[] execute(HttpUriRequest request) throws IOException {
        HttpResponse response = mHttpClient.execute(request);
        // The entity is read fully before the status check, so its stream is consumed for every
        // answer, not only 200. A response with no entity gives null.
        byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
        return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
    }
}
