/*
 * Base Volley listener that can tie a request to a PLActivity. setRequest registers the request
 * with the activity, and cleanup, run after each response or error, removes it again. A Runnable
 * given at construction runs only for non-null responses, before cleanup.
 */
package net.dorrilin.common.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener
{
    /**
     * These shared no-op listeners have no context, so registration and cleanup never touch an
     * activity.
     */
    public static final VolleyListener<JSONArray>  jsonArrayNoop = VolleyListener.noop();
    public static final VolleyListener<JSONObject> jsonObjectNoop = VolleyListener.noop();
    public static final VolleyListener<String>     stringNoop = VolleyListener.noop();

    protected Request<T> request;
    public final  Context context;
    public Response.Listener<T>      preResponseExtra;
    public Response.ErrorListener    preErrorExtra;
    private Runnable successCallback = null;

    public VolleyListener()
    {
        this.context = null;
    }

    public VolleyListener(Context context)
    {
        this.context = context;
    }
    public VolleyListener(Runnable successCallback)
    {
        this.context = null;
        this.successCallback = successCallback;
    }


    public void setPreResponseExtra(Response.Listener<T> preResponseExtra)
    {
        this.preResponseExtra = preResponseExtra;
    }
    public void setPreErrorExtra(Response.ErrorListener preErrorExtra)
    {
        this.preErrorExtra = preErrorExtra;
    }

    public final void cleanup()
    {
        // Does nothing until setRequest has stored a request, and acts only when the context is a
        // PLActivity.
        if ((context != null) && (request != null))
        {
            if (context instanceof PLActivity) { ((PLActivity) context).removeVolleyRequest(request);}
        }
    }

    public void onErrorResponse(VolleyError error)
    {
        cleanup();
    }

    public void onResponse(T response)
    {
        // A null response skips the callback but still runs cleanup.
        if (response != null && successCallback != null) successCallback.run();
        cleanup();
    }


    public final void setRequest(Request<T> request)
    {
        // Must be called before the request completes, since cleanup uses the stored request to
        // deregister it.
        if ((context != null) && (context instanceof PLActivity)) { ((PLActivity) context).addVolleyRequest(request); }
        this.request = request;
    }

    public static <T> VolleyListener<T> noop() { return new VolleyListener<>(); }
}
