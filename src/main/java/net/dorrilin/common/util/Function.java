/*
 * Single-method callback that maps an F input to a T result.
 */
package net.dorrilin.common.util;

public interface Function<F, T>
{
    T apply(F input);
}
