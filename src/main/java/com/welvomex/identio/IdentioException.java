/*
 * Checked exception for Identio failures, built from a message or by wrapping another exception as
 * its cause.
 */
package com.welvomex.identio;

import com.welvomex.endurosync.EnduroXmlDocument;

public class IdentioException extends Exception {
    public IdentioException(String msg) {
        super(msg);
    }

    /**
     * authorizeAsync and connectAsync use this form to pass any failure to the listener.
     */
    public IdentioException(Exception ex) {
        super(ex);
    }

    public IdentioException(String method, EnduroXmlDocument xmlDoc) {

    }

}
