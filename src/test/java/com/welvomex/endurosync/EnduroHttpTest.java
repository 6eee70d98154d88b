/*
 * Sends requests through EnduroHttp to a stub server and checks the parsed XML replies. Each test
 * starts its own server, points the static kApiEndpoint at it and stops it afterwards, so no test
 * relies on another's endpoint.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welvomex.identio.IdentioConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import stubserver.StubServer;

/** XML over HTTP against the stub server. */
public class EnduroHttpTest {
    StubServer server;
    EnduroHttp http = new EnduroHttp(IdentioConstants.kUserAgent);

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        IdentioConstants.kApiEndpoint = server.endpoint();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the smallest Client request: a Client root holding one Account element, both in the
     * identio namespace, wrapped as an EnduroXmlDocument for doPost.
     */
    static EnduroXmlDocument clientDoc() throws Exception {
        Document doc = EnduroXmlDocument.getDocumentBuilderFactory().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(EnduroXmlDocument.identioNs, "Client");
        doc.appendChild(root);
        Element account = doc.createElementNS(EnduroXmlDocument.identioNs, "Account");
        account.setTextContent("acme");
        root.appendChild(account);
        return new EnduroXmlDocument(doc);
    }

    @Test
    public void postsGzipXmlAndReadsTheReply() throws Exception {
        // An empty token is sent, and a successful Client reply carries a non-empty token in the
        // identio namespace.
        EnduroXmlDocument reply = http.doPost("", "identio/client", clientDoc());
        assertTrue(reply.statusSuccessful(EnduroXmlDocument.identioNs));
        assertFalse(reply.token(EnduroXmlDocument.identioNs).isEmpty());
    }

    @Test
    public void refusedRequestRaisesEnduroException() {
        assertThrows(EnduroException.class, () -> http.doPost("", "identio/nowhere", clientDoc()));
    }

    @Test
    public void getReadsAGzipReply() throws Exception {
        // An unknown token gives an ordinary reply whose Error status and message sit in the
        // Enduro namespace. This differs from the refused path above, which throws.
        EnduroXmlDocument reply = http.doGet("stale", "endurosync/pull");
        assertTrue(reply.statusError(EnduroXmlDocument.enduroNs));
        assertEquals("Not authorized", reply.statusMsg(EnduroXmlDocument.enduroNs));
    }
}
