/*
 * Holds the session (user, token, current domain) and turns the backend's relative paths into
 * request urls. GETs run as HttpGet tasks on a five-thread pool and POSTs go through one
 * AsyncHttpClient; answers and pictures are kept in HttpCache, and pictures are decoded down to
 * the size they are shown at. getDomainUrl gives host plus domain_id and is the cache key, while
 * getFullUrl adds access_token and is what is sent, so an answer is cached under the same key
 * whichever token fetched it. initDatahelper should run first; without it shareDataHelper builds
 * an instance with no context, and logout, downloads and local photos then stop early. Picture
 * loads record the key each ImageView last asked for, and a result is shown only while it still
 * matches.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;
import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.util.Lg;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's data center: the logged-in user and the current domain, every call to the backend
 * (relative "/api2/..." paths on Config.HOST_NAME), the response cache and image loading.
 */
public class JWDataHelper
{
    /** Login: POST form fields name, password, version, os. */
    public static final String LOGIN_PATH = "/api2/account/login";
    /** Version check: GET, answers JMStatus.clientVersion/lastVersionLink/lastVersionDescription. */
    public static final String VERSION_PATH = "/api2/account/version";

    /** Directory for temporary files (recordings, images to upload). */
    public static String tempDir;

    /**
     * Replaced by initDatahelper, even if shareDataHelper created an instance before.
     */
    private static JWDataHelper helperInstance = null;

    /**
     * The application context from initDatahelper, or null for an instance made by shareDataHelper
     * alone.
     */
    private Context mContext;
    private JMUser mUser;
    /**
     * Filled on login and lazily by getToken from preferences; sessionExpired clears it.
     */
    private String mToken;
    private JMDomain mCurrentDomain;

    /**
     * Runs every GET and every local bitmap load; with five busy threads, further tasks wait in
     * the queue.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(5);
    /**
     * Bitmaps decoded on the pool are handed to their views through this main-thread handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on the first post and reused for every post after it.
     */
    private AsyncHttpClient mPostClient;

    // the last picture asked for by each view, so that a late answer does not overwrite a newer one
    private Map<ImageView, String> mViewImages = new WeakHashMap<ImageView, String>();
    /**
     * Weak, so a finished activity is not kept alive; get() may return null, and HttpGet is then
     * built without an activity.
     */
    private WeakReference<Activity> mFrontActivity = new WeakReference<Activity>(null);

    /**
     * Every callback defaults to doing nothing, so callers override only the ones they need.
     */
    public static class LoginListener
    {
        public void onLoginSuccess()
        {
        }

        public void onLoginFail(int errcode, String info)
        {
        }

        public void onVersion(String version, String lastVersionLink, String lastVersionDescription)
        {
        }
    }

    private JWDataHelper(Context context) {
        mContext = context;
    }

    /**
     * Temporary files go under the external cache folder, or the internal cache when
     * getExternalCacheDir returns null, such as when external storage is not mounted.
     */
    public static void initDatahelper(MyApp app) {
        helperInstance = new JWDataHelper(app.getApplicationContext());
        HttpCache.shareHttpCache(app.getApplicationContext());

        File dir = app.getExternalCacheDir();
        if (dir == null) {
            dir = app.getCacheDir();
        }
        File temp = new File(dir, "temp");
        temp.mkdirs();
        tempDir = temp.getPath();
    }

    /** The screen in front (MyApp tells each one that resumes). */
    public void setFrontActivity(Activity activity) {
        mFrontActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Creates an instance with a null context when initDatahelper has not run yet.
     */
    public static JWDataHelper shareDataHelper() {
        if (helperInstance == null) {
            helperInstance = new JWDataHelper(null);
        }
        return helperInstance;
    }

    // ---------------------------------------------------------------- session

    public JMUser getUser() {
        return mUser;
    }

    public JMDomain getCurrentDomain() {
        return mCurrentDomain;
    }

    /**
     * A null domain, or one without an id, is refused with false and the current domain stays as
     * it was.
     */
    public boolean setCurrentDomain(JMDomain domain) {
        if (domain == null || domain.id == null) {
            return false;
        }
        mCurrentDomain = domain;
        return true;
    }

    /**
     * Logs in with name and password; with a null name it only asks for the latest client version
     * and answers through onVersion.
     */
    public void loginAction(final String username, final String password, final LoginListener listener, String appVersion) {
        // The version check is a GET that is not cached. onVersion is called only when the answer
        // carries a JMStatus with a clientVersion; a failure calls nothing.
        if (username == null) {
            HttpGet task = new HttpGet(Config.HOST_NAME + VERSION_PATH, HttpUtil.MIME_JSON, false, null);
            task.setListener(new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Object obj = data.get("JMStatus");
                    if (listener != null && obj instanceof JMStatus && ((JMStatus) obj).clientVersion != null) {
                        JMStatus status = (JMStatus) obj;
                        listener.onVersion(status.clientVersion, status.lastVersionLink, status.lastVersionDescription);
                    }
                }
            });
            addAsyncTask(task);
            return;
        }

