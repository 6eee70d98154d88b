/*
 * Callback pair for an async EnduroSync call, giving either its result or an EnduroException.
 */
package com.welvomex.endurosync;

public interface IEnduroAsync<T>
{
    public void success(T result);
    public void failed(EnduroException ex);
}
