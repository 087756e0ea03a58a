/*
 * Copies a directory tree file by file with plain streams, first clearing the files already in
 * each target directory. Errors during a single file copy are printed and swallowed, so a copy can
 * finish with some files missing or partial.
 */
package com.synetix.joywok.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil
{
    public static void copyDir(File sourceDir, File targetDir)
    {
        // Only plain files directly inside an existing target are removed; subdirectories stay and
        // are handled by the recursive calls.
        if (targetDir.exists())
        {
            clearFilesInDir(targetDir);
        }
        else
        {
            targetDir.mkdirs();
        }

        File[] files = sourceDir.listFiles();
        for (File file : files)
        {
            File targetFile = new File(targetDir, file.getName());
            if (file.isFile())
            {
                copyFile(file, targetFile);
            }
            else
            {
                // Recursing clears and fills each target subdirectory in the same way.
                copyDir(file, targetFile);
            }
        }
    }

    public static void clearFilesInDir(File dir)
    {
        File[] files = dir.listFiles();
        for (File file : files)
        {
            // Directories are skipped, so their contents survive.
            if (file.isFile())
            {
                file.delete();
            }
        }
    }

    public static void copyFile(File source, File target)
    {
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(source));
            // Creates the target or truncates an existing one.
            os = new BufferedOutputStream(new FileOutputStream(target));

            int len;
            // Copies in 4096-byte chunks; read returns -1 at the end, which ends the loop.
            byte[] buffer = new byte[4096];
            while ((len = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, len);
            }
            os.flush();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }

                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
