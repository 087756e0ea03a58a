/*
 * Caches byte arrays at two levels, keyed by the MD5 hex of a URL. The first level is an in-memory
 * LruCache sized at one eighth of the heap in kilobytes. The second is a DiskLruCache opened by a
 * background AsyncTask. Writes go to memory and then, under mDiskCacheLock, to disk. Reads check
 * memory first, then wait on the lock until the disk cache has opened, and copy any disk hit back
 * into memory. mDiskCacheStarting together with notifyAll in InitDiskCacheTask forms the handshake
 * that lets readers wait for that open. shareHttpCache hands out one lazily created instance.
 */
package com.synetix.joywok.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.synetix.joywok.util.Lg;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class HttpCache
{

    private LruCache<String, byte[]> mMemoryCache;
    private DiskLruCache mDiskLruCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask has opened the disk cache; getDataFromCache waits on
     * mDiskCacheLock while it is true.
     */
    private boolean mDiskCacheStarting = true;
    private Context mContext;

    private static HttpCache cacheInstance = null;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50;
    private static final int MEMORY_CACHE_SIZE = 1024 * 20;


    public HttpCache(Context context, int memoryCacheSize, int diskCacheSize, boolean isAutoClean) {
        mDiskCacheStarting = true;
        mContext = context;
        // Heap ceiling in kilobytes, an eighth of which becomes the memory limit; a 256 MB heap
        // gives 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
 
        mMemoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] bitmap) {
                // Entries are weighed in whole kilobytes to match the unit of cacheSize, so an
                // entry under 1024 bytes weighs 0.
                return bitmap.length / 1024;
            }
        };
 
        // The open runs off the calling thread; until it finishes, mDiskLruCache is null and disk
        // reads block.
        new InitDiskCacheTask().execute();
    }

    /**
     * Not synchronized. Later calls ignore their context, so the instance keeps the context of the
     * first caller.
     */
    public static HttpCache shareHttpCache(Context context) {
        if(cacheInstance == null) {
            cacheInstance = new HttpCache(context, MEMORY_CACHE_SIZE, DISK_CACHE_SIZE, false);
        }
        return cacheInstance;
    }

    private String convertKey(String key)
    {
        // Every null key maps to the same literal, so all null URLs share one entry.
        if(key == null) {
            return "nullkey";
        }
        StringBuffer sb = new StringBuffer();
        MessageDigest digest;
        try
        {
            // MD5 gives 16 bytes, written as 32 lowercase hex characters, a form DiskLruCache
            // accepts as a key.
            digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            byte messageDigest[] = digest.digest();
            for(byte b : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending, so the byte 0xAB
                // prints as "ab".
                sb.append(String.format("%02x", b & 0xFF) );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void addDataToCache(String url, byte[] httpData)
    {
        try {
            url = convertKey(url);
            // Memory is updated before the disk write, so a later read still finds the data if the
            // disk write fails.
            mMemoryCache.put(url, httpData);
 
            synchronized (mDiskCacheLock) {
                DiskLruCache.Editor editor = null;
                OutputStream out = null;
                try {
                    // edit returns null while another edit of the same key is open, and in that
                    // case the disk write is skipped.
                    editor = mDiskLruCache.edit(url);
                    if (editor != null) {
                        // Index 0 is the only value slot, matching the value count of 1 passed to
                        // open.
                        out = new BufferedOutputStream(editor.newOutputStream(0), 4*1024);
                        out.write(httpData);
                        out.close();
                        mDiskLruCache.flush();
                        editor.commit();
                    }
                } catch (IOException e) {
                    try {
                        if (editor != null) {
                            // Aborting keeps the key's previous disk entry, if there was one.
                            editor.abort();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e1) {
                 
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void removeDataFromCache(String key) {
        key = convertKey(key);
        synchronized (mDiskCacheLock) {
            // Both levels are cleared under the disk lock. Disk errors are swallowed.
            mMemoryCache.remove(key);
            try {
                mDiskLruCache.remove(key);
            } catch (Exception e) {
            }
            
        }
    }
    
    public void clearCache() {
        synchronized (mDiskCacheLock) {
            mMemoryCache.evictAll();
            try
            {
                // delete closes the disk cache and removes its directory; the task started below
                // opens a fresh, empty one.
                mDiskLruCache.delete();
            }
            catch (IOException e)
            {
            }
            
        }
        new InitDiskCacheTask().execute();
    }
 
    public byte[] getDataFromCache(String url) {
        byte[] ret = null;
        url = convertKey(url);
        byte[] data = mMemoryCache.get(url);
        if (data != null) {
            ret = data;
        } else {
            DiskLruCache.Snapshot snapShot = null;
            synchronized (mDiskCacheLock) {
                // The loop re-checks the flag after each wake-up, so a reader proceeds only once
                // the open has finished.
                while (mDiskCacheStarting) {
                    try {
                        mDiskCacheLock.wait();
                    } catch (InterruptedException e) {

                    }
                }
                if (mDiskLruCache == null) {
                    // Returns null, a miss, when no disk cache exists.
                    return ret;
                }
                try {
                    snapShot = mDiskLruCache.get(url);
                    if (snapShot == null) {
                        // No snapshot for the key is a miss, and null is returned.
                        return ret;
                    }
                    final InputStream in = snapShot.getInputStream(0);
                    // The stored length sizes a single array, and the whole entry is read into it.
                    int len = (int)snapShot.getLength(0);
                    data = new byte[len];
                    if (in != null) {
                        final BufferedInputStream buffIn = new BufferedInputStream(in, 4*1024);
                        buffIn.read(data);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (snapShot != null) {
                        snapShot.close();
                    }
                }
 
            }
            // A disk hit is promoted to memory, so the next read of the same URL skips the disk.
            mMemoryCache.put(url, data);
            ret = data;

        }
        return ret;
    }

   
 
    /**
     * Uses the external app cache directory when external storage is mounted, otherwise the
     * internal one; "JoywokCache" yields a subdirectory of that name.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }
 
    class InitDiskCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = getDiskCacheDir(mContext, "JoywokCache");
                Lg.d("HttpCache/InitDiskCacheTask/doInBackground/cacheDir/"+cacheDir);
                try {
                    // Opens with app version 1, one value per entry and a cap of 50 MB (52428800
                    // bytes).
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                    mDiskCacheStarting = false;
                    // Wakes every reader blocked in getDataFromCache.
                    mDiskCacheLock.notifyAll();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }
}
