/*
 * Lets one list element be either a section header or an item of type T.
 */
package net.dorrilin.common;

public interface HeaderItem<T> {

    public boolean isHeader();

    public CharSequence getHeader();

    public boolean isItem();

    public T getItem();
}
