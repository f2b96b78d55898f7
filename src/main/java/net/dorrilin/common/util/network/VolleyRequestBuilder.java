/*
 * Collects the settings for one API request through chained setters and turns them into a concrete
 * ApiRequest subtype in build(). Subclasses supply only initRequest; build() first resolves the
 * URL, deriving it from the resource, parameters and substitutions when none was given, then
 * creates the request and attaches credentials, a body, and the streaming and progress settings.
 * Only one body source is used, checked in this order: JSON body, multipart builder, then
 * parameters for POST or PUT. When no URL can be made, the error goes to the listener's
 * onErrorResponse and build() returns null; buildAndAdd also links the request to the listener and
 * queues it.
 */
package net.dorrilin.common.util.network;

import com.android.volley.VolleyError;

import java.io.File;
import java.net.URL;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.Charsets;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * An object that allows for setting parameters for and building a Volley request.
 *
 * @param <T> The class into which the response data will be serialized
 * @param <R> The type of request this builder will generate
 */
public abstract class VolleyRequestBuilder<T, R extends ApiRequest<T>>
{
	/**
	 * Set by withJsonObjectBody; when present it takes precedence over any multipart parts and
	 * parameters.
	 */
	protected ContentBody body;
	/**
	 * Created on the first added part by initMultipart, or supplied whole by withBody.
	 */
	protected MultipartEntityBuilder bodyBuilder;
	protected ApiRequest.Credentials credentials;
	protected boolean streamUpload;
	protected ApiRequest.ProgressListener progressListener;
	/**
	 * Passed with the resource to Api.urlForResource, so they only matter when no explicit URL is
	 * set.
	 */
	protected Object[] substitutions;
	protected Api.Parameters parameters;
	protected PLUtil.HttpMethod method;
	protected URL url;
	protected VolleyListener<T> listener;
	protected boolean exemptAuthError;
	protected PLUtil.Resource resource;
	/**
	 * Content type for parts added by addTextPart, so their text is sent as UTF-8.
	 */
	protected ContentType UTF8ContentType = ContentType.create("text/plain", Charsets.UTF_8);

