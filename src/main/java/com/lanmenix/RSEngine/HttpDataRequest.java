/*
 * Runs one HTTP GET, POST or DELETE off the UI thread as an AsyncTask, taking the method in
 * params[0] and the URL in params[1]. The constructor stores a request id, optional extra header
 * lines joined by CRLF, and an optional POST body. doInBackground builds the request, adds those
 * headers, executes it with 30-second timeouts, buffers the whole body and flattens the response
 * headers into CRLF-joined "Name:value" lines. onPostExecute then hands the status, body and
 * headers to NativeInterface.nativeHttpRequestHandler on the UI thread, where status 0 means no
 * response was received.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// HTTP Download
class HttpDataRequest extends AsyncTask<String, Void, Integer> {
	
    private static String TAG = "HttpDataRequest";
	private String mRequestId = null;
	private String mExtraHeaders = null;
	private byte[] mExtraData = null;
	/**
	 * Stays 0 unless a status line was read, and is reset to 0 by an IOException, so 0 marks a
	 * transport failure.
	 */
	private int mStatusCode = 0;
	private byte[] mResponseData = null;
	/**
	 * Stays null if the request fails before any response arrives.
	 */
	private String mResponseHeaders;
	public HttpDataRequest(String rid, String headers, byte[] requestData)
	{
		mRequestId = rid;
		mExtraHeaders = headers;
		mExtraData = requestData;
		mStatusCode = 0;
	}
	
	protected Integer doInBackground(String... params) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Both limits are in milliseconds: 30 * 1000 gives 30 seconds to connect and 30 seconds of
        // socket inactivity.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30 * 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		mResponseData = null;

		try {
			
			// Callers must pass the method first and the URL second, for example execute("POST",
			// url).
			String theMethod = params[0];
			String theURL = params[1];
			
			HttpUriRequest theRequest = null;
			
		    // compareToIgnoreCase lets "get", "Get" and "GET" all match.
		    if(theMethod.compareToIgnoreCase("GET")==0)
		    {
		    	theRequest = new HttpGet(theURL);
		    }
		    else if(theMethod.compareToIgnoreCase("POST")==0)
		    {
		    	HttpPost postRequest = new HttpPost(theURL);
		    	// A POST built without request data is sent with no entity at all.
		    	if(mExtraData!=null)
		    	{
		    	    ByteArrayEntity theEntity = new ByteArrayEntity(mExtraData);
		    	    postRequest.setEntity(theEntity);
		    	}
		    	theRequest = postRequest;
		    }
		    else if(theMethod.compareToIgnoreCase("DELETE")==0)
		    {
		    	theRequest = new HttpDelete(theURL);
		    }

		    // Add extra headers:
		    if(mExtraHeaders!=null)
		    {
		    	// Only CRLF separates lines, so a header block joined by a bare "\n" is read as
		    	// one header.
		    	String hdrLines[] = mExtraHeaders.split("\r\n");
		    	for(String hdr : hdrLines)
		    	{
		    		// Only the first colon splits, so "Host: a:8080" is sent as "Host" with value
		    		// "a:8080".
		    		String parts[] = hdr.split(":", 2);
		    		String hdrName = null;
		    		String hdrVal = null;
		    		try{
		    			hdrName = parts[0].trim();
		    			// A line with no colon, such as "X-Flag", splits into one part, so
		    			// parts[1] throws and the header is sent as "X-Flag" with an empty value.
		    			try{hdrVal = parts[1].trim();}catch(Exception e){hdrVal = "";}
		    			theRequest.addHeader( new BasicHeader(hdrName,hdrVal) );
		    		}
		    		catch(Exception e)
		    		{
		    		    Log.e(TAG,String.format("Error in extra headers: header ignored %s:%s",hdrName, hdrVal));
		    		}
		    	}
		    }
		    
		    HttpResponse response = httpclient.execute(theRequest);
		    mStatusCode = response.getStatusLine().getStatusCode();
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    // Responses without a body (e.g. 204) have no entity
		    if(response.getEntity()!=null)
		    	response.getEntity().writeTo(out);
		    out.close();
		    // With no entity the buffer is empty, so the native side gets a zero-length array
		    // rather than null.
		    mResponseData = out.toByteArray();
		    try
		    {
		    	mResponseHeaders = "";
		    	Header[] headers = response.getAllHeaders();
		    	for(Header h : headers)
		    	{
		    		// The separator goes only between entries, so headers "Content-Type:
		    		// text/plain" and an empty-valued "X-Empty" become
		    		// "Content-Type:text/plain\r\nX-Empty", with no space after the colon and no
		    		// trailing CRLF.
		    		if(!mResponseHeaders.isEmpty())
		    			mResponseHeaders+="\r\n";
		    		mResponseHeaders+=h.getName();
		    		if(!h.getValue().isEmpty())
		    		{
		    			mResponseHeaders+=":";
		    		    mResponseHeaders+=h.getValue();
		    		}
		    	}
		    }
		    catch(Exception ex)
		    {
		    	Log.e(TAG,"Error parsing responseHeaders: " + ex.getMessage());
		    }
	    } catch (ClientProtocolException e) {
		} catch (IOException e) {
			// A body cut off after the status line is a failure too, not a 200.
			mStatusCode = 0;
		}
        // Reached after either catch, so the client's connections are released on both success and
        // I/O failure.
        httpclient.getConnectionManager().shutdown();
        return mStatusCode;
     }

    protected void onPostExecute(Integer retval) {
        super.onPostExecute(retval);
        // Runs on the UI thread. Success means exactly 200, so a 201 or 204 is reported as a
        // failure even though its body and headers are still passed.
        NativeInterface.nativeHttpRequestHandler(retval==200, mRequestId, retval, null, mResponseData, mResponseHeaders);
    }
}
