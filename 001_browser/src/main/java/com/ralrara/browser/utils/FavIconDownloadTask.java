/*
 * Downloads a favicon on a worker thread and shows it in a given ImageView. doInBackground fetches
 * the URL through MyHTTPClient, decodes the body and scales it, falling back to a bundled default
 * icon on a bad status, an empty body or any error. The result is kept in the favIcon field, and
 * onPostExecute on the UI thread reads that field to embed and display it.
 */
package com.ralrara.browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ExtensionDrawable;
import com.ralrara.browser.toolbar.ResourceMappings;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class FavIconDownloadTask extends AsyncTask<String,Void,Boolean> {

	private static final String TAG = "FavIconDownloadTask";
	/**
	 * Used both as the connect timeout and as the socket read timeout.
	 */
	private static final int TIME_OUT_PARAM = 8000; // 8 sec
	private String url; 
	/**
	 * Written in doInBackground and read in onPostExecute; stays null if both the download and the
	 * default decode fail, leaving the ImageView unchanged.
	 */
	private Bitmap favIcon;
	private ImageView icon;
	
	public FavIconDownloadTask(ImageView _icon){
		MLog.enable(TAG);
		icon = _icon;
	}
    
    /** The system calls this to perform work in a worker thread and
      * delivers it the parameters given to AsyncTask.execute() */
    @Override
    protected Boolean doInBackground(String... urls) {
    	// Only the first argument passed to execute() is used.
    	url = urls[0];
    	MLog.i(TAG,"Executing favicon download task for " + url);
    	DefaultHttpClient httpclient = null;
    	try{
	    	HttpParams httpParams = new BasicHttpParams();
	    	HttpConnectionParams.setConnectionTimeout(httpParams, TIME_OUT_PARAM);
	    	HttpConnectionParams.setSoTimeout(httpParams, TIME_OUT_PARAM);
	        HttpGet httpGet = new HttpGet(url);
			httpclient = new MyHTTPClient();
			httpclient.setParams(httpParams);
			HttpConnectionParams.setSocketBufferSize(httpclient.getParams(), 8192);
			//Execute HTTP Get Request
		    HttpResponse response = httpclient.execute(httpGet);
		    // Stops without loading the default icon, so nothing is shown once the toolbar is
		    // gone.
		    if (Toolbar.isDestroyed()) return false;
		    int statusCode = response.getStatusLine().getStatusCode();
		    if(statusCode != HttpStatus.SC_OK){
		    	MLog.e(TAG, "Exception in fetching favicon of ", url, " error code = ", statusCode);
		    	loadAlternativeImage();
		    	return false;
		    }
			
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
     	    BufferedInputStream bis = new BufferedInputStream(is,8192);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;			 			
			// Reads one byte at a time into a growable buffer until end of stream.
			while((current = bis.read()) != -1)
			{
				baf.append((byte)current);
			}
			byte[] buf = baf.toByteArray();
			if (buf.length == 0) {
				MLog.e(TAG, "Can not fetch button image from ", url);
				loadAlternativeImage();
			}
			else {
				favIcon = BitmapFactory.decodeByteArray(buf, 0, buf.length);
				// Scales to a 16-dip square, so at density 2 the icon is 32x32. If decoding
				// returns null, scaling throws and the catch below loads the default icon.
				favIcon = Bitmap.createScaledBitmap(favIcon,DisplayUtils.dip(Toolbar.getContext(), 16),DisplayUtils.dip(Toolbar.getContext(), 16),true);
			}
    	}
    	catch(Throwable t){			
    		MLog.e(TAG, "Exception in fetching favicon:", t);			    		
    		loadAlternativeImage();
		}
    	finally{
    		try{
    			// Runs on every path, including early returns, to release the connection held by
    			// the single-connection manager.
    			httpclient.getConnectionManager().shutdown();
    		}
    		catch(Throwable t){
    			MLog.e(TAG,"Error in shutting down connections: ", t);
    		}
    	}
    	// Always false; onPostExecute decides by whether favIcon is set, not by this value.
    	return false;
    }
    
    private void loadAlternativeImage(){
    	try{
    		favIcon = BitmapFactory.decodeResource(Toolbar.getContext().getResources(), 
    				ResourceMappings.drawable.default_favicon);
    	}
    	catch(Throwable t){
    		MLog.e(TAG, "Exception in decoding default favicon:", t);
    	}
    }

    /** The system calls this to perform work in the UI thread and delivers
      * the result from doInBackground() */
    @Override
    protected void onPostExecute(Boolean result) {
    	if(null != favIcon){
    		Bitmap b = ExtensionDrawable.embedFavIcon(null, favIcon);
    		icon.setImageBitmap(b);
    	}
    }
}
