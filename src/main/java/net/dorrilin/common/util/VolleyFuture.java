/*
 * Lets a worker thread block on a Volley request. Volley hands the outcome to onResponse or
 * onErrorResponse, which store it under this object's monitor and call notifyAll, waking doGet as
 * it waits on the same monitor. Cancellation goes through the request stored by the inherited
 * setRequest; until that is set, cancel returns false and isCancelled is false.
 */
package net.dorrilin.common.util;

import android.os.Looper;

import com.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;

public class VolleyFuture<T> extends VolleyListener<T> implements Future<T>
{
    /**
     * resultReceived is kept apart from result because a null response is still a completed
     * result.
     */
    private T           result;
    private VolleyError exception;
    private boolean     resultReceived = false;

    public VolleyFuture()
    {
        super();
    }

    public VolleyFuture(PLActivity activity)
    {
        super(activity);
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning)
    {
        if (request == null) { return false; }

        if (!isDone())
        {
            // The request is marked cancelled before notifyAll, so a woken doGet sees isCancelled
            // and throws ExecutionException instead of TimeoutException.
            request.cancel();
            notifyAll();
            return true;
        }
        return false;
    }

    private synchronized T doGet(Long timeoutMs)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        // Volley posts responses to the main thread by default, so waiting there could never end;
        // the call fails at once with AssertionError.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            PLLog.error("\n"
                    + "/-------------------------------\n"
                    + "What are you doing?! VolleyFuture.get doesn't work on the main thread!\n"
                    + "\\-------------------------------"
            );
            throw new AssertionError("VolleyFuture.get() doesn't work on the main thread.");
        }

        // Outcomes already stored are reported without waiting, and an error takes precedence over
        // a result.
        if (exception != null) { throw new ExecutionException(exception); }

        if (resultReceived) { return result; }

        if (isCancelled()) { throw new ExecutionException(new VolleyError("Request cancelled")); }

        // A null timeout waits with no limit. A timeout of zero or less skips waiting, so a
        // pending request ends in TimeoutException at once.
        if (timeoutMs == null) { wait(0); }
        else if (timeoutMs > 0) { wait(timeoutMs); }

        if (exception != null) { throw new ExecutionException(exception); }

        if (!resultReceived && isCancelled()) { throw new ExecutionException(new VolleyError("Request cancelled")); }

        if (!resultReceived) { throw new TimeoutException(); }

        return result;
    }

    @Override
    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        // Truncates to milliseconds: 2 seconds gives 2000, but 500 microseconds gives 0, which
        // does not wait at all.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    @Override
    public T get() throws InterruptedException, ExecutionException
    {
        try
        {
            return doGet(null);
        }
        catch (TimeoutException e)
        {
            // Reached only if the unbounded wait wakes with no result, error or cancellation.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null on failure or interruption, so callers cannot tell a null response from a
     * failed request.
     */
    public T getOrNull()
    {
        try
        {
            return get();
        }
        catch (InterruptedException | ExecutionException see)
        {
            return null;
        }
    }

    @Override
    public boolean isCancelled() { return (request != null) && request.isCanceled(); }

    @Override
    public synchronized boolean isDone() { return resultReceived || (exception != null) || isCancelled(); }


    @Override
    public synchronized void onErrorResponse(VolleyError error)
    {
        super.onErrorResponse(error);

        exception = error;
        notifyAll();
    }

    @Override
    public synchronized void onResponse(T response)
    {
        super.onResponse(response);

        resultReceived = true;
        result = response;
        notifyAll();
    }
}
