/*
 * Volley request that decodes the body as text and parses it into a JSONArray. The charset comes
 * from the response headers, with UTF-8 as the default. Decoding or parse failures become
 * ParseErrors that carry the cause.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonArrayRequest extends ApiJsonRequest<JSONArray>
{
    /**
     * When true, the body must be a single JSON object, delivered wrapped in a one-element array,
     * so an object response can feed an array listener; false by default.
     */
    private boolean wrapObject;

    public ApiJsonArrayRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONArray> listener)
    {
        super(method, url, listener);
    }

    public ApiJsonArrayRequest(VolleyListener<JSONArray> listener)
    {
        super(listener);
    }

    public ApiJsonArrayRequest(PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener)
    {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonArrayRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener)
    {
        super(method, resource, url, listener);
    }

    public void setWrapObject(boolean wrapObject)
    {
        this.wrapObject = wrapObject;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
    {
        JSONArray parsed;
        // Initialised so the JSONException log always has a value; by the time parsing can fail it
        // holds the decoded text.
        String jsonString = "";

        try
        {
            jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Example: a body of {"a":1} gives [{"a":1}] when wrapObject is true; with wrapObject
            // false the same body throws a JSONException.
            if (wrapObject)
            {
                JSONObject o = new JSONObject(jsonString);
                parsed = new JSONArray().put(o);
            }
            else
                parsed = new JSONArray(jsonString);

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
