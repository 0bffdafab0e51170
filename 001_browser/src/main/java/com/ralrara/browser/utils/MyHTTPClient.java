/*
 * Gives Apache's DefaultHttpClient a connection manager that serves http on port 80 and https on
 * port 443. The https socket factory is built from a BKS keystore in the app's raw resources and
 * cached in a static field. Each client uses a SingleClientConnManager, so it handles one
 * connection at a time.
 */
package com.ralrara.browser.utils;

import com.ralrara.browser.core.Toolbar;
import com.ralrara.browser.toolbar.ResourceMappings;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

//Create a class which extends from DefaultHttpClient
public class MyHTTPClient extends DefaultHttpClient {
   private static SSLSocketFactory socketFactory;
   private static final String TAG = MyHTTPClient.class.getName();
   @Override
   protected ClientConnectionManager createClientConnectionManager() {
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(
              new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      // Built lazily and shared by all instances. A null result from a failed build is retried on
      // the next call.
      if(socketFactory == null)
    	  socketFactory = newSslSocketFactory();
      registry.register(new Scheme("https", socketFactory, 443));
      return new SingleClientConnManager(getParams(), registry);
   }
   
   private SSLSocketFactory newSslSocketFactory() {
       SSLSocketFactory factory = null;
       try {
           KeyStore trusted = KeyStore.getInstance("BKS");
           InputStream in = 
        		   Toolbar.getContext().getApplicationContext().getResources().openRawResource(
        		   ResourceMappings.raw.mykeystore);
           try {
               // A load failure is only logged. Construction below then proceeds, and any
               // exception it throws is caught by the outer handler, which returns null.
               trusted.load(in,"KEYSTORE_PASSWORD".toCharArray());				
           }
           catch(Exception e){
        	  MLog.e(TAG,"Unable to initialize keystore:",e.getMessage());
           }
           finally {
               // Closes the resource stream whether or not loading succeeded.
               in.close();
           }
           factory = new SSLSocketFactory(trusted);
           // Hostname checks go through WildcardVerifier, which wraps the strict verifier.
           factory.setHostnameVerifier(new WildcardVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER));
       } catch (Exception e) {
           MLog.e(TAG,"Cannot load keystore or create socketfactory:", e.getMessage());
       } 
       return factory;
    }
}
