/*
 * Request that hands the listener the untouched NetworkResponse, with its status code, headers and
 * raw bytes, leaving any decoding to the caller.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import net.dorrilin.common.PLUtil;

//use this instead for api calls which don't return json
public class ApiRawRequest extends ApiRequest<NetworkResponse>
{
    public ApiRawRequest(VolleyListener<NetworkResponse> listener)
    {
        super(listener);
    }

    public ApiRawRequest(PLUtil.Resource resource, String url, VolleyListener<NetworkResponse> listener)
    {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiRawRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<NetworkResponse> listener)
    {
        super(method, resource, url, listener);
    }

    public ApiRawRequest(PLUtil.HttpMethod method, String url, VolleyListener<NetworkResponse> listener)
    {
        super(method, url, listener);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response)
    {
        // This method never produces an error, so any failure the listener sees comes from the
        // request itself; cache metadata still comes from the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
