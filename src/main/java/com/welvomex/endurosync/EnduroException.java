package com.welvomex.endurosync;

import com.welvomex.identio.IdentioException;

/**
 * error type for the sync layer; wraps another exception or a method's returned document.
 */
public class EnduroException extends IdentioException {

    public EnduroException(String msg) {
        super(msg);
    }

    public EnduroException(Exception e) {
        super(e);
    }

    /**
     * @param method the method name
     * @param doc the document returned for the method
     */
    public EnduroException(String method, EnduroXmlDocument doc)
    {
        super(method,doc);
    }

}
