/*
 * Checks how EnduroXmlDocument reads sync replies. reply() writes a Reply document with a status,
 * a version id and deltas, serializes it and parses the bytes back, so every assertion covers both
 * writing and reading.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EnduroXmlDocumentTest {
    static EnduroXmlDocument reply(String status, EnduroDelta... deltas) throws Exception {
        Document doc = EnduroXmlDocument.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(EnduroXmlDocument.enduroNs, "Reply");
        doc.appendChild(root);
        Element eleStatus = doc.createElementNS(EnduroXmlDocument.enduroNs, "Status");
        eleStatus.setTextContent(status);
        root.appendChild(eleStatus);
        Element eleDeltas = doc.createElementNS(EnduroXmlDocument.enduroNs, "Deltas");
        for (EnduroDelta delta : deltas) eleDeltas.appendChild(delta.toXml(doc));
        root.appendChild(eleDeltas);
        EnduroXmlDocument written = new EnduroXmlDocument(doc);
        // The version id is added to the written document before serialization, so versionId()
        // later reads it from the parsed copy.
        written.addVersionId("v3");
        byte[] xml = written.getStringFromDocument().getBytes(StandardCharsets.UTF_8);
        // The reply is parsed from bytes instead of reusing doc, so only what survives the XML
        // text reaches the assertions.
        return new EnduroXmlDocument(new ByteArrayInputStream(xml));
    }

    static EnduroTriple triple(String p, EnduroLiteral o) {
        // Every triple built here has the subject urn:task, and only the property and object vary.
        return new EnduroTriple(new EnduroUri("urn:task"), new EnduroProperty(new EnduroUri(p)), o);
    }

    @Test
    public void readsStatusVersionAndDeltas() throws Exception {
        EnduroDelta title = new EnduroDelta(EnduroDelta.Operation.UpdatePropertyValue,
                triple("urn:title", new EnduroLiteral("new")), new EnduroLiteral("old"));
        EnduroDelta link = new EnduroDelta(EnduroDelta.Operation.AddPropertyObjectToList,
                triple("urn:links", new EnduroLiteral(new EnduroUri("urn:other"))));
        EnduroXmlDocument doc = reply("Behind", title, link);

        // Behind counts as neither success nor error, a third outcome of its own.
        assertEquals(EnduroXmlDocument.StatusCodes.Behind, doc.statusCode(EnduroXmlDocument.enduroNs));
        assertFalse(doc.statusSuccessful(EnduroXmlDocument.enduroNs));
        assertFalse(doc.statusError(EnduroXmlDocument.enduroNs));
        assertEquals("v3", doc.versionId());
        assertTrue(doc.hasDeltas());

        List<EnduroDelta> deltas = doc.objDeltas();
        EnduroDelta readTitle = deltas.get(0);
        assertEquals(EnduroDelta.Operation.UpdatePropertyValue, readTitle.op);
        assertEquals("urn:task", readTitle.triple.s.uri);
        assertEquals("urn:title", readTitle.triple.p.uri.uri);
        assertEquals(new EnduroLiteral("new"), readTitle.triple.o);
        assertEquals(new EnduroLiteral("old"), readTitle.oold);
        // Time stamp and merge key survive the round trip, and deltas come back in the order
        // written.
        assertEquals(title.timeStamp, readTitle.timeStamp);
        assertEquals(title.mergeKey(), readTitle.mergeKey());

        EnduroDelta readLink = deltas.get(1);
        assertTrue(readLink.triple.o.isUri());
        // A delta built without an old value reads back with oold null.
        assertNull(readLink.oold);
        // The merge key joins subject, property and object URIs with ^^^^, here urn:task,
        // urn:links and urn:other.
        assertEquals("urn:task^^^^urn:links^^^^urn:other", readLink.mergeKey());
    }

    @Test
    public void statusCodes() throws Exception {
        assertTrue(reply("Success").statusSuccessful(EnduroXmlDocument.enduroNs));
        // An empty Deltas element counts as having no deltas.
        assertFalse(reply("Success").hasDeltas());
        assertEquals(EnduroXmlDocument.StatusCodes.Duplicate, reply("Duplicate").statusCode(EnduroXmlDocument.enduroNs));
        assertTrue(reply("Error").statusError(EnduroXmlDocument.enduroNs));
        // Status text is matched case-sensitively: success in lower case gives Unknown, and
        // Unknown counts as an error.
        assertEquals(EnduroXmlDocument.StatusCodes.Unknown, reply("success").statusCode(EnduroXmlDocument.enduroNs));
        assertTrue(reply("success").statusError(EnduroXmlDocument.enduroNs));
    }
}
