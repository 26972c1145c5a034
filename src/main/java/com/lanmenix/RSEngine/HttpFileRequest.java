/*
 * Downloads a URL into a new file under NativeInterface.GetTempPath() on a background thread, with
 * 60-second connect and read timeouts. Only a 200 response writes a file, and its absolute path
 * becomes the task result. Any other status, or any I/O error, leaves the result null.
 * onPostExecute reports either the path or a failure, with the last status code, to
 * NativeInterface.nativeHttpRequestHandler.
 */
package com.lanmenix.RSEngine;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

// HTTP Download
class HttpFileRequest extends AsyncTask<String, Void, String> {
	
	private String requestId = null;
	/**
	 * Holds the received status, so on failure the native side can tell a non-200 reply (for
	 * example 404) from no reply at all (0).
	 */
	private int mStatusCode = 0;
	public HttpFileRequest(String rid)
	{
		requestId = rid;
		mStatusCode = 0;
	}
	
	protected String doInBackground(String... params) {
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60 * 1000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String response = null;

		try {
			
			// The parameter order matches HttpDataRequest: the method first, then the URL.
			String theMethod = params[0];
			String theURL = params[1];
			
			HttpUriRequest theRequest = null;
			
		    if(theMethod.compareToIgnoreCase("GET")==0)
		    {
		    	theRequest = new HttpGet(theURL);
		    }
		    else if(theMethod.compareToIgnoreCase("POST")==0)
		    {
		    	// Unlike HttpDataRequest, the POST here carries no body.
		    	theRequest = new HttpPost(theURL);
		    }
		    else if(theMethod.compareToIgnoreCase("DELETE")==0)
		    {
		    	theRequest = new HttpDelete(theURL);
		    }

		    HttpResponse httpResponse = httpclient.execute(theRequest);
	        StatusLine statusLine = httpResponse.getStatusLine();
	        mStatusCode = statusLine.getStatusCode();
	        // Only exactly 200 is treated as success, so a 206 partial response or a redirect left
	        // unfollowed goes to the failure branch.
	        if(mStatusCode == 200){
	        	// A random UUID name keeps concurrent downloads into the same temp directory from
	        	// overwriting each other.
	        	File outputFile = new File(NativeInterface.GetTempPath(), UUID.randomUUID().toString());
	        	// Creates the temp directory if it does not exist yet, before the stream opens the
	        	// file.
	        	outputFile.getParentFile().mkdirs();
	            FileOutputStream outputStream = new FileOutputStream(outputFile);
	            try {
	                httpResponse.getEntity().writeTo(outputStream);
	            } catch (IOException e) {
	                // Deletes the partial file before rethrowing, so a truncated download is never
	                // returned as a path; the outer catch then leaves response null.
	                outputFile.delete();
	                throw e;
	            } finally {
	                outputStream.close();
	            }
	            response = outputFile.getAbsolutePath();
	        } else{
	            //Closes the connection.
	            if(httpResponse.getEntity() != null)
	                httpResponse.getEntity().getContent().close();
	            // The exception is the route to the failure result: the outer catch swallows it
	            // and response stays null.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
        return response;
     }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result reports failure with mStatusCode, which is either the non-200 status or 0
        // when no response came back.
        if(result==null) {
            NativeInterface.nativeHttpRequestHandler(false, requestId,mStatusCode, null, null,null);
        } else {
            NativeInterface.nativeHttpRequestHandler(true, requestId,mStatusCode, result, null,null);
        }
    }
}
