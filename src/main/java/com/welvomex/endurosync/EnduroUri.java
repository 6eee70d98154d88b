/*
 * Holds URI text, optionally built by joining a namespace and a local name; the one-argument
 * constructor leaves ns and local empty.
 */
package com.welvomex.endurosync;

public class EnduroUri {

    public String uri;
    public String ns = "";
    public String local = "";

    public EnduroUri(String uri) {
        this.uri = uri;
    }

    public EnduroUri(String ns, String local) {
        this.ns = ns;
        this.local = local;
        this.uri = this.ns + this.local;
    }
    
    @Override
    public String toString() {
        return this.uri;
    }
}
