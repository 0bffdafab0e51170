package com.ralrara.browser.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebServiceCall {
    private static final String TAG = WebServiceCall.class.getName();

    /**
     * POSTs args as a UTF-8 form. Returns the body of a 200 response (read in full, so the
     * connection is freed), or null on any other status or failure. Never throws.
     */
    public static InputStream post(String url, List<BasicNameValuePair> args, int timeoutMs) {
        DefaultHttpClient client = null;
        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
            HttpConnectionParams.setSoTimeout(params, timeoutMs);
            client = new MyHTTPClient();
            client.setParams(params);
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(args, "UTF-8"));
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            if (status != HttpStatus.SC_OK) {
                MLog.e(TAG, "POST ", url, " answered ", status);
                return null;
            }
            return new ByteArrayInputStream(body);
        } catch (Throwable t) {
            MLog.e(TAG, "POST ", url, " failed: ", t);
            return null;
        } finally {
            try {
                if (client != null) client.getConnectionManager().shutdown();
            } catch (Throwable t) {
                MLog.e(TAG, "Error in closing connection: ", t);
            }
        }
    }
}
