/*
 * Volley request that decodes the body with the charset from the response headers, or UTF-8 when
 * none is given. It parses the text as one JSONObject and delivers it with cache metadata taken
 * from the headers.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonObjectRequest extends ApiJsonRequest<JSONObject>
{
    public ApiJsonObjectRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONObject> listener)
    {
        super(method, url, listener);
    }

    public ApiJsonObjectRequest(VolleyListener<JSONObject> listener)
    {
        super(listener);
    }

    public ApiJsonObjectRequest(PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener)
    {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonObjectRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener)
    {
        super(method, resource, url, listener);
    }

    /**
     * A body that is a JSON array or not JSON at all throws a JSONException, which is logged with
     * the text and returned as a ParseError. An unsupported charset name also yields a ParseError.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        JSONObject parsed;
        // Set before the try so the JSONException log can include the decoded text that failed to
        // parse.
        String jsonString = "";

        try
        {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            parsed = new JSONObject(jsonString);

            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e)
        {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        }
        catch (JSONException e)
        {
            PLLog.error("Error parsing json response: " + jsonString, e);
            return Response.error(new ParseError(e));
        }
    }
}
