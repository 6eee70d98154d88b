/*
 * Callback pair for an async Identio call, giving either its result or the IdentioException that
 * ended it.
 */
package com.welvomex.identio;

public interface IIdentioAsync<T> {
    public void success(T result);
    public void failed(IdentioException ex);
}
