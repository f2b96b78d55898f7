/*
 * Base Volley request for the app's API calls. Each request records its creation time, uses a 15 s
 * timeout with no retries and builds auth, version and language headers on every send. Its body
 * comes from a ContentBody, else an HttpEntity, else Volley's form-encoded params. On delivery it
 * records the finish time, reports timing to analytics when a resource is set, and runs the
 * listener's pre hook before the listener. An auth failure also broadcasts a log-out unless
 * exempted. Requests built with a VolleyFuture listener can be awaited through get, and subclasses
 * supply only parseNetworkResponse.
 */
package net.dorrilin.common.util;

import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class ApiRequest<T> extends Request<T>
{
    /**
     * Initial socket timeout in milliseconds for DefaultRetryPolicy; with a backoff multiplier of
     * 1, a retry keeps the same 15 s.
     */
    public static final int TIMEOUT_MS = 15000;

    protected final PLUtil.Resource resource;
    /**
     * Wall-clock milliseconds at construction. The analytics timing is finished minus created, so
     * it includes time spent queued.
     */
    protected final long created;
    protected ContentBody contentBody;
    protected long finished;
    protected HttpEntity entityBody;
    protected VolleyListener<T> listener;
    protected Map<String, String> params;
    protected String url;
    protected boolean streamUpload = false;
    protected boolean exemptAuthError;
    protected ProgressListener uploadProgressListener;
    protected Credentials credentials;
    /**
     * Read once at construction, so a later change to PLUtil.isBadgeCountUpdate does not affect
     * this request's headers.
     */
    private final boolean badgeCountUpdate = PLUtil.isBadgeCountUpdate();

    public interface ProgressListener
    {
        void transferred(long num);
    }

    /**
     * Stream wrapper that reports a running byte total after each write. The array form is
     * overridden so a chunk passes through in one call instead of FilterOutputStream's
     * byte-by-byte default. Example: writes of 4096 and 1024 bytes report 4096 and then 5120.
     */
    public static class CountingOutputStream extends FilterOutputStream
    {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(OutputStream out, ProgressListener listener)
        {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        public void write(int b) throws IOException
        {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    /**
     * When set on a request, getHeaders sends HTTP Basic auth built from these instead of the
     * AUTH_TOKEN header.
     */
    public static class Credentials
    {
        public final String username;
        public final String password;

        public Credentials(String username, String password)
        {
            this.username = username;
            this.password = password;
        }
    }

    /**
     * Without a resource, no timing is sent to analytics; exemptAuthError stays false, so an auth
     * failure logs the user out.
     */
    public ApiRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener)
    {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = null;
        this.created = System.currentTimeMillis();
        this.url = url;

        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1));
    }

    public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener, boolean exemptAuthError)
    {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = resource;
        this.url = url;
        this.exemptAuthError = exemptAuthError;

        PLLog.debug("API", ">>> " + method + " " + url);
        this.created = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1));
    }

    //mock constructor
    public ApiRequest(VolleyListener<T> listener)
    {
        // Builds a GET with no error listener for Volley. The url field stays null, so
        // getOriginUrl returns null, and created is 0.
        super(Method.GET, "", null);
        this.created = 0;
        resource = null;
        this.listener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1));
    }

    public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener)
    {
        this(method, resource, url, listener, false);
    }

    /**
     * Steps run in this order: timing, the listener's preErrorExtra hook, logging of the error and
     * of any response body, the log-out broadcast, and last the listener itself.
     */
    @Override
    public void deliverError(VolleyError e)
    {
        this.finished = System.currentTimeMillis();

        if (resource != null)
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "error");

        if (listener.preErrorExtra != null)
            listener.preErrorExtra.onErrorResponse(e);

        PLLog.error("Volley error", e);

        if (e.networkResponse != null)
        {
            try
            {
                PLLog.error("Error Response:\n" + new String(e.networkResponse.data, HttpHeaderParser.parseCharset(e.networkResponse.headers, "utf-8")));
            }
            catch (UnsupportedEncodingException ignored) {}
        }

        // Volley's BasicNetwork raises AuthFailureError for 401 and 403 responses, so those end
        // the session unless the request was built with exemptAuthError.
        if (!exemptAuthError && e instanceof AuthFailureError)
        {
            //Log out user (return to login)
            PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
        }

        listener.onErrorResponse(e);
    }

    @Override
    protected void deliverResponse(T response)
    {
        this.finished = System.currentTimeMillis();

        if (resource != null)
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "success");

        if (listener.preResponseExtra != null)
            listener.preResponseExtra.onResponse(response);

        listener.onResponse(response);
    }

    /**
     * Valid only when the request's listener is a VolleyFuture; any other listener fails with an
     * AssertionError. get, get with a timeout and getOrNull all go through here.
     */
    public VolleyFuture<T> getFuture()
    {
        if (!(listener instanceof VolleyFuture))
            throw new AssertionError("This method requires a VolleyFuture.");

        return (VolleyFuture<T>)listener;
    }

    public T get() throws InterruptedException, ExecutionException
    {
        return getFuture().get();
    }

    public T get(long duration, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return getFuture().get(duration, unit);
    }

    /**
     * Serialises the ContentBody, or else the HttpEntity, fully into memory. If that write fails,
     * or neither is set, Volley's default is used, which form-encodes getParams when params are
     * set.
     */
    @Override
    public byte[] getBody() throws AuthFailureError
    {
        if (contentBody != null)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                contentBody.writeTo(baos);
                return baos.toByteArray();
            }
            catch (IOException e)
            {
                return super.getBody();
            }
        }

        if (entityBody != null)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entityBody.writeTo(baos);
                return baos.toByteArray();
            }
            catch (IOException e)
            {
                return super.getBody();
            }
        }

        return super.getBody();
    }

    /**
     * Follows the same precedence as getBody so the declared type matches the bytes sent.
     */
    @Override
    public String getBodyContentType()
    {
        if (contentBody != null)
            return contentBody.getMimeType();

        if (entityBody != null)
            return entityBody.getContentType().getValue();

        return super.getBodyContentType();
    }

    /**
     * A fresh map is built on each call. Basic auth joins the username and password with a colon
     * and Base64-encodes the result without line breaks, so "a" and "b" give "Basic YTpi". An OTP
     * request writes Authorization last, replacing any Basic value.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError
    {
        Map<String, String> headers = new HashMap<>();

        if (credentials == null)
        {
            headers.put("AUTH_TOKEN", PLUtil.getAuthToken());
        }
        else
        {
            String basicAuthString = credentials.username + ":" + credentials.password;
            headers.put("Authorization", "Basic " + Base64.encodeToString(basicAuthString.getBytes(), Base64.NO_WRAP));
        }

        headers.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
        headers.put("APP_BUILD", String.valueOf(PLUtil.getBuildNumber()));
        headers.put("APP_VERSION_STRING", PLUtil.getVersionName());
        headers.put("ANDROID_VERSION", Build.VERSION.RELEASE);

        //selected language ID
        headers.put("PL_TRANSLATION_LANGUAGE", PLUtil.getLanguageID());

        // Badge-count requests also carry the auth token as a cookie, the virtual host as an https
        // URL with a trailing slash, and the organisation name.
        if (badgeCountUpdate)
        {
            headers.put("Cookie", "Authorization=" + PLUtil.getAuthToken());
            headers.put("bbdomain", "https://" + PLUtil.getVirtualHost() + "/");
            headers.put("orgname", PLUtil.getOrgName());
        }

        if (PLUtil.isOTPRequest())
            headers.put("Authorization", PLUtil.getPasscodeAuthToken());

        return headers;
    }

    public T getOrNull()
    {
        return getFuture().getOrNull();
    }

    public String getOriginUrl()
    {
        return url;
    }

    /**
     * Null until setParams is called, in which case Volley sends no form body.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError
    {
        return params;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Replaces any earlier params; a repeated name keeps its last value.
     */
    public void setParams(Api.Parameters parameters)
    {
        params = new HashMap<>();
        for (NameValuePair param : parameters)
        {
            params.put(param.getName(), param.getValue());
        }
    }

    public void setContentBody(ContentBody contentBody)
    {
        this.contentBody = contentBody;
    }

    public void setCredentials(Credentials credentials)
    {
        this.credentials = credentials;
    }

    public void setEntityBody(HttpEntity entityBody)
    {
        this.entityBody = entityBody;
    }

    /**
     * Keeps the 15 s timeout and a backoff of 1, so every retry waits as long as the first
     * attempt.
     */
    public void setMaxRetryCount(int maxRetryCount)
    {
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, maxRetryCount, 1));
    }

    public void setStreamUpload(boolean value)
    {
        streamUpload = value;
    }

    public void setUploadProgressListener(ProgressListener listener)
    {
        this.uploadProgressListener = listener;
    }

    public boolean useStreamingUpload()
    {
        return streamUpload;
    }

    /**
     * Streams the ContentBody or HttpEntity straight to the output without buffering, otherwise
     * writes getBody(). The progress wrapper is applied first, so every byte written is counted.
     */
    public void writeTo(OutputStream out) throws IOException, AuthFailureError
    {
        if (uploadProgressListener != null)
            out = new CountingOutputStream(out, uploadProgressListener);

        if (contentBody != null)
        {
            contentBody.writeTo(out);
        }
        else if (entityBody != null)
        {
            entityBody.writeTo(out);
        }
        else
        {
            out.write(getBody());
        }
    }
}