        RequestParams params = new RequestParams();
        params.put("name", username);
        params.put("password", password);
        params.put("version", appVersion);
        params.put("os", "android");
        post(Config.HOST_NAME + LOGIN_PATH, params, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Object status = data.get("JMStatus");
                Object user = data.get("JMUser");
                // Success needs both a JMStatus with code 0 and a JMUser in the answer; anything
                // else is treated as a failed login.
                if (status instanceof JMStatus && ((JMStatus) status).code == 0 && user instanceof JMUser) {
                    loginSucceeded(username, password, (JMStatus) status, (JMUser) user);
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                    return;
                }

                // Top-level errcode and errmemo win over the status's own. A non-numeric errcode
                // becomes -1, so " 12 " gives 12 but "x" gives -1.
                int errcode = -1;
                String info = null;
                Object code = data.get("errcode");
                if (code != null) {
                    try {
                        errcode = Integer.parseInt(code.toString().trim());
                    } catch (NumberFormatException e) {
                        errcode = -1;
                    }
                    Object memo = data.get("errmemo");
                    info = (memo != null) ? memo.toString() : null;
                } else if (status instanceof JMStatus) {
                    errcode = ((JMStatus) status).code;
                    info = ((JMStatus) status).errmemo;
                }
                // Marked false only when the server answered; a network failure (onFail) leaves
                // the flag as it was.
                Preferences.saveBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
                if (listener != null) {
                    listener.onLoginFail(errcode, info);
                }
            }

