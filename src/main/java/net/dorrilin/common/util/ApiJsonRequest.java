/*
 * Abstract base for the JSON request types. It adds nothing: it only forwards three ApiRequest
 * constructors and leaves parsing to subclasses such as the array and object requests.
 */
package net.dorrilin.common.util;

import net.dorrilin.common.PLUtil;

public abstract class ApiJsonRequest<T> extends ApiRequest<T>
{
    public ApiJsonRequest(VolleyListener<T> listener)
    {
        super(listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener)
    {
        super(method, url, listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener)
    {
        super(method, resource, url, listener);
    }
}
