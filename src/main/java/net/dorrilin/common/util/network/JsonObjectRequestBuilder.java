/*
 * Builds ApiJsonObjectRequest objects for calls that return a JSON object, either from a resource
 * whose HTTP method is looked up or from an explicit method and URL. It adds no options of its
 * own: body, parameter and credential settings all come from the inherited builder, whose build()
 * resolves the URL and then calls initRequest.
 */
package net.dorrilin.common.util.network;

import java.net.URL;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONObject;

/**
 * A Volley request builder for generic JSON requests that return a JSON object.
 */
public class JsonObjectRequestBuilder extends VolleyRequestBuilder<JSONObject, ApiJsonObjectRequest>
{
	protected JsonObjectRequestBuilder(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
	{
		super(method, url, listener);
	}

	protected JsonObjectRequestBuilder(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
	{
		super(resource, listener);
	}

	@Override
	protected ApiJsonObjectRequest initRequest()
	{
		// Depends on buildUrl having filled in url; calling this before build() on a
		// resource-based builder finds url still null.
		return new ApiJsonObjectRequest(method, resource, url.toString(), listener);
	}

	public static JsonObjectRequestBuilder with(PLUtil.Resource resource, VolleyListener<JSONObject> listener)
	{
		return new JsonObjectRequestBuilder(resource, listener);
	}

	public static JsonObjectRequestBuilder with(PLUtil.HttpMethod method, URL url, VolleyListener<JSONObject> listener)
	{
		return new JsonObjectRequestBuilder(method, url, listener);
	}
}
