/*
 * Base class for request Runnables. It holds the connection, URL, listener and Activity, and sorts
 * a response's Content-Type into one of the MIME_ constants that subclasses compare against. It
 * also provides a listener whose callbacks default to no-ops, and a JSON check that shows a
 * session-expired dialog. A further helper sets process-wide HTTPS defaults from
 * ResourceTrustManager and an allow-all hostname verifier. Subclasses call setMIMEType after
 * connecting and before reading mResponseMIMEType.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.content.DialogInterface;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.util.Lg;

import cz.msebera.android.httpclient.conn.ssl.AllowAllHostnameVerifier;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class HttpUtil implements Runnable
{
    public static final int MIME_UNDEFINE = -1;
    public static final int MIME_JSON = 0;
    public static final int MIME_IMAGE = 1;
    public static final int MIME_DOCUMENT = 2;

    protected HttpURLConnection mHttpConn;

    /**
     * Reset by each setMIMEType call.
     */
    protected int mResponseMIMEType = MIME_UNDEFINE;
    /**
     * Content-Type without its parameters, so "application/json; charset=utf-8" becomes
     * "application/json".
     */
    private String mMIMEString;


    protected String mURL;

    public Activity mActivity;

    /**
     * Each count must match its array's length, because compareMIMEType loops by count: a larger
     * count throws ArrayIndexOutOfBoundsException, and a smaller one ignores the last entries.
     */
    private static final int mDocumentMIMECount = 2;
    private static String[] mDocumentMIMEList = { "application/pdf", "application/force-download" };


    private static final int mImageMIMECount = 10;
    private static String[] mImageMIMEList = { "image/png", "image/jpeg", "image/tiff", "image/gif", "image/ico", "image/bmp", "image/x-icon", "image/x-bmp", "image/x-xbitmap", "image/x-win-bitmap" };


    private static final int mJsonMIMECount = 3;
    private static String[] mJsonMIMEList = { "application/json", "text/json", "text/javascript" };



    /**
     * A concrete class with empty methods, so callers override only the callbacks they need.
     */
    public static class HttpUtilListener
    {
        public void onProgress(double bytePercent)
        {
        }


        public void onProgress(int fileCount)
        {
        }


        public void onSuccessJson(Hashtable<String, Object> data)
        {
        }


        public void onSuccessFile(byte[] data)
        {
        }


        public void onFail()
        {
        }
    }

    protected HttpUtilListener mListener;


    public void setListener(HttpUtilListener Listener)
    {
        mListener = Listener;
    }


    public String getURL()
    {
        return mURL;
    }


    /**
     * Case-insensitive exact match: "IMAGE/PNG" matches, but "application/json " with a trailing
     * space does not.
     */
    private boolean compareMIMEType(String[] mimeList, int mimeCount)
    {
        for (int i = 0; i < mimeCount; ++i)
        {
            if (mMIMEString.equalsIgnoreCase(mimeList[i]))
                return true;
        }

        return false;
    }


    protected void setMIMEType()
    {
        String contentType = mHttpConn.getContentType();

        // no Content-Type header: leave the type undefined
        if (contentType == null)
        {
            mResponseMIMEType = MIME_UNDEFINE;
            return;
        }

        int semicolonIndex = contentType.indexOf(';');
        // The index must be greater than 0, so a value that starts with ';' is kept whole.
        if (semicolonIndex > 0)
        {
            mMIMEString = contentType.substring(0, semicolonIndex);
        }
        else
        {
            mMIMEString = contentType;
        }

        // Tested in the order JSON, image, document; no type appears in two lists.
        mResponseMIMEType = MIME_UNDEFINE;
        if (isJsonData())
        {
            mResponseMIMEType = MIME_JSON;
        }
        else if (isImageData())
        {
            mResponseMIMEType = MIME_IMAGE;
        }
        else if (isDocumentData())
        {
            mResponseMIMEType = MIME_DOCUMENT;
        }
    }


    /**
     * Reads mMIMEString, which only setMIMEType sets; the same holds for the two checks below.
     */
    public boolean isDocumentData()
    {
        return compareMIMEType(mDocumentMIMEList, mDocumentMIMECount);
    }


    public boolean isJsonData()
    {
        return compareMIMEType(mJsonMIMEList, mJsonMIMECount);
    }


    public boolean isImageData()
    {
        return compareMIMEType(mImageMIMEList, mImageMIMECount);
    }

    /**
     * Empty default; subclasses supply the request work.
     */
    @Override
    public void run()

    {

    }


    public void requestFail()
    {
        if (mListener != null)
        {
            mListener.onFail();
            // Clearing the listener means this method reports failure at most once, and later
            // callbacks through mListener are dropped.
            mListener = null;
        }
    }

    public void checkSessionExpired(String jsonString){
        // 异常处理
        if(mActivity == null){
            return;
        }
       
        try {         
            // A body that is not a JSON object throws JSONException, which is logged and ignored.
            JSONObject rootNode = new JSONObject(jsonString);
            // 20100: session expired
            if(jsonString.contains("errcode") && rootNode.getInt("errcode") == 20100){
                Lg.i("Session--->过期");
                MyApp app = (MyApp)(mActivity.getApplicationContext());
                // Posted through MyApp's handler. The dialog cannot be cancelled, so it closes
                // only through the button, which calls JWDataHelper.sessionExpired.
                app.handler.post(new Runnable() {
                    public void run() {
                        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mActivity);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.app_session_expired)
                        .setPositiveButton(R.string.app_iknow, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                 JWDataHelper dh = JWDataHelper.shareDataHelper();
                                 dh.sessionExpired();
                            }
                        })
                        .show();
                    }
                  });
            }          
        } catch (JSONException e) {
            e.printStackTrace();
        }        
        
    }
    
    /**
     * Each call builds a new TLS SSLContext and installs it, with the allow-all verifier, as the
     * default for every HttpsURLConnection opened afterwards in the process. On an exception the
     * previous defaults remain.
     */
    protected void trustAllHostsWithHttps(){
        ResourceTrustManager mTrustManager = new ResourceTrustManager(null);
        TrustManager[] xmTrustManagers = { mTrustManager };
        AllowAllHostnameVerifier mVerifier = new AllowAllHostnameVerifier(); 
        SSLContext sc;
        try
        {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, xmTrustManagers, new SecureRandom());  
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());  
            HttpsURLConnection.setDefaultHostnameVerifier(mVerifier);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } 
    }
}