	/**
	 * @param method            The HTTP method to use for this request
	 * @param url               The URL from which to retrieve the output
	 * @param listener          The listener that will handle callbacks for the request
	 * @param exemptAuthError   Whether to exempt this request from global authorization error handling
	 */
	protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener, boolean exemptAuthError)
	{
		parameters = new Api.Parameters();
		this.method = method;
		this.url = url;
		this.listener = listener;
		this.exemptAuthError = exemptAuthError;
	}

	/**
	 * The HTTP method is looked up from the resource's settings; url stays null until buildUrl
	 * derives it, and exemptAuthError stays false.
	 */
	protected VolleyRequestBuilder(PLUtil.Resource resource, VolleyListener<T> listener)
	{
		this.resource = resource;
		parameters = new Api.Parameters();
		method = (PLUtil.HttpMethod)PLUtil.getResourceInfo(resource, PLUtil.ResourceSetting.HTTP_METHOD);
		this.listener = listener;
	}
	
	protected VolleyRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<T> listener)
	{
		this(method, url, listener, false);
	}

	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] ba)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, ba);
		return this;
	}

	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] ba, String filename)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, ba, ContentType.APPLICATION_OCTET_STREAM, filename);
		return this;
	}

	public VolleyRequestBuilder<T, R> addBinaryPart(String name, byte[] ba, ContentType contentType, String filename)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, ba, contentType, filename);
		return this;
	}

	public VolleyRequestBuilder<T, R> addFilePart(String name, File file)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, file);
		return this;
	}

	public VolleyRequestBuilder<T, R> addFilePart(String name, File file, String filename)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, file, ContentType.APPLICATION_OCTET_STREAM, filename);
		return this;
	}

	public VolleyRequestBuilder<T, R> addFilePart(String name, File file, ContentType contentType, String filename)
	{
		initMultipart();
		bodyBuilder.addBinaryBody(name, file, contentType, filename);
		return this;
	}

	public VolleyRequestBuilder<T, R> addParam(String key, Object value)
	{
		parameters.add(key, value);
		return this;
	}

	/**
	 * setParams is called only when PLUtil.validateCollection accepts the parameters.
	 */
	protected void addParametersToBody(ApiRequest<T> request)
	{
		if(PLUtil.validateCollection(parameters))
		{
			request.setParams(parameters);
		}
	}

	public VolleyRequestBuilder<T, R> addTextPart(String name, String text)
	{
		initMultipart();
		bodyBuilder.addTextBody(name, text, UTF8ContentType);
		return this;
	}

	public R build()
	{
		try
		{
			buildUrl();
			R request = initRequest();
			if(credentials != null)
			{
				request.setCredentials(credentials);
			}
			// Example: a POST with withJsonObjectBody and addParam sends only the JSON; its
			// parameters are not set on the request here and are used only when building the URL
			// from the resource.
			if(body != null)
			{
				request.setContentBody(body);
			}
			else if(bodyBuilder != null)
			{
				request.setEntityBody(bodyBuilder.build());
			}
			else if(method == PLUtil.HttpMethod.POST || method == PLUtil.HttpMethod.PUT)
			{
				addParametersToBody(request);
			}
			request.setStreamUpload(streamUpload);
			request.setUploadProgressListener(progressListener);
			return request;
		}
		catch(VolleyError error)
		{
			listener.onErrorResponse(error);
			return null;
		}
	}

	public R buildAndAdd()
	{
		final R request = build();
		// The listener is given the request before it is queued, so the link already exists when
		// responses can arrive.
		listener.setRequest(request);
		NetworkUtil.getInstance().addToRequestQueue(request);
		return request;
	}

	protected void buildUrl() throws VolleyError
	{
		// An explicit URL from a constructor or setURL takes precedence, and then parameters and
		// substitutions do not affect the address.
		if(url == null)
		{
			url = Api.urlForResource(this.resource, parameters, substitutions);
		}
		if(url == null)
		{
			throw new VolleyError("Could not create request URL");
		}
	}

	protected abstract R initRequest();

	public boolean hasParams()
	{
		return !parameters.isEmpty();
	}

	protected void initMultipart()
	{
		// Only the first call creates the builder, so repeated part additions build up one
		// multipart body with a fixed boundary and UTF-8 charset; a builder set by withBody is
		// reused, not replaced.
		if(bodyBuilder == null)
		{
			bodyBuilder = MultipartEntityBuilder.create()
					.setStrictMode()
					.setBoundary("---------------------------14737809831466499882746641449")
					.setCharset(Charsets.UTF_8);
		}
	}

	public VolleyRequestBuilder<T, R> setCredentials(String username, String password)
	{
		this.credentials = new ApiRequest.Credentials(username, password);
		return this;
	}

	public VolleyRequestBuilder<T, R> setURL(URL url)
	{
		this.url = url;
		return this;
	}

	public VolleyRequestBuilder<T, R> useStreamingUpload(boolean streamUpload)
	{
		this.streamUpload = streamUpload;
		return this;
	}

	/**
	 * Replaces any parts added earlier through addTextPart, addFilePart or addBinaryPart.
	 */
	public VolleyRequestBuilder<T, R> withBody(MultipartEntityBuilder builder)
	{
		this.bodyBuilder = builder;
		return this;
	}

	public VolleyRequestBuilder<T, R> withJsonObjectBody(JSONObject object)
	{
		body = new StringBody(object.toString(), ContentType.APPLICATION_JSON);
		return this;
	}

	public VolleyRequestBuilder<T, R> withMethod(PLUtil.HttpMethod method)
	{
		this.method = method;
		return this;
	}

	/**
	 * Replaces the whole parameter set, including values added earlier with addParam.
	 */
	public VolleyRequestBuilder<T, R> withParams(Api.Parameters parameters)
	{
		this.parameters = parameters;
		return this;
	}

	public VolleyRequestBuilder<T, R> withSubstitutions(Object... substitutions)
	{
		this.substitutions = substitutions;
		return this;
	}

	public VolleyRequestBuilder<T, R> withUploadProgressListener(ApiRequest.ProgressListener progressListener)
	{
		this.progressListener = progressListener;
		return this;
	}
}
