/*
 * Wraps the URI of one model property; toString returns that URI's text.
 */
package com.welvomex.endurosync;

public class EnduroProperty {

    public EnduroUri uri;

    public EnduroProperty(EnduroUri uri) {
        this.uri = uri;
    }
    
    @Override
    public String toString() {
        return uri.toString();
    }

}
