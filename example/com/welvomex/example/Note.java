/*
 * Defines the note class the example registers. Each constant is both the key passed to setValue
 * and the other accessors and the property name its annotation declares, so the two must stay
 * equal.
 */
package com.welvomex.example;

import com.welvomex.endurosync.EnduroClassAnnotation;
import com.welvomex.endurosync.EnduroObject;
import com.welvomex.endurosync.EnduroPropertyAnnotation;

/** The example's model: a note with a title, a due date, tags and a link to another note. */
@EnduroClassAnnotation(className = "Note")
public class Note extends EnduroObject {
    @EnduroPropertyAnnotation(propertyName = "title")
    public static final String TITLE = "title";
    @EnduroPropertyAnnotation(propertyName = "due")
    public static final String DUE = "due";
    @EnduroPropertyAnnotation(propertyName = "tags")
    public static final String TAGS = "tags";
    @EnduroPropertyAnnotation(propertyName = "link")
    public static final String LINK = "link";

    @Override
    public String toString() {
        // TAGS is printed as its list of literals, reached through the property looked up by name.
        // LINK is printed as a string and is not resolved to a note.
        return "\"" + toString(TITLE) + "\" due " + toDate(DUE) + " tags " + literals(getPropertyFromName(TAGS))
                + " link " + toString(LINK);
    }
}
