/*
 * Distinct EnduroException subtype, built from a message, that callers can catch separately.
 */
package com.welvomex.endurosync;

public class EnduroExpiredException extends EnduroException {
    public EnduroExpiredException(String msg) {
        super(msg);
    }
}
