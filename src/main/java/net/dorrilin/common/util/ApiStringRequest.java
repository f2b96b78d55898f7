/*
 * Volley request that turns the raw response bytes into a String for its listener.
 * parseNetworkResponse decodes with the charset named in the Content-Type header, falling back to
 * UTF-8 when none is given, and builds the cache entry from the response headers. An unsupported
 * charset is logged and returned as a ParseError.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

//use this for api calls whose response is plain text
public class ApiStringRequest extends ApiRequest<String>
{
    public ApiStringRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<String> listener)
    {
        super(method, resource, url, listener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        }
    }
}
