/*
 * Base for async results: an optional no-op progress hook and a required result handler.
 */
package net.dorrilin.common;

public abstract class PLCallback<R, P> {
	public void onProgressUpdate(P... progress) {};
	public abstract void onPostExecute(R result);
}
