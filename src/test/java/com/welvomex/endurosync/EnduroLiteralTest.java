/*
 * Checks EnduroLiteral's parsing, value conversions and equality, with no Android or server
 * involved.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class EnduroLiteralTest {
    @Test
    public void parsesNTriplesText() {
        // With the flag true the text is read as N-Triples: angle brackets mark a URI, and
        // toLiteral returns it without them.
        EnduroLiteral uri = new EnduroLiteral("<http://x.example/a>", true);
        assertTrue(uri.isUri());
        assertEquals("http://x.example/a", uri.uri.uri);
        assertEquals("http://x.example/a", uri.toLiteral());

        EnduroLiteral tagged = new EnduroLiteral("\"abc\"@en", true);
        assertEquals("abc", tagged.value);
        assertEquals("en", tagged.language);
        // toLiteral drops the quotes but keeps the language tag, while datatype below keeps its
        // angle brackets and toLiteral joins it with ^^.
        assertEquals("abc@en", tagged.toLiteral());

        EnduroLiteral typed = new EnduroLiteral("\"5\"^^<http://www.w3.org/2001/XMLSchema#int>", true);
        assertEquals(5, typed.toInt32());
        assertEquals("<http://www.w3.org/2001/XMLSchema#int>", typed.datatype);
        assertEquals("5^^<http://www.w3.org/2001/XMLSchema#int>", typed.toLiteral());

        // A plain string equals the parsed quoted form of the same text. With the flag false the
        // quotes are kept as part of value.
        assertEquals(new EnduroLiteral("abc"), new EnduroLiteral("\"abc\"", true));
        assertEquals("\"abc\"", new EnduroLiteral("\"abc\"", false).value);
    }

    @Test
    public void convertsItsValue() throws Exception {
        Date date = new Date(1234567L);
        assertEquals(date, new EnduroLiteral(date).toDate());
        // A Date is held as its milliseconds, so toInt64 gives back 1234567.
        assertEquals(1234567L, new EnduroLiteral(date).toInt64());

        EnduroLiteral number = new EnduroLiteral(2.5);
        assertEquals(2.5, number.toDouble(), 0);
        assertEquals(2.5f, number.toFloat(), 0);
        assertEquals(Integer.valueOf(42), new EnduroLiteral(42).to(Integer.class));
        assertEquals(Long.valueOf(7), EnduroLiteral.convert("7", Long.class));
        // convert passes null through as null, but toInt32 on non-numeric text throws
        // NumberFormatException instead of returning 0.
        assertNull(EnduroLiteral.convert(null, Long.class));
        assertThrows(NumberFormatException.class, () -> new EnduroLiteral("x").toInt32());
    }

    @Test
    public void equalityTellsUrisFromText() {
        EnduroLiteral uri = new EnduroLiteral(new EnduroUri("http://x.example/a"));
        // Equality weighs the kind of literal: the same characters as a URI and as text are
        // unequal, and so are two texts that differ only in language.
        assertEquals(uri, new EnduroLiteral("http://x.example/a", EnduroLiteral.LiteralTypes.Uri));
        assertNotEquals(uri, new EnduroLiteral("http://x.example/a"));
        assertNotEquals(new EnduroLiteral("\"a\"@en", true), new EnduroLiteral("\"a\"@de", true));
    }
}
