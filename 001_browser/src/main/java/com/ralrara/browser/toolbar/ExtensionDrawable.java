/*
 * Resolves the toolbar button image for one extension config and tells a waiting listener once it
 * is set. prepare either decodes an already stored image file on the calling thread or starts a
 * background fetch of the button image URL. The fetch decodes the bytes, puts .ico favicons onto a
 * background icon, can write the result to disk and persist the config, and falls back to a
 * default or local image on any failure. A static listener table keyed by extension id is shared
 * by all instances, so a second prepare for an id whose load is pending only swaps the listener.
 */
package com.ralrara.browser.toolbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.utils.DeviceInfoUtil;
import com.ralrara.browser.utils.DisplayUtils;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.MyHTTPClient;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class ExtensionDrawable {
   private static final String TAG = ExtensionDrawable.class.getName();
   private ExtensionConfig extConfig;
   private ExtensionDrawableDownloadListener downloadListener;
   /**
    * Pending listener per extension id, shared across instances. An entry exists from the first
    * prepare that passes a non-null listener until notifyObservers removes it; a first call with a
    * null listener adds none, so the next prepare for that id starts another load.
    */
   private static Hashtable<Integer, ExtensionDrawableChangeListener> drawableChangeListeners
      = new Hashtable<Integer,ExtensionDrawableChangeListener>();

   /**
    * Milliseconds, used for both the connect timeout and the socket read timeout of the image
    * request.
    */
   private static final int TIME_OUT_PARAM = 8000;
   
   public ExtensionDrawable(ExtensionConfig extConfig) {
      this.extConfig = extConfig;
      MLog.enable(TAG);
   }
   
   /**
    * Without a stored image file path, the image is fetched on an AsyncTask and the listener is
    * called later from that worker thread. With a path, the file is decoded and the listener, if
    * the toolbar is live, is called before this returns. The two flags only reach persistDrawable
    * after a successful download.
    */
   public void prepare(ExtensionDrawableChangeListener drawableChangeListener,
                       boolean shouldStoreImage, boolean shouldUpdateConfig) {
      int extId = extConfig.getId();
      if (!drawableChangeListeners.containsKey(extId)) {
         MLog.i(TAG, "@@@ Preparing drawable for ", extConfig.getName());
         if (drawableChangeListener != null) {
            MLog.i(TAG, "@@@ Adding into listeners pool: ", extConfig.getName());
            drawableChangeListeners.put(extId, drawableChangeListener);
         }
         if (extConfig.getButtonImageFilePath() == null) {
            startFetchIconTask(shouldStoreImage, shouldUpdateConfig);
         } else {
            populateButtonImage();
            notifyObservers();
         }
      } else {
         MLog.i(TAG, "@@@ Duplicate drawble request for: ",
                extConfig.getName());
         // Only the latest listener for the id is called when the running load finishes; a null
         // one keeps the listener before it.
         if (drawableChangeListener != null) {
            drawableChangeListeners.put(extId, drawableChangeListener);
         }
      }
   }
   
   /**
    * Removing the entry before calling it means each pending listener fires at most once, and a
    * later prepare for the id starts a fresh load. When the toolbar is destroyed the entry is
    * still dropped but nothing is called. A throwing callback is only logged, so the fetch's
    * download callback still runs.
    */
   private void notifyObservers() {
      MLog.i(TAG, "@@@ Starting to notify drawable observers for: ", extConfig.getName());
      ExtensionDrawableChangeListener drawableChangeListener = 
                      drawableChangeListeners.remove(extConfig.getId());
      if (!Toolbar.isDestroyed() && drawableChangeListener != null) {
         MLog.i(TAG, "@@@ Notifying observer: ", extConfig.getName());
         try {
            drawableChangeListener.onDrawableChanged();
         } catch (Throwable t) {
            MLog.e(TAG, "Error in handling drawable change callback: ", t);
         }
      }
   }

   /**
    * Leaves downloadListener as it is, so one stored by an earlier startFetchIconThread call on
    * this instance is still told the result.
    */
   public void startFetchIconTask(boolean shouldStoreImage, boolean shouldUpdateConfig) {
      FetchIconTask task = new FetchIconTask(shouldStoreImage, shouldUpdateConfig);
      task.execute((Void)null);                  
   }
   

   /**
    * Overrides only doInBackground, so every step of the fetch, including both listener callbacks,
    * runs on the worker thread.
    */
   private class FetchIconTask extends AsyncTask<Void,Void,Void> {
      private boolean shouldStoreImage;
      private boolean shouldUpdateConfig;
   
      public FetchIconTask(boolean shouldStoreImage, boolean shouldUpdateConfig) {
         this.shouldStoreImage = shouldStoreImage;
         this.shouldUpdateConfig = shouldUpdateConfig;
      }
   
      @Override
      protected Void doInBackground(Void... params) {
         fetchAndStoreButtonImage(shouldStoreImage, shouldUpdateConfig);     
         return null;   
      }
   }
   
   /**
    * The listener is stored on the instance before the thread starts, so the fetch's finally block
    * finds it; it stays set for later fetches on this instance.
    */
   public void startFetchIconThread(final boolean shouldStoreImage, final boolean shouldUpdateConfig,
           ExtensionDrawableDownloadListener downloadListener) {
	  
	  this.downloadListener = downloadListener;
	  
      Thread thread = new Thread() {
         @Override
         public void run() {
            fetchAndStoreButtonImage(shouldStoreImage, shouldUpdateConfig);
         }                           
      };
      thread.start();             
   }
   
   // Downloads the button image, optionally stores it, then notifies observers and the download listener.
   private void fetchAndStoreButtonImage(boolean shouldStoreImage, boolean shouldUpdateConfig) {      
      // Stays false on every fallback path and turns true only once the downloaded image is
      // decoded and set; the download listener receives this value.
      boolean isDownloadSuccess=false;
      DefaultHttpClient httpClient = null;
      try {

    	 InputStream inputStream = null;
    	  
         MLog.i(TAG,  "@@@ Fetching button image from url: ",
               extConfig.getButtonImageUrl(), " for ", extConfig.getName());
         
         MLog.i(TAG, "######", "Fetching Icon from network");
         String url = extConfig.getButtonImageUrl();

         HttpParams httpParameters = new BasicHttpParams();
         HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT_PARAM);
         HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT_PARAM);

         HttpGet getMethod = new HttpGet(url);
         
         httpClient = new MyHTTPClient();
         httpClient.setParams(httpParameters);
         
         HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8 * 1024);

         HttpResponse response = httpClient.execute(getMethod);
         int responseCode = response.getStatusLine().getStatusCode();
         // Any status other than 200 counts as a failed fetch: the fallback image is set, the
         // drawable is marked ready and the download listener later gets false.
         if (responseCode != HttpStatus.SC_OK) {
            MLog.e(TAG, "@@@ Exception in fetching button image of ",
                  extConfig.getName(), " error code = ", responseCode);
            loadAlternativeButtonImage(shouldStoreImage);
            extConfig.setDrawableReady(true);
         } else {
            // Checked before the body is read; when the toolbar is gone no image is set, and the
            // finally block's notify and download callback both skip their listeners.
            if (Toolbar.isDestroyed()) {
               MLog.i(TAG, "@@@ Exiting as toolbar is destroyed");
            } else {
                                        
               HttpEntity entity = response.getEntity();
               inputStream = entity.getContent();
               BufferedInputStream bis = new BufferedInputStream(inputStream, 8 * 1024);
               // 50 is only the starting capacity; the buffer grows as the body is copied one byte
               // at a time until read returns -1.
               ByteArrayBuffer baf = new ByteArrayBuffer(50);
               int current = 0;
               while ((current = bis.read()) != -1) {
                  baf.append((byte) current);
               }
               byte[] data = baf.toByteArray();                
                                        
               if (data.length == 0) {
                  MLog.e(TAG, "@@@ Can not fetch button image of ",
                       extConfig.getName());
                  loadAlternativeButtonImage(shouldStoreImage);
                  extConfig.setDrawableReady(true);
               } else {
                  Bitmap finalBitmap = null;
                  String imageName = null;
                  BitmapDrawable buttonImage;

                  // The URL suffix picks the path. An .ico is scaled to a FAVICON_SCALING_DIPS
                  // square, drawn onto the background icon and named after the id, so id 7 becomes
                  // 7.png; any other image is used as decoded and imageName stays null.
                  if (extConfig.getButtonImageUrl().endsWith(".ico")) {
                     Bitmap favIcon = BitmapFactory.decodeByteArray(data, 0,
                           data.length);
                     // If the bytes do not decode, favIcon is null here and the scaling call
                     // throws, which the outer catch turns into the fallback image.
                     favIcon = Bitmap.createScaledBitmap(favIcon,
                           DisplayUtils.dip(Toolbar.getContext(), ConfigConsts.FAVICON_SCALING_DIPS),
                           DisplayUtils.dip(Toolbar.getContext(), ConfigConsts.FAVICON_SCALING_DIPS), true);
                     finalBitmap = embedFavIcon(extConfig, favIcon);
                     buttonImage = new BitmapDrawable(finalBitmap);
                     imageName = extConfig.getId() + ".png";
                  } else {
                     Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                     // A body that is no image, such as an error page, fails like a failed fetch.
                     if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                     }
                     buttonImage = new BitmapDrawable(bitmap);
                  }

                  buttonImage.setTargetDensity(DeviceInfoUtil.getScreenDensity());
                  extConfig.setButtonImage(buttonImage);
                  if (extConfig.getLocalButtonImageName() == null && imageName != null) {
                     extConfig.setLocalButtonImageName(imageName);
                  }

                  // finalBitmap is null for non-.ico images, which makes persistDrawable write the
                  // raw downloaded bytes instead of a PNG.
                  persistDrawable(finalBitmap, data, shouldStoreImage,
                        shouldUpdateConfig);
                  
                  // Set after persisting. A persistence failure is handled inside persistDrawable
                  // by swapping in the local image, so the download still counts as a success.
                  extConfig.setDrawableReady(true);
                  isDownloadSuccess = true;
                  MLog.i(TAG, "@@@ Icon downloaded for ", extConfig.getName());
               }
            
            }
         }
      } catch (Throwable t) {
         // Catches network errors, timeouts, undecodable favicons and the not-an-image case alike;
         // each ends with the fallback image marked ready.
         MLog.e(TAG, "@@@ Exception in fetching button image ", t);
         loadAlternativeButtonImage(shouldStoreImage);
         extConfig.setDrawableReady(true);
      } finally {
    	  try {
			httpClient.getConnectionManager().shutdown();
    	  } catch (Throwable e) {
  			MLog.e(TAG, "Error in shutting down connections: ", e);
  		  }    	  

         notifyObservers();
         
         if (!Toolbar.isDestroyed() && downloadListener != null){
            downloadListener.onDownloadResult(isDownloadSuccess);
         }
      }
   }

   /**
    * User-created and arbitrary extensions get the default favicon on the background icon; others
    * get the stored local file or the generic resource image.
    */
   private void loadAlternativeButtonImage(boolean shouldStoreImage) {
 
      if (extConfig.isUserCreated() || extConfig.isArbitrary()) {
         extConfig.setButtonImage(getDefaultWebDrawable());

      } else {            
         loadLocalButtonImage();
      }
   }
   
   /**
    * Makes the same choice as loadAlternativeButtonImage but returns the drawable; for
    * user-created or arbitrary extensions embedFavIcon still sets the config's image along the
    * way.
    */
   public Drawable getAlternativeButtonImage() {
	 Drawable buttonImage = null;
     if (extConfig.isUserCreated() || extConfig.isArbitrary()) {
        buttonImage = getDefaultWebDrawable();

     } else {            
        buttonImage = getLocalDrawable();
     }
     return buttonImage;
   }
                        
                        
   /**
    * The result has the background's size, with the favicon centred horizontally, its left edge
    * floored, and drawn 3 pixels above the vertical centre. For a 48 by 48 background and a 24 by
    * 24 favicon, left and top are 12 and it is drawn at 12, 9. A null config skips storing the
    * drawable.
    */
   public static Bitmap embedFavIcon(ExtensionConfig extConfig, Bitmap favIcon) {
      Bitmap background = BitmapFactory.decodeResource(Toolbar.getContext().getResources(), ResourceMappings.drawable.custom_icon);
      Bitmap finalBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
 
      Canvas canvas = new Canvas(finalBitmap);
      canvas.drawColor(Color.TRANSPARENT);
 
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
 
      canvas.drawBitmap(background, new Matrix(), p);
 
      float left = ((float)finalBitmap.getWidth() - (float)favIcon.getWidth())/2;
      float top = ((float)finalBitmap.getHeight() - (float)favIcon.getHeight())/2;
      
      canvas.drawBitmap(favIcon, (float)Math.floor(left), top - 3 , null);
      
      BitmapDrawable buttonImage = new BitmapDrawable(finalBitmap);
      buttonImage.setTargetDensity(DeviceInfoUtil.getScreenDensity());
      if (extConfig != null)
         extConfig.setButtonImage(buttonImage);
      
      return finalBitmap;
   }
   
   private void persistDrawable(Bitmap finalBitmap, byte[] data, boolean shouldStoreImage, 
                                boolean shouldUpdateConfig) {
      try {
         // The path is recorded on the config before any write, even when shouldStoreImage is
         // false; without a config update it comes from getLocalDrawableFile(true) instead.
         String file = extConfig.getLocalDrawableFile(false);
         if (!shouldUpdateConfig) {
            file = extConfig.getLocalDrawableFile(true);
         }
         extConfig.setButtonImageFilePath(file);
         
         if (shouldStoreImage) {
             // Closed also when the write throws.
             try (FileOutputStream fos = new FileOutputStream(file)) {
                if (finalBitmap == null) {
                   fos.write(data);
                } else {
                   finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
             }
         }
         
         if (shouldUpdateConfig) {
            extConfig.persist();
         }
      } catch (Throwable t) {
         MLog.e(TAG, "@@@ Exception in fetching button image ", t);
         loadLocalButtonImage();
      }                                
   }
   
   /**
    * A file that fails to decode comes back as null rather than throwing, and falls back to the
    * local image as a thrown error does.
    */
   private void populateButtonImage() {
      try {
         String buttonImageFilePath = extConfig.getButtonImageFilePath();
         MLog.i(TAG, "@@@ populating button image from path ", buttonImageFilePath);
         Drawable buttonImage = getDrawableFromFile(buttonImageFilePath);
         // A stored file that does not decode falls back to the local image.
         if (buttonImage == null) {
            buttonImage = getLocalDrawable();
         }
         extConfig.setButtonImage(buttonImage);
         extConfig.setDrawableReady(true);
         MLog.i(TAG, "@@@ populated button image ", buttonImage);
      } catch (Exception e) {
         MLog.e(TAG, "@@@ Cannot load button image ", e.getStackTrace());
         loadLocalButtonImage();
      }
   }
   
   private void loadLocalButtonImage() {
      extConfig.setButtonImage(getLocalDrawable());
   }
   
   /**
    * Never returns null: it tries the file at getLocalDrawableFile(false), then the generic_icon
    * resource, then an empty BitmapDrawable.
    */
   private Drawable getLocalDrawable() {
      Drawable buttonImage = null;
      String localButtonImageName = extConfig.getLocalButtonImageName();
      try {
    	  String file = extConfig.getLocalDrawableFile(false);
          buttonImage = getDrawableFromFile(file);         
      } catch (Exception e) {
         MLog.i(TAG, "Getting extension image from files failed inside getLocalDrawable");
      }
      
      if (buttonImage == null) {
         MLog.i(TAG, "Falling back to default's default image for: ", extConfig.getName());

         try {
			buttonImage = Toolbar.getContext().getResources()
			    .getDrawable(ResourceMappings.drawable.generic_icon);   
         } catch (Exception e) {
			MLog.e(TAG, "Default button image loading failed for ", localButtonImageName, " : ", e);
			buttonImage = new BitmapDrawable();
		}
      }
      return buttonImage;
   }
   
   /**
    * The String constructor decodes the file at that path; a missing or undecodable file, or a
    * bitmap with no height, yields null so callers can fall back.
    */
   public Drawable getDrawableFromFile(String buttonImageFilePath) {
      BitmapDrawable buttonImage = new BitmapDrawable(buttonImageFilePath);
      buttonImage.setTargetDensity(DeviceInfoUtil.getScreenDensity());

      if (buttonImage == null
         || buttonImage.getBitmap() == null
         || buttonImage.getBitmap().getHeight() <= 0) {
         buttonImage = null;
      }
      return buttonImage;
   }
   
   /**
    * Returns an empty BitmapDrawable if the resource decode or the compositing throws; on success
    * embedFavIcon has also set the image on the config.
    */
   public Drawable getDefaultWebDrawable() {
	      BitmapDrawable buttonImage = new BitmapDrawable();
	      try {
	         Bitmap favIcon = BitmapFactory.decodeResource(Toolbar.getContext().getResources(), 
	        		                                       ResourceMappings.drawable.default_favicon);
	         Bitmap finalBitmap = embedFavIcon(extConfig, favIcon);
	         buttonImage = new BitmapDrawable(finalBitmap);
	         buttonImage.setTargetDensity(DeviceInfoUtil.getScreenDensity());
	      } catch (Throwable e) {
	    	  MLog.e(TAG, "Can not load default drawable", e);
	      }
	      return buttonImage;
	   }

   public static String getFavIconUrl(String url_string) {
      String buttonImageUrl = null;
      try {
         URL url = new URL(url_string);
         String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
         buttonImageUrl = "http://" + host + "/favicon.ico";
      } catch (MalformedURLException e) {
         MLog.e(TAG, "Malformed URL inside getFavIconUrl", e);
      }
      return buttonImageUrl;
   }
}
