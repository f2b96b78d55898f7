/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package net.dorrilin.common.util;

public interface RecyclerViewAdapterListener {
}
