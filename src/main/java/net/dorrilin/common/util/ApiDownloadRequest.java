/*
 * Volley request that saves the raw response body to a file and delivers that File to the
 * listener. The file is downloadPath when one is set, otherwise the cache file
 * PLUtil.getCachedFile gives for the request URL.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

public class ApiDownloadRequest extends ApiRequest<File>
{
    /**
     * Null until setDownloadPath is called; it must be set before the response is parsed to take
     * effect.
     */
    private String downloadPath;

    public ApiDownloadRequest(PLUtil.HttpMethod method, String url, VolleyListener<File> listener)
    {
        super(method, url, listener);
    }

    public ApiDownloadRequest(VolleyListener<File> listener)
    {
        super(listener);
    }

    public ApiDownloadRequest(PLUtil.Resource resource, String url, VolleyListener<File> listener)
    {
        this(PLUtil.HttpMethod.GET, resource, url, listener, false);
    }

    /**
     * exemptAuthError goes to ApiRequest, where it stops an auth failure from broadcasting a
     * log-out.
     */
    public ApiDownloadRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<File> listener, boolean exemptAuthError)
    {
        super(method, resource, url, listener, exemptAuthError);
    }

    public void setDownloadPath(String downloadPath)
    {
        this.downloadPath = downloadPath;
    }

    /**
     * Writes the whole body in one call, replacing any earlier content of the file. An IOException
     * is logged and turned into a ParseError so the listener's error path runs. The stream is
     * closed in every case.
     */
    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response)
    {
        File toReturn = null;
        File cachedFile;
        FileOutputStream fileOutputStream = null;

        if (downloadPath == null)
        {
            cachedFile = PLUtil.getCachedFile(getOriginUrl());
        }
        else
        {
            cachedFile = new File(downloadPath);
        }

        try
        {
            fileOutputStream = new FileOutputStream(cachedFile);
            fileOutputStream.write(response.data);
            toReturn = cachedFile;
            return Response.success(toReturn, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (IOException e)
        {
            PLLog.error("Error saving downloaded file", e);
            return Response.error(new ParseError(e));
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try { fileOutputStream.close(); }
                catch (IOException ignored) { }
            }
        }
    }
}
