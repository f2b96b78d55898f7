/*
 * Builds ApiDownloadRequest objects whose result reaches the listener as a File. Callers get a
 * builder from a static with() factory, may pick a destination with toLocalPath, and then call the
 * inherited build(), which resolves the URL before it calls initRequest here. The local path is
 * held on the builder until the request exists, then passed to it.
 */
package net.dorrilin.common.util.network;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.VolleyListener;

/**
 * A Volley request builder for download requests.
 */
public class DownloadRequestBuilder extends VolleyRequestBuilder<File, ApiDownloadRequest>
{
	/**
	 * Download destination; it stays null unless toLocalPath is called, and while null
	 * setDownloadPath is never called.
	 */
	protected String localPath;

	protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
	{
		super(method, url, listener);
	}

	protected DownloadRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener, boolean exemptAuthError)
	{
		super(method, url, listener, exemptAuthError);
	}

	protected DownloadRequestBuilder(PLUtil.Resource resource, VolleyListener<File> listener)
	{
		super(resource, listener);
	}

	public DownloadRequestBuilder toLocalPath(String localPath)
	{
		this.localPath = localPath;
		return this;
	}

	@Override
	protected ApiDownloadRequest initRequest()
	{
		// exemptAuthError is set only by the method-and-URL constructors; the resource constructor
		// leaves it false.
		ApiDownloadRequest request = new ApiDownloadRequest(method, resource, url.toString(), listener, exemptAuthError);
		if(localPath != null)
		{
			request.setDownloadPath(localPath);
		}
		return request;
	}

	public static DownloadRequestBuilder with(PLUtil.Resource resource, VolleyListener<File> listener)
	{
		return new DownloadRequestBuilder(resource, listener);
	}

	public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener)
	{
		return new DownloadRequestBuilder(method, url, listener);
	}

	public static DownloadRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<File> listener, boolean exemptAuthError)
	{
		return new DownloadRequestBuilder(method, url, listener, exemptAuthError);
	}
}
