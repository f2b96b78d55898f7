/*
 * A checked exception with an optional message; callers must catch or declare it.
 */
package net.dorrilin.common;

public class HttpUnauthorizedException extends Exception {
    public HttpUnauthorizedException() {}

    public HttpUnauthorizedException(String message)
    {
        super(message);
    }
}
