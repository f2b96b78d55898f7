/*
 * Builds ApiJsonArrayRequest objects for calls whose response is a JSON array, from either a
 * resource or an explicit method and URL. Its one extra option, wrapObject, is stored on the
 * builder and copied onto the request in initRequest, which the inherited build() calls after it
 * has resolved the URL.
 */
package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;

/**
 * A Volley request builder for generic JSON requests that return a JSON array.
 */
public class JsonArrayRequestBuilder extends VolleyRequestBuilder<JSONArray, ApiJsonArrayRequest>
{
	/**
	 * Defaults to false, so setWrapObject(false) is applied unless wrapObject(true) was called.
	 */
	protected boolean wrap;

	protected JsonArrayRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
	{
		super(method, url, listener);
	}

	protected JsonArrayRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
	{
		super(resource, listener);
	}

	public JsonArrayRequestBuilder wrapObject(boolean wrap)
	{
		this.wrap = wrap;
		return this;
	}

	@Override
	protected ApiJsonArrayRequest initRequest()
	{
		// url is non-null here because build() runs buildUrl first, which throws before this point
		// if no URL can be made.
		ApiJsonArrayRequest req = new ApiJsonArrayRequest(method, resource, url.toString(), listener);
		req.setWrapObject(wrap);
		return req;
	}

	public static JsonArrayRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONArray> listener)
	{
		return new JsonArrayRequestBuilder(resource, listener);
	}

	public static JsonArrayRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONArray> listener)
	{
		return new JsonArrayRequestBuilder(method, url, listener);
	}
}
