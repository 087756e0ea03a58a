/*
 * Wraps one AsyncHttpClient so callers can send GET, POST and PUT requests with a timeout given in
 * seconds. Before each request, when the URL begins with "https" and Config.IGNORE_HTTPS_SSL_CHECK
 * is set, it installs the socket factory from MySSLSocketFactory.getFixedSocketFactory on the
 * client. It then passes the URL, body and response handler to the client unchanged.
 */
package com.synetix.joywok.http;

import android.content.Context;

import com.synetix.joywok.cfg.Config;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

public class AsyncHttpUtil
{

    private AsyncHttpClient client;
    
    /**
     * number is in seconds and the client takes milliseconds, so 15 becomes 15000.
     */
    public AsyncHttpUtil(int number) {
        client = new AsyncHttpClient();
        client.setTimeout(number * 1000);
    }
    
    public void get(String url, ResponseHandlerInterface responseHandler) {
        if(url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            supportHttpsAndTrustAll();
        }
       
        client.get(url, responseHandler);
    }

    public void get(String url, RequestParams params,MyJsonHttpResponseHandler responseHandler) {
        if(url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            supportHttpsAndTrustAll();
        }
       
        client.get(url, params, responseHandler);
    }
    
    public void get(Context context, String url, MyJsonHttpResponseHandler responseHandler) {
        if(url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            supportHttpsAndTrustAll();
        }
       
        client.get(context, url, responseHandler);
    }
    
    public void post(Context context, String url, HttpEntity entity,String contentType,MyJsonHttpResponseHandler handler){
        if(url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            supportHttpsAndTrustAll();
        }
        client.post(context,url, entity, contentType, handler);        
    }
    
    public void put(Context context, String url, HttpEntity entity,String contentType,MyJsonHttpResponseHandler handler){
        if(url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            supportHttpsAndTrustAll();
        }
        client.put(context,url, entity, contentType, handler);        
    }
    
    /**
     * Runs again on every matching request and sets the factory anew each time.
     */
    private void supportHttpsAndTrustAll() {
        SSLSocketFactory sslSocketFactory = MySSLSocketFactory.getFixedSocketFactory();
        client.setSSLSocketFactory(sslSocketFactory);
    }
}
