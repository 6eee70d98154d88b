/*
 * Represents the object of a triple, either a plain literal with an optional language tag or
 * datatype, or a URI. Each constructor sets type explicitly, and URI literals also copy their URI
 * string into value. One constructor parses the n-triples text form. Equality compares type,
 * value, language and datatype. The conversion methods all read the value string.
 */
package com.welvomex.endurosync;

import java.util.Date;

/**
 * a literal value to represent an object could be uri
 */
public class EnduroLiteral  {
    /**
     * Holds the text for both kinds of literal; for a URI literal it mirrors uri.uri.
     */
    public String value = "";
    public EnduroUri uri;

    public enum LiteralTypes {
        Literal, Blank,Uri
    }

    public String language = "";
    public String datatype = "";
    public LiteralTypes type = LiteralTypes.Uri;

    public EnduroLiteral(EnduroUri uri) {
        this.uri = uri;
        this.value = uri.uri;
        this.type = LiteralTypes.Uri;
    }

    public EnduroLiteral(String v) {
        this.value = v;
        this.type = LiteralTypes.Literal;
    }
    /**
     * Any type other than Uri, Blank included, is stored as Literal.
     */
    public EnduroLiteral(String o, LiteralTypes type) {
        this.value = o;
        if (type == LiteralTypes.Uri) {
            this.uri = new EnduroUri(o);
            this.type = LiteralTypes.Uri;
        } else {
            this.type = LiteralTypes.Literal;
        }


    }
    /**
     * parse the literal value from its n-triples format
     */
    public EnduroLiteral(String v, boolean parse) {
        if (parse) {
            if (v.startsWith("<")) {
                this.uri = new EnduroUri(v.substring(1, v.length() - 1));
                this.value = this.uri.uri;
                this.type = LiteralTypes.Uri;
            } else {
                this.type = LiteralTypes.Literal;
                int idx = v.lastIndexOf("\"^^");
                if (idx >= 0) {
                    this.value = v.substring(1, idx);
                    this.datatype = v.substring(idx + 3);
                } else {
                    idx = v.lastIndexOf("\"@");
                    if (idx >= 0) {
                        this.value = v.substring(1, idx);
                        this.language = v.substring(idx + 2);
                    } else {
                        this.value = v.substring(1, v.length() - 1);
                    }
                }
            }
        } else {
            this.value = v;
            this.type = LiteralTypes.Literal;
        }
    }

    /**
     * Compares two strings and treats two nulls as equal.
     */
    private static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The uri field is not compared; URI literals still differ by value, since each constructor
     * copies the URI string into value.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof EnduroLiteral)) return false;
        EnduroLiteral that = (EnduroLiteral)o;
        if (that.type != this.type) return false;
        if (!sameText(that.value, this.value)) return false;
        if (!sameText(that.language, this.language)) return false;
        if (!sameText(that.datatype, this.datatype)) return false;
        return true;
    }

    /**
     * Built from the same text fields as equals, so equal literals hash alike; type is left out,
     * so a URI and a plain literal with the same text share a hash but are not equal.
     */
    public int hashCode()
    {
        return this.value.hashCode() +
                this.language.hashCode() +
                this.datatype.hashCode();
    }

    public EnduroLiteral(String v, String lang, String datatype) {
        this.value = v;
        this.language = lang;
        this.datatype = datatype;
        this.type = LiteralTypes.Literal;
    }

    /**
     * Stores String.valueOf of the argument, "null" for null; String and Date arguments pick their
     * own, more specific constructors.
     */
    public <T> EnduroLiteral(T v) {
        this.value = "" + v;
        this.type = LiteralTypes.Literal;
    }

    public EnduroLiteral(Date v) {
        // Stores epoch milliseconds, so toDate restores the same instant, for example Date(1000)
        // becomes "1000" and then Date(1000) again.
        this.value = Long.toString(v.getTime());
        this.type = LiteralTypes.Literal;
    }

    public boolean isUri() {
        return type == LiteralTypes.Uri;
    }

    /**
     * Calls the target class's String constructor, for example Integer.class and "42" give Integer
     * 42; null input gives null, and a class without such a constructor throws
     * NoSuchMethodException.
     */
    public static <I,O> O convert(I input, Class<O> outputClass) throws Exception{
        return input == null ? null :
                outputClass.getConstructor(String.class).newInstance(input.toString());
    }

    public <T> T to(Class<T> out) throws Exception
    {
        return convert(value,out);
    }

    /**
     * These parsers throw NumberFormatException when value is not numeric.
     */
    public int toInt32() { return Integer.parseInt(value);}
    public long toInt64() { return Long.parseLong(value);}
    public double toDouble() { return Double.parseDouble(value);}
    public float toFloat() { return Float.parseFloat(value);}
    public String toString() { return value; }
    public Date toDate() { return new Date(toInt64()); }

    /**
     * return a string representation of the literal with its language
     * or datatype suffix, or the plain value for a uri
     */
    public String toLiteral() {
        // Language takes precedence over datatype: value hi with language en gives "hi@en", and
        // value 5 with datatype x gives "5^^x"; no quotes are added.
        String value = this.value;
        if (language.length() > 0) {
            value = value + "@" + language;
        } else if (datatype.length() > 0) {
            value = value + "^^" + datatype;
        }
        if (isUri()) return this.value;
        return value;
    }

}
