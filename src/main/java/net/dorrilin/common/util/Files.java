package net.dorrilin.common.util;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.apache.commons.io.FileUtils;

// File helpers over the app's cache directory.
public final class Files
{
    private Files() {}

    public static File getCacheDirectory()
    {
        return PLApplication.getContext().getCacheDir();
    }

    /**
     * The file that caches uri (a URL or a file name): named by the uri's MD5 in the cache directory.
     * createArtifacts makes the directory if it is missing; the file itself is not created.
     */
    public static File getCachedFile(String uri, boolean createArtifacts) throws IOException
    {
        File directory = getCacheDirectory();
        if (createArtifacts && !directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Cannot create cache directory " + directory);

        return new File(directory, PLUtil.getEncodedUrl(uri));
    }

    public static void clearCacheDirectory()
    {
        File[] children = getCacheDirectory().listFiles();
        if (children == null)
            return;

        for (File child : children)
            deleteDirectory(child);
    }

    // Deletes a file, or a directory with everything in it.
    public static boolean deleteDirectory(File file)
    {
        return FileUtils.deleteQuietly(file);
    }

    public static File createTempFile() throws IOException
    {
        return File.createTempFile("temp", null, getCacheDirectory());
    }

    /**
     * Copies the content at uri into a new temp file in the cache directory and returns that file's uri, or null on failure.
     */
    public static Uri copyUriToTempFile(Uri uri)
    {
        try (InputStream in = PLApplication.getContext().getContentResolver().openInputStream(uri))
        {
            File file = createTempFile();
            FileUtils.copyInputStreamToFile(in, file);
            return Uri.fromFile(file);
        }
        catch (IOException | SecurityException e)
        {
            PLLog.error("Could not copy " + uri + " to a temp file", e);
            return null;
        }
    }

    public static void move(File from, File to) throws IOException
    {
        if (to.exists() && !to.delete())
            throw new IOException("Cannot replace " + to);

        if (!from.renameTo(to))
            FileUtils.moveFile(from, to);
    }
}
