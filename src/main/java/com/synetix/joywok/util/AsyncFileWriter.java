/*
 * Appends timestamped messages to a log file on external storage from a single background
 * HandlerThread, so callers never block on file I/O. The thread starts when the class loads, and
 * asyncWrite posts each message to it. Writing, reopening and closing the shared writer all run on
 * that thread in posting order. release posts a final task that closes the writer and quits the
 * thread, after which posted writes are not run. startLogProcess is separate: it runs on the
 * caller's thread and copies filtered logcat output to another file.
 */
package com.synetix.joywok.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

public class AsyncFileWriter
{
    private static final String FIEL_PATH = "doge_test_cache";
    private static final String FILE_NAME = "doge_log.txt";

    /**
     * Started in the static block below; every task that touches mBufferedWriter runs on this
     * thread.
     */
    private static HandlerThread mHandlerThread = new HandlerThread("file_writer");
    /**
     * Created on the first asyncWrite and then reused.
     */
    private static Handler mHandler = null;

    /**
     * Stays open between writes; null means the next write opens the file again.
     */
    private static BufferedWriter mBufferedWriter = null;

    static {
        mHandlerThread.start();
    }

    public static void release()
    {
        // getLooper returns null once the thread has finished, so a release after the thread has
        // ended does nothing.
        if (mHandlerThread.getLooper() == null)
        {
            return;
        }
        new Handler(mHandlerThread.getLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBufferedWriter != null)
                {
                    try
                    {
                        mBufferedWriter.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    mBufferedWriter = null;
                }
                // Quitting in the same task, after the close, lets writes queued earlier finish
                // first.
                mHandlerThread.quit();
            }
        });
    }

    public static void asyncWrite(final String msg)
    {
        // getLooper waits until the thread's looper is ready, so the first call may block briefly.
        if (mHandler == null && mHandlerThread.getLooper() != null)
        {
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        if (mHandler == null)
        {
            return;
        }

        // Tasks run in order on the writer thread, so messages land in the file in the order they
        // were posted.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                writeFile(msg);
            }
        });
    }

    private static void writeFile(String msg)
    {
        boolean result = false;
        // The open writer is reused; if the write fails, that writer is closed and nulled, and the
        // branch below reopens the file and tries once more.
        if (mBufferedWriter != null)
        {
            result = writeBufferedWriter(msg);
        }

        if (!result)
        {
            File file = getLogFile(FILE_NAME);
            if (file != null)
            {
                try
                {
                    // Append mode keeps the output of earlier runs.
                    FileWriter fw = new FileWriter(file, true);
                    mBufferedWriter = new BufferedWriter(fw);
                    writeBufferedWriter(msg);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean writeBufferedWriter(String msg)
    {
        try
        {
            // Each entry looks like "03-07 14:05:09 / msg" followed by a blank line.
            mBufferedWriter.write(getTime() + " / ");
            mBufferedWriter.write(msg);
            mBufferedWriter.newLine();
            mBufferedWriter.newLine();
            // Flushed per message so each entry reaches the file even if the writer is never
            // closed.
            mBufferedWriter.flush();
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            try
            {
                mBufferedWriter.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            finally
            {
                // Nulled even when close fails, so writeFile opens a fresh writer.
                mBufferedWriter = null;
            }
        }

        return false;
    }

    private static File getLogFile(String fName)
    {
        // A null or blank name gives null, as does a missing storage directory, and callers then
        // skip writing.
        if (fName == null || fName.trim().length() == 0)
        {
            return null;
        }

        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard == null)
        {
            return null;
        }

        File file = new File(sdcard, FIEL_PATH + "/" + fName); // sdcard/doge_test_cache/<fName>
        // Only the parent folder is made here; the file itself is created when a writer opens it.
        if (!file.exists())
        {
            // throws SecurityException
            file.getParentFile().mkdirs();
        }

        return file;
    }

    /**
     * Runs on the calling thread and blocks until logcat's output ends, copying each line into
     * sys_log.txt.
     */
    public static void startLogProcess()
    {
        String cmd = "logcat | grep 'com.synetix.twoservicedemo'";

        Process process = null;
        BufferedReader processReader = null;

        BufferedWriter sysWriter = null;
        try
        {
            // The device's own logcat, piped through grep by a shell.
            process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            InputStream is = process.getInputStream();
            processReader = new BufferedReader(new InputStreamReader(is));

            File sysFile = getLogFile("sys_log.txt");
            if (sysFile == null)
            {
                return;
            }

            // There is no append flag, so each run overwrites sys_log.txt.
            sysWriter = new BufferedWriter(new FileWriter(sysFile));
            String line;
            while (true)
            {
                line = processReader.readLine();
                if (line == null)
                {
                    break;
                }
                sysWriter.write(line);
                sysWriter.newLine();
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (processReader != null) processReader.close();
                if (sysWriter != null) sysWriter.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // Ends the shell process whether copying finished, failed or returned early for lack
            // of a file.
            if (process != null) process.destroy();
        }
    }

    public static String getTime()
    {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe;
        // the pattern has no year.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
        long curTime = System.currentTimeMillis();//获取当前时间
        return formatter.format(curTime);
    }
}
