/*
 * Holds one subject, property and value; the SQLite helper stores each as one table row.
 */
package com.welvomex.endurosync;

public class EnduroTriple {
    public EnduroUri s;
    public EnduroProperty p;
    public EnduroLiteral o;
    
    public EnduroTriple(EnduroUri s, EnduroProperty p, EnduroLiteral o) {
        this.s = s;
        this.p = p;
        this.o = o;
    }
}
