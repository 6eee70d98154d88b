/*
 * Sends API requests over the Android HTTP client and returns the response body parsed as an
 * EnduroXmlDocument. Each call builds a new client with the stored user agent, adds the token
 * headers, targets the API endpoint plus the given path, and closes the client in finally. doPost
 * gzips the UTF-8 request body and rejects any status other than 200. Failures in either method
 * reach the caller wrapped in EnduroException.
 */
package com.welvomex.endurosync;

import android.net.http.AndroidHttpClient;

import com.welvomex.identio.IdentioConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class EnduroHttp {
    /**
     * Passed to every client that doGet and doPost create.
     */
    public String userAgent;
    public EnduroHttp(String userAgent)
    {
        this.userAgent = userAgent;
    }
    public EnduroXmlDocument xmlFromResponse(HttpResponse response) throws  Exception {
        InputStream instream = response.getEntity().getContent();
        // Only the first Content-Encoding header is checked, case-insensitively, for "gzip"; any
        // other value leaves the stream as it is.
        Header contentEncoding = response.getFirstHeader("Content-Encoding");
        if ( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            instream = new GZIPInputStream(instream);
        }
        return new EnduroXmlDocument(instream);
    }
    public void addHeaders(String token, HttpUriRequest request)
    {
        // Every request carries the token in this custom header and also asks for gzip responses.
        request.addHeader("OrandoAuthorization", token);
        request.addHeader("Accepts-Encoding", "gzip");
    }
    public String getUrl(String url)
    {
        // Plain concatenation, so the path must already carry any separator the endpoint prefix
        // lacks.
        return IdentioConstants.kApiEndpoint + url;
    }
    public EnduroXmlDocument doGet(String token, String url) throws Exception {

        // create client
        AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent, IdentioConstants.context);
        HttpGet get = new HttpGet(getUrl(url));

        // add headers
        addHeaders(token, get);

        // The response is parsed inside the try, so the body is read before finally closes the
        // client; any failure is rethrown as EnduroException.
        try {

            HttpResponse response = client.execute(get);

            return xmlFromResponse(response);

        } catch (Exception e) {
            throw new EnduroException(e);
        } finally {
            client.close();
        }
    }
    public EnduroXmlDocument doPost(String token, String url, EnduroXmlDocument xml) throws Exception {
        String xmlStr = xml.getStringFromDocument();

        // create client
        AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent, IdentioConstants.context);

        HttpPost post = new HttpPost(getUrl(url));

        // add headers
        addHeaders(token,post);

        // Declares the gzip body that is built below.
        post.addHeader("Content-Encoding", "gzip");
        post.addHeader("Content-Type", "application/xml");

        try {

            // compress
            byte[] data = xmlStr.getBytes("UTF-8");
            // The initial capacity is only a size hint based on the uncompressed length.
            ByteArrayOutputStream ostr = new ByteArrayOutputStream(data.length);
            GZIPOutputStream zostr = new GZIPOutputStream(ostr);
            zostr.write(data);
            // Closing the gzip stream flushes the remaining data and the gzip trailer, so this
            // must happen before toByteArray is read.
            zostr.close();
            ostr.close();

            // set it
            post.setEntity(new ByteArrayEntity(ostr.toByteArray()));

            HttpResponse response = client.execute(post);

            // A non-200 status becomes an Exception with the reason phrase, which the catch below
            // rewraps in EnduroException.
            if (response.getStatusLine().getStatusCode() != 200) throw new Exception("Request failed: "+response.getStatusLine().getReasonPhrase());

            return xmlFromResponse(response);

        } catch (Exception e) {
            throw new EnduroException(e);
        } finally {
            client.close();
        }
    }

}
