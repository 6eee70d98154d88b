/*
 * Describes one declared model class: its URI, the Java class it maps to, and its properties keyed
 * by each property's URI string.
 */
package com.welvomex.endurosync;

import java.util.concurrent.ConcurrentHashMap;

public class EnduroClass<T> {
    public EnduroUri uri;
    public Class<T> cls;
    public ConcurrentHashMap<String, EnduroProperty> properties;

    public EnduroClass(EnduroUri uri, Class<T> cls)
    {
        this.properties = new ConcurrentHashMap<String, EnduroProperty>();
        this.cls = cls;
        this.uri = uri;
    }


    public void addProperty(EnduroProperty p)
    {
        // A property whose URI string matches one already present replaces it.
        properties.put(p.uri.uri, p);
    }

}
