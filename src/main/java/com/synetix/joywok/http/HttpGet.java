/*
 * Runnable that does one HTTP GET over HttpURLConnection on whichever thread calls run. It checks
 * the status, and checks the response's MIME category against the one the caller expected. It then
 * reads the whole body into memory and reports through HttpUtilListener. Success and failure
 * callbacks are posted to the main looper, so listeners run on the UI thread. Image and document
 * bodies larger than MIN_IMAGE_SIZE bytes, and JSON bodies that pass an md5 check, go into the
 * shared HttpCache under mCacheUrl rather than the request URL.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.util.Lg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpGet extends HttpUtil
{
    /**
     * Bodies of this many bytes or fewer are not cached.
     */
    static int MIN_IMAGE_SIZE = 32;
    /**
     * Compared with the category setMIMEType derives; any other category leads to onFail.
     */
    int mExpectedMIMEType;
    
	boolean mCacheData;
	String mCacheUrl;
    
    /**
     * checkSessionExpired needs the Activity to show its dialog. The other constructor leaves
     * mActivity null, so that check does nothing there.
     */
    public HttpGet(Activity activity, String url, int mime_type, boolean is_cache, String cache_url){
        mActivity = activity;
    	mListener = null;
    	mExpectedMIMEType = mime_type;
    	mCacheData = is_cache;
    	mURL = url;
    	mCacheUrl = cache_url;
    }
    
    public HttpGet(String url, int mime_type, boolean is_cache, String cache_url){
        mListener = null;
        mExpectedMIMEType = mime_type;
        mCacheData = is_cache;
        mURL = url;
        mCacheUrl = cache_url;
    }
    
   
    
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the non-200, MIME-mismatch and IOException paths. It checks mListener only when it
     * runs on the main thread.
     */
    Runnable failRunnable = new Runnable() {
  	   @Override
  	   public void run() {
  		   if (mListener != null) {
  			   mListener.onFail();
  		   }
  	   }
  	};
    
  

    
    public void run(){
    	try {
    	    if(Config.PRINT_NET_LOG){
    	        Lg.d("HttpGet/run/req_url/" + mURL);
                Lg.d("HttpGet/run/cache_url/" + mCacheUrl);
    	    }
    	    
    	    Lg.i("HttpGet--->"+mURL);
    	    
    		// A null or empty URL returns with no callback at all.
    		if (mURL == null || mURL.isEmpty()){
    			return;
    		}
    		
    		final URL httpURL = new URL(mURL);
    		
    		if(mURL.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK){
                // Changes the process-wide default socket factory and hostname verifier for
                // HttpsURLConnection, which also affects connections opened later.
                trustAllHostsWithHttps();
                mHttpConn = (HttpsURLConnection)httpURL.openConnection();
               
                ((HttpsURLConnection) mHttpConn).setHostnameVerifier(new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                });
            } else {
                mHttpConn = (HttpURLConnection)httpURL.openConnection();
            }
    		mHttpConn = null;
    		
    		mHttpConn = (HttpURLConnection)httpURL.openConnection();		
    		mHttpConn.setDoInput(true);
    		mHttpConn.setRequestProperty("Content-type", "text/html");
    		mHttpConn.setRequestProperty("Accept-Charset", "utf-8");
    		mHttpConn.setRequestProperty("contentType", "utf-8");
            mHttpConn.connect();

    		// For status 400 and above, HttpURLConnection throws IOException here, which leads to
    		// the catch and onFail.
    		InputStream is = mHttpConn.getInputStream();
    	
    		final int length = mHttpConn.getContentLength();
    		
    		setMIMEType();
    		int status = mHttpConn.getResponseCode();
    		// Any code other than 200 fails, including 204.
    		if(status != 200){
    			mainHandler.post(failRunnable);
    			return;
    		}
    		
    		// A JSON request answered with an image fails here, and so does a Content-Type that
    		// setMIMEType cannot classify.
    		if (mExpectedMIMEType != mResponseMIMEType)
    		{
    			mainHandler.post(failRunnable);
    			return;
    		}
    		ByteArrayOutputStream byteData = new ByteArrayOutputStream();
    		byte[] temp = new byte[512];
    		
    		int readLen, destPos=0;
    		
    		while ( (readLen = is.read(temp) ) != -1 ){
    			byteData.write(temp, 0, readLen );
    			if (mListener != null && length > 0){
    				// Progress is reported before the current chunk is counted. With length 1024
    				// and two 512-byte reads it reports 0.0 then 0.5, never 1.0. It is skipped
    				// when the server sends no Content-Length, which gives -1.
    				mListener.onProgress(destPos*1.0/length);
    			}
    			destPos += readLen;
    		}
    		
    		final byte[] httpData = byteData.toByteArray();
    		
    		// Without a listener the body is read but neither cached nor delivered.
    		if (mListener != null){
    			if (mResponseMIMEType == HttpUtil.MIME_IMAGE){   			
    				
    			    //save to cache
    			    if(mCacheData && httpData.length > MIN_IMAGE_SIZE){
    			        // Passes a null context, so this returns the instance an earlier call
    			        // created.
    			        HttpCache mCache = HttpCache.shareHttpCache(null);
                        mCache.addDataToCache(mCacheUrl, httpData);
    			    }
    			   
    				Runnable myRunnable = new Runnable() {
	       			   @Override
	       			   public void run() {
	       				  mListener.onSuccessFile(httpData);  
	       			   }
	       			};
	       		
	       			mainHandler.post(myRunnable);
    				
    			}
    			else if (mResponseMIMEType == HttpUtil.MIME_JSON){
    				String jsonString = new String(httpData, "UTF-8");
    				
    				// 异常提前处理
    				checkSessionExpired(jsonString);
                    
    				final Hashtable<String,Object> ret = JMData.parseJsonObject(jsonString);
    				
    				// Caching needs a parsed result with more than one entry and a JMStatus. The
    				// md5 must be absent, or not appear in the request URL; md5 "abc" with a URL
    				// containing "abc" is not cached again.
    				if(mCacheData && ret.size() > 1){
    					JMStatus sta = (JMStatus)(ret.get("JMStatus"));
    					if(sta != null && sta.md5 == null){
    						HttpCache mCache = HttpCache.shareHttpCache(null);
    	                    mCache.addDataToCache(mCacheUrl, httpData);
    					}
    					
    					else if(mURL != null && sta != null && sta.md5 != null && !(mURL.contains(sta.md5))){
    						HttpCache mCache = HttpCache.shareHttpCache(null);
    	                    mCache.addDataToCache(mCacheUrl, httpData);
    					}
    				    
    				}
    				
    				Runnable myRunnable = new Runnable() {
	       			   @Override
	       			   public void run() {
	       				  mListener.onSuccessJson(ret);  
	       			   }
	       			};
	       		
	       			mainHandler.post(myRunnable);
    			}
    			else if (mResponseMIMEType == HttpUtil.MIME_DOCUMENT){
    							    
    				//save to cache
                    if(mCacheData && httpData.length > MIN_IMAGE_SIZE){
                        HttpCache mCache = HttpCache.shareHttpCache(null);
                        mCache.addDataToCache(mCacheUrl, httpData);
                    }
    			   
    				Runnable myRunnable = new Runnable() {
	       			   @Override
	       			   public void run() {
	       				  mListener.onSuccessFile(httpData);  
	       			   }
	       			};
	       		
	       			mainHandler.post(myRunnable);
    				
    			}
    		}   		
    		
    	} catch (IOException e) {
    		mainHandler.post(failRunnable);
    		e.printStackTrace();
    	} finally {
    	   if (mHttpConn != null){
    	   	  // Runs on every exit, including the early returns.
    	   	  mHttpConn.disconnect();
    	   }
        }	    	
    }

}
