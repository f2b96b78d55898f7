/*
 * Builds ApiStringRequest objects that return the response as a String. Only resource-based
 * construction exists, so the HTTP method comes from the resource settings and the URL from
 * Api.urlForResource during build().
 */
package net.dorrilin.common.util.network;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ApiStringRequest;
import net.dorrilin.common.util.VolleyListener;

/**
 * A Volley request builder for generic string requests.
 */
public class StringRequestBuilder extends VolleyRequestBuilder<String, ApiStringRequest>
{
	protected StringRequestBuilder(PLUtil.Resource resource, VolleyListener<String> listener)
	{
		super(resource, listener);
	}

	@Override
	protected ApiStringRequest initRequest()
	{
		return new ApiStringRequest(method, resource, url.toString(), listener);
	}

	public static StringRequestBuilder with(PLUtil.Resource resource, VolleyListener<String> listener)
	{
		return new StringRequestBuilder(resource, listener);
	}
}