            @Override
            public void onFail() {
                if (listener != null) {
                    // A network failure reports -1 and null, the same as an answer that carries no
                    // error fields.
                    listener.onLoginFail(-1, null);
                }
            }
        });
    }

    private void loginSucceeded(String username, String password, JMStatus status, JMUser user) {
        mUser = user;
        mToken = status.access_token;

        // the current domain: the one in use before, if the user still has it, else the first
        // enterprise domain, else the first one
        JMDomain current = null;
        // For domains [A, B enterprise, C enterprise] with C in use before, C is kept. With none
        // in use before, B is taken, because the loop stops once current is set. With no
        // enterprise domain, A is taken. A user with no domain array leaves the current domain
        // null.
        if (user.domain != null) {
            for (JMDomain d : user.domain) {
                if (mCurrentDomain != null && d.id != null && d.id.equals(mCurrentDomain.id)) {
                    current = d;
                    break;
                }
            }
            for (int i = 0; current == null && i < user.domain.length; i++) {
                if ("jw_domain_enterprise".equals(user.domain[i].type)) {
                    current = user.domain[i];
                }
            }
            if (current == null && user.domain.length > 0) {
                current = user.domain[0];
            }
        }
        mCurrentDomain = current;

        // These keys are what getToken and later screens read back after a restart, when mUser and
        // mToken are empty again.
        Preferences.saveString(Preferences.KEY.USER_ID, user.id);
        Preferences.saveString(Preferences.KEY.USER_NAME, username);
        Preferences.saveString(Preferences.KEY.NAME, user.name);
        // A user with no large avatar stores "" rather than null.
        Preferences.saveString(Preferences.KEY.AVATAR, (user.avatar != null && user.avatar.avatar_l != null) ? user.avatar.avatar_l : "");
        Preferences.saveString(Preferences.KEY.PASSWORD, password);
        Preferences.saveString(Preferences.KEY.TOKEN, mToken);
        Preferences.saveBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, true);
    }

    /** Ends the session: tells the backend, forgets the token and the password, back to the login screen. */
    public void sessionExpired() {
        // The logout request is built before the token is cleared, since getJWData reads the token
        // when it makes the url; the other order would send it without one.
        getJWData("/api2/account/logout?", null);
        mToken = null;
        // Stored as "", so getToken later reads "" and urls carry an empty access_token.
        Preferences.saveString(Preferences.KEY.TOKEN, "");
        if (mContext == null) {
            return;
        }
        AppSettingActivity.logout(mContext);
    }

    public void clearCache() {
        HttpCache.shareHttpCache(mContext).clearCache();
    }

    // ---------------------------------------------------------------- urls

    private String getToken() {
        // After a restart mToken is null until read back from preferences, with "" when none was
        // stored.
        if (mToken == null) {
            mToken = Preferences.getString(Preferences.KEY.TOKEN, "");
        }
        return mToken;
    }

    /**
     * Picks the separator from the url: "/a" gives "/a?k=v", "/a?" gives "/a?k=v" and "/a?x=1"
     * gives "/a?x=1&k=v". A null value leaves "k=".
     */
    public String urlAppendingParam(String url, String key, String value) {
        StringBuilder sb = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            sb.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            sb.append('&');
        }
        sb.append(key).append('=');
        if (value != null) {
            try {
                sb.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Urls with these schemes are passed on untouched by getDomainUrl and getFullUrl.
     */
    private static boolean isAbsolute(String url) {
        return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://");
    }

    /** The url on the host for the current domain; also the cache key of its answer. */
    public String getDomainUrl(String url) {
        if (url == null || isAbsolute(url)) {
            return url;
        }
        // With domain id "d1", "/api2/x?" becomes HOST_NAME + "/api2/x?domain_id=d1".
        String full = Config.HOST_NAME + url;
        if (mCurrentDomain != null && mCurrentDomain.id != null) {
            full = urlAppendingParam(full, "domain_id", mCurrentDomain.id);
        }
        return full;
    }

    /** The url to request: on the host, for the current domain, with the session token. */
    public String getFullUrl(String url) {
        if (url == null || isAbsolute(url)) {
            return url;
        }
        // Continuing that example, the result is HOST_NAME +
        // "/api2/x?domain_id=d1&access_token=T".
        return urlAppendingParam(getDomainUrl(url), "access_token", getToken());
    }

    // ---------------------------------------------------------------- requests

    public void addAsyncTask(HttpUtil task) {
        // The pool runs the task whenever a thread is free, so callers must not expect it to have
        // started on return.
        mExecutor.execute(task);
    }

    /**
     * Percent-encodes what a URI may not hold (the quotes and braces of im_id=["..."], spaces,
     * letters beyond ASCII): callers put them in queries raw, and the JDK's HTTP client sends them
     * as they are, which a strict server refuses.
     */
    private static String escapeUnsafe(String url) {
        StringBuilder sb = new StringBuilder();
        // Works on the UTF-8 bytes, so a non-ASCII letter becomes one escape per byte: "é" gives
        // "%C3%A9".
        for (byte b : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            // Control bytes, space, DEL, bytes above 0x7F and the listed characters are escaped: "
            // " gives "%20" and "[" gives "%5B". '%' is kept, so escapes already in the url pass
            // through as they are.
            if (c > ' ' && c < 0x7F && "\"<>\\^`{|}[]".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     * Both the sent url and the cache key arrive here already built; only the sent url is escaped.
     */
    private void get(Activity activity, String url, String cacheUrl, boolean isCache, HttpUtil.HttpUtilListener listener) {
        url = escapeUnsafe(url);
        HttpGet task;
        if (activity != null) {
            task = new HttpGet(activity, url, HttpUtil.MIME_JSON, isCache, cacheUrl);
        } else {
            task = new HttpGet(url, HttpUtil.MIME_JSON, isCache, cacheUrl);
        }
        task.setListener(listener);
        addAsyncTask(task);
    }

    /**
     * Cached under getDomainUrl(url), the token-free url, so the next session finds the same
     * entry.
     */
    public void getJWData(String url, HttpUtil.HttpUtilListener listener) {
        get(null, getFullUrl(url), getDomainUrl(url), true, listener);
    }

    /** As getJWData(url, listener); an expired session then also shows its dialog over the activity. */
    public void getJWData(Activity activity, String url, HttpUtil.HttpUtilListener listener) {
        get(activity, getFullUrl(url), getDomainUrl(url), true, listener);
    }

    /**
     * As getJWData(url, listener), with caching turned off.
     */
    public void getJWDataWithoutCache(String url, HttpUtil.HttpUtilListener listener) {
        get(null, getFullUrl(url), getDomainUrl(url), false, listener);
    }

    /**
     * Sends the md5 of the cached answer: the server answers with that md5 alone when nothing has
     * changed, and the cache is kept. With no listener the call only refreshes the cache.
     */
    public void getMD5JWData(String url, HttpUtil.HttpUtilListener listener) {
        // The md5 comes from the cache entry under the domain url, the same key getJWData uses.
        md5Get(getFullUrl(url), getDomainUrl(url), listener);
    }

    /** As getMD5JWData, but the request names no domain (the answer is cached as getMD5JWData's). */
    public void getMD5JWDataAddNotDomainId(String url, HttpUtil.HttpUtilListener listener) {
        // The request carries no domain_id, but the cache key does, so this shares one entry with
        // getMD5JWData for the same path.
        md5Get(urlAppendingParam(Config.HOST_NAME + url, "access_token", getToken()), getDomainUrl(url), listener);
    }

    private void md5Get(String fullUrl, String cacheUrl, HttpUtil.HttpUtilListener listener) {
        // With no cached answer, or a cached one without an md5, the request goes out without md5.
        Hashtable<String, Object> cached = parseCache(cacheUrl);
        if (cached != null && cached.get("JMStatus") instanceof JMStatus) {
            String md5 = ((JMStatus) cached.get("JMStatus")).md5;
            if (md5 != null) {
                fullUrl = urlAppendingParam(fullUrl, "md5", md5);
            }
        }
        // HttpGet stores an answer only for a listener
        get(null, fullUrl, cacheUrl, true, listener != null ? listener : new HttpUtil.HttpUtilListener());
    }

    /** The cached answer of getJWData(url), parsed, or null. */
    public Hashtable<String, Object> getJWDataCache(String url) {
        // The key is the domain url without the token, matching what getJWData stores.
        return parseCache(getDomainUrl(url));
    }

    private Hashtable<String, Object> parseCache(String cacheUrl) {
        byte[] data = HttpCache.shareHttpCache(mContext).getDataFromCache(cacheUrl);
        if (data == null) {
            return null;
        }
        try {
            // Parsed again on each call; nothing parsed is kept.
            return JMData.parseJsonObject(new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Posts a form; files maps a field name to the paths of the files sent under it. */
    public void putJWData(String url, Hashtable<String, String> params, Hashtable<String, List<String>> files, HttpUtil.HttpUtilListener listener) {
        // Form fields first, then the file fields. If any file field cannot be added, the listener
        // gets onFail and nothing is posted.
        RequestParams rp = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                rp.put(e.getKey(), e.getValue());
            }
        }
        if (files != null) {
            for (Map.Entry<String, List<String>> e : files.entrySet()) {
                if (!putFiles(rp, e.getKey(), e.getValue())) {
                    if (listener != null) {
                        listener.onFail();
                    }
                    return;
                }
            }
        }
        post(getFullUrl(url), rp, listener);
    }

    /** Posts a form with the files at filePaths under the field fileField. */
    public void putJWData(String url, Hashtable<String, String> params, String fileField, List<String> filePaths, HttpUtil.HttpUtilListener listener) {
        // Files are added only when both the field name and the path list are given; otherwise a
        // plain form is posted.
        Hashtable<String, List<String>> files = null;
        if (fileField != null && filePaths != null) {
            files = new Hashtable<String, List<String>>();
            files.put(fileField, filePaths);
        }
        putJWData(url, params, files, listener);
    }

    private static String localPath(String path) {
        return path.startsWith("file://") ? path.substring("file://".length()) : path;
    }

    /**
     * An empty or null list adds nothing and counts as success.
     */
    private boolean putFiles(RequestParams rp, String field, List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return true;
        }
        File[] list = new File[paths.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new File(localPath(paths.get(i)));
        }
        try {
            // RequestParams refuses a file it cannot find, which ends up as false here.
            rp.put(field, list);
            return true;
        } catch (IOException e) {
            Lg.e("JWDataHelper/putFiles/" + e.getMessage());
            return false;
        }
    }

    private void post(String url, RequestParams params, final HttpUtil.HttpUtilListener listener) {
        url = escapeUnsafe(url); // the POST client refuses such a url outright
        if (mPostClient == null) {
            mPostClient = new AsyncHttpClient();
        }
        if (url.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
            mPostClient.setSSLSocketFactory(MySSLSocketFactory.getFixedSocketFactory());
        }
        Lg.i("HttpPost--->" + url);
        // Callbacks are delivered on the main looper, so listeners may touch views directly.
        mPostClient.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                String json = "";
                try {
                    json = (body != null) ? new String(body, "UTF-8") : "";
                } catch (UnsupportedEncodingException e) {
                    json = "";
                }
                // an expired session shows its dialog over the screen in front, as HttpGet does
                new HttpGet(mFrontActivity.get(), null, HttpUtil.MIME_JSON, false, null).checkSessionExpired(json);
                if (listener == null) {
                    return;
                }
                // Called even when the body was empty, with the parse of "".
                listener.onSuccessJson(JMData.parseJsonObject(json));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Lg.e("HttpPost/fail/" + statusCode);
                if (listener != null) {
                    listener.onFail();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Reports the fraction sent, so 512 of 2048 bytes gives 0.25. A totalSize of zero
                // or less reports nothing.
                if (listener != null && totalSize > 0) {
                    listener.onProgress(bytesWritten * 1.0 / totalSize);
                }
            }
        });
    }

    /** Downloads a file into the public download folder. */
    public void getDocument(String url, JMAttachment file) {
        // Needs both a url and an application context; otherwise nothing is queued.
        if (url == null || mContext == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(getFullUrl(url)));
        // Uses the attachment's name, else the last path segment: "/files/a/report.doc" gives
        // "report.doc".
        String name = (file != null && file.name != null) ? file.name : url.substring(url.lastIndexOf('/') + 1);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // DownloadManager does the transfer in the background and notifies the user when it
        // completes.
        manager.enqueue(request);
    }

    // ---------------------------------------------------------------- cache items

    public void addCacheItem(String key, byte[] data) {
        HttpCache.shareHttpCache(mContext).addDataToCache(key, data);
    }

    /** Stores the content of the local file at filePath under key. */
    public void addCacheItem(String key, String filePath) {
        // A file that cannot be read stores nothing under key.
        byte[] data = readFile(localPath(filePath));
        if (data != null) {
            addCacheItem(key, data);
        }
    }

    public byte[] getCacheItem(String key) {
        return HttpCache.shareHttpCache(mContext).getDataFromCache(key);
    }

    public void removeCacheItem(String key) {
        HttpCache.shareHttpCache(mContext).removeDataFromCache(key);
    }

    /**
     * Returns null on any read error; the stream is closed in every case.
     */
    private static byte[] readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        // Reads in 4 KB chunks until read() returns -1 at end of stream.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- images

    private DisplayMetrics getDisplayMetrics() {
        if (mContext != null) {
            return mContext.getResources().getDisplayMetrics();
        }
        return android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    public int dip2px(float dpValue) {
        // Adds 0.5 before truncating to round to the nearest pixel: 48 dp at density 2.0 gives
        // 96.5, which becomes 96.
        return (int) (dpValue * getDisplayMetrics().density + 0.5f);
    }

    /** The size a view shows its picture at: its layout size, else its drawn size, else the screen. */
    public Point getLayoutSize(ImageView view) {
        DisplayMetrics dm = getDisplayMetrics();
        Point size = new Point(0, 0);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            size.x = lp.width;
            size.y = lp.height;
        }
        // MATCH_PARENT and WRAP_CONTENT are negative, so such a layout falls back to the drawn
        // size.
        if (size.x <= 0) {
            size.x = view.getWidth();
        }
        if (size.y <= 0) {
            size.y = view.getHeight();
        }
        // A view not laid out yet has size 0 and falls back to the screen, so the picture is
        // decoded at up to screen size.
        if (size.x <= 0) {
            size.x = dm.widthPixels;
        }
        if (size.y <= 0) {
            size.y = dm.heightPixels;
        }
        return size;
    }

    /**
     * Returns the largest power of two that keeps both sides at or above the requested size. A
     * 4000x3000 picture for 500x500 gives 4 (1000x750), since 8 would make the height 375. A zero
     * or negative request gives 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** The sample size that brings a picture of these bounds down to the screen size. */
    public int getSampleSize(BitmapFactory.Options options) {
        DisplayMetrics dm = getDisplayMetrics();
        return computeSampleSize(options, dm.widthPixels, dm.heightPixels);
    }

    private static Bitmap decodeBitmap(byte[] data, Point size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the full bitmap is never decoded just to
        // measure it.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A null size decodes at full resolution; undecodable data makes the second pass return
        // null.
        options.inSampleSize = (size != null) ? computeSampleSize(options, size.x, size.y) : 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap decodeFile(String path, Point size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = (size != null) ? computeSampleSize(options, size.x, size.y) : 1;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Loads a bitmap on a worker thread and shows it, if the view still waits for this key. */
    private abstract class BitmapTask implements Runnable
    {
        final ImageView mView;
        final String mKey;

        /**
         * Registering in the constructor, on the caller's thread, makes a newer request for the
         * same view supersede this one before it runs.
         */
        BitmapTask(ImageView view, String key) {
            mView = view;
            mKey = key;
            mViewImages.put(view, key);
        }

        abstract Bitmap load();

        @Override
        public void run() {
            // load() runs on a pool thread; only setImageBitmap goes back to the main thread.
            final Bitmap bitmap = load();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A view that has since asked for another picture, or whose key was removed,
                    // keeps what it has.
                    if (bitmap != null && mKey.equals(mViewImages.get(mView))) {
                        mView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Shows the picture at url (a server path, or a local "file://" path) in the view, scaled to
     * size; the default image shows until it arrives, and stays if it cannot be had. The type
     * (0 picture, 1 map, 2 avatar, 4 logo) does not change how it is fetched.
     */
    public void setImageToView(int type, String url, ImageView imageView, int defaultImage, Point size) {
        // type is not used; every overload ends in loadImage.
        loadImage(url, imageView, null, defaultImage, size);
    }

    public void setImageToView(int type, String url, ImageView imageView, int defaultImage) {
        loadImage(url, imageView, null, defaultImage, getLayoutSize(imageView));
    }

    public void setImageToView(String url, ImageView imageView, int defaultImage) {
        loadImage(url, imageView, null, defaultImage, getLayoutSize(imageView));
    }

    public void setImageToView(String url, ImageView imageView) {
        loadImage(url, imageView, null, 0, getLayoutSize(imageView));
    }

    /** As setImageToView; the progress bar is hidden once the picture is in (or has failed). */
    public void setImageToView(String url, ImageView imageView, ProgressBar progressBar, int defaultImage) {
        loadImage(url, imageView, progressBar, defaultImage, getLayoutSize(imageView));
    }

    private void loadImage(final String url, final ImageView imageView, final ProgressBar progressBar, int defaultImage, final Point size) {
        if (imageView == null) {
            return;
        }
        // The placeholder is set first, so a recycled view does not show its old picture while
        // loading; 0 keeps the current image.
        if (defaultImage != 0) {
            imageView.setImageResource(defaultImage);
        }
        // Removing the key makes any load still pending for this view be ignored.
        if (url == null || url.length() == 0) {
            mViewImages.remove(imageView);
            hide(progressBar);
            return;
        }
        // Local files skip the cache and are decoded on the pool by setLocalImageToView.
        if (url.startsWith("file://")) {
            hide(progressBar);
            setLocalImageToView(0, url, imageView, size);
            return;
        }

        // Recorded before the cache lookup, so a load started earlier for this view is superseded
        // even when the cache answers at once.
        mViewImages.put(imageView, url);
        // Pictures are cached under the url as given, without host, domain or token.
        byte[] cached = getCacheItem(url);
        if (cached != null) {
            // A cache hit is decoded here on the calling thread and shown at once; a cache entry
            // that fails to decode falls through to a download.
            Bitmap bitmap = decodeBitmap(cached, size);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                hide(progressBar);
                return;
            }
        }

        // Fetched with the full url but cached under the plain url, so the next call hits the
        // cache.
        HttpGet task = new HttpGet(getFullUrl(url), HttpUtil.MIME_IMAGE, true, url);
        task.setListener(new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessFile(byte[] data) {
                hide(progressBar);
                // Drops the answer if the view has asked for another picture since; the progress
                // bar is hidden either way.
                if (url.equals(mViewImages.get(imageView))) {
                    Bitmap bitmap = decodeBitmap(data, size);
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onFail() {
                hide(progressBar);
            }
        });
        addAsyncTask(task);
    }

    private static void hide(ProgressBar progressBar) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** Shows the picture file at path ("file://" or plain) in the view, scaled to size. */
    public void setLocalImageToView(int type, String path, ImageView imageView, final Point size) {
        if (imageView == null || path == null) {
            return;
        }
        final String file = localPath(path);
        mExecutor.execute(new BitmapTask(imageView, path) {
            @Override
            Bitmap load() {
                return decodeFile(file, size);
            }
        });
    }

    /** Shows the photo with this media store id in the view. */
    public void setLocalPhoto(long imageId, ImageView imageView) {
        setLocalPhoto(imageId, imageView, 0);
    }

    public void setLocalPhoto(long imageId, ImageView imageView, int defaultImage) {
        // Without an application context there is no content resolver, so nothing is shown.
        if (imageView == null || mContext == null) {
            return;
        }
        if (defaultImage != 0) {
            imageView.setImageResource(defaultImage);
        }
        final ContentResolver cr = mContext.getContentResolver();
        // Builds the media store content uri for this image id.
        final Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
        // Measured here on the calling thread, before the pool task starts.
        final Point size = getLayoutSize(imageView);
        mExecutor.execute(new BitmapTask(imageView, uri.toString()) {
            @Override
            Bitmap load() {
                InputStream in = null;
                try {
                    in = cr.openInputStream(uri);
                    // openInputStream may return null, which shows nothing.
                    if (in == null) {
                        return null;
                    }
                    return decodeBitmap(readAll(in), size);
                } catch (IOException e) {
                    return null;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /** Shows the media store thumbnail of the photo with this id in the view. */
    public void setThumbnailToView(final ContentResolver cr, final long imageId, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        // Keyed "thumbnail/" plus the id, so these never clash with url keys.
        mExecutor.execute(new BitmapTask(imageView, "thumbnail/" + imageId) {
            @Override
            Bitmap load() {
                // Asks the media store for its small thumbnail.
                return MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        });
    }

    /**
     * The cached picture at url, or null; a picture not yet cached is fetched into the cache for
     * the next call.
     */
    public Bitmap getImageBitmap(int type, String url) {
        // Never blocks: the first call for a new url returns null and starts a download.
        if (url == null || url.length() == 0) {
            return null;
        }
        byte[] data = getCacheItem(url);
        if (data != null) {
            // Decoded at full size, since no target size is known here.
            return decodeBitmap(data, null);
        }
        HttpGet task = new HttpGet(getFullUrl(url), HttpUtil.MIME_IMAGE, true, url);
        // A listener is set even though nothing uses the answer, because HttpGet stores an answer
        // only when there is one.
        task.setListener(new HttpUtil.HttpUtilListener());
        addAsyncTask(task);
        return null;
    }

    // ---------------------------------------------------------------- time

    public String toTimeAgo(long time) {
        // Uses the default pattern, and times older than a day show as a date.
        return toTimeAgo(time, "yyyy-MM-dd HH:mm", false);
    }

    public String toTimeAgo(long time, String pattern) {
        return toTimeAgo(time, pattern, false);
    }

    /**
     * Within the last day "n minutes/hours ago", else the date in the pattern; byDay names today
     * and yesterday instead, so that all times of one day give the same text.
     */
    public String toTimeAgo(long time, String pattern, boolean byDay) {
        long now = System.currentTimeMillis();
        if (byDay) {
            // Midnight today; one day earlier gives the start of yesterday.
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            long yesterday = day.getTimeInMillis() - DateUtils.DAY_IN_MILLIS;
            if (time >= yesterday && time <= now) {
                // Day resolution gives text such as "Today" or "Yesterday". At 10:00 today, a time
                // of 15:00 yesterday gives "Yesterday" here but "19 hours ago" without byDay.
                return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
            }
        } else if (time <= now && now - time < DateUtils.DAY_IN_MILLIS) {
            // Only past times under 24 hours get a relative text; future times fall through to the
            // date.
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        // Formats in the device's default locale and time zone.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
