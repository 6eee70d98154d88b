/*
 * A small in-memory server for the library's tests, example and manual runs: a plain sign-in
 * stand-in for identio/* and a working replacement of the endurosync/* store. It binds 127.0.0.1
 * only and speaks the protocol the client code uses: POST with a gzip XML body, the token in the
 * OrandoAuthorization header, HTTP 200 with an XML reply in the service's namespace.
 *
 * Run alone: java stubs/server/stubserver/StubServer.java 8765
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StubServer {
    static final String IDENTIO_NS = "http://welvomex.com/identio/";
    static final String ENDURO_NS = "http://welvomex.com/endurosync/";

    /** One pushed commit: its CommitId and the Delta elements as the client wrote them. */
    static class Commit {
        final String commitId;
        final List<Element> deltas;

        Commit(String commitId, List<Element> deltas) {
            this.commitId = commitId;
            this.deltas = deltas;
        }
    }

    private final HttpServer server;
    private final Map<String, String> clients = new HashMap<>();    // client token -> user
    private final Map<String, String> passwords = new HashMap<>();  // user -> first password
    private final Map<String, String> logins = new HashMap<>();     // login token -> user
    private final Map<String, String> resources = new HashMap<>();  // resource token -> store
    private final Map<String, List<Commit>> stores = new HashMap<>();

    public StubServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for IdentioConstants.kApiEndpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server at " + server.endpoint());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String token = exchange.getRequestHeaders().getFirst("OrandoAuthorization");
            Document request = parse(exchange);
            Document reply;
            switch (path) {
                case "identio/client": reply = client(request); break;
                case "identio/authorize": reply = authorize(token, request); break;
                case "identio/connect": reply = connect(token, request); break;
                case "endurosync/pull": reply = pull(token, request); break;
                case "endurosync/push": reply = push(token, request); break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }
            send(exchange, reply);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private Document client(Document request) throws Exception {
        String token = UUID.randomUUID().toString();
        clients.put(token, text(request, IDENTIO_NS, "Account") + "/" + text(request, IDENTIO_NS, "App")
                + "/" + text(request, IDENTIO_NS, "Username"));
        return token(token);
    }

    private Document authorize(String clientToken, Document request) throws Exception {
        String user = clients.get(clientToken);
        if (user == null) return error(IDENTIO_NS, "Not authorized");
        String password = text(request, IDENTIO_NS, "Password");
        passwords.putIfAbsent(user, password);
        if (!passwords.get(user).equals(password)) return error(IDENTIO_NS, "Not authorized");
        String token = UUID.randomUUID().toString();
        logins.put(token, user);
        return token(token);
    }

    private Document connect(String loginToken, Document request) throws Exception {
        String user = logins.get(loginToken);
        if (user == null) return error(IDENTIO_NS, "Token expired");
        String token = UUID.randomUUID().toString();
        resources.put(token, user + "/" + text(request, IDENTIO_NS, "Resource"));
        return token(token);
    }

    private Document pull(String resourceToken, Document request) throws Exception {
        List<Commit> commits = store(resourceToken);
        if (commits == null) return error(ENDURO_NS, "Not authorized");
        return changes("Success", commits, version(commits, text(request, ENDURO_NS, "VersionId")));
    }

    private Document push(String resourceToken, Document request) throws Exception {
        List<Commit> commits = store(resourceToken);
        if (commits == null) return error(ENDURO_NS, "Not authorized");
        String commitId = text(request, ENDURO_NS, "CommitId");
        for (Commit commit : commits) {
            if (commit.commitId.equals(commitId)) return changes("Duplicate", commits, commits.size());
        }
        int version = version(commits, text(request, ENDURO_NS, "VersionId"));
        if (version < commits.size()) return changes("Behind", commits, version);

        List<Element> deltas = new ArrayList<>();
        NodeList nodes = request.getElementsByTagNameNS(ENDURO_NS, "Delta");
        for (int i = 0; i < nodes.getLength(); i++) deltas.add((Element) nodes.item(i));
        commits.add(new Commit(commitId, deltas));
        return changes("Success", commits, commits.size());
    }

    private List<Commit> store(String resourceToken) {
        String store = resources.get(resourceToken);
        return store == null ? null : stores.computeIfAbsent(store, s -> new ArrayList<>());
    }

    /** Version "vN" follows the N-th commit; a version never issued means the start. */
    private static int version(List<Commit> commits, String versionId) {
        for (int n = 0; n <= commits.size(); n++) {
            if (("v" + n).equals(versionId)) return n;
        }
        return 0;
    }

    /** A reply with the latest VersionId and every Delta committed after the given version. */
    private static Document changes(String status, List<Commit> commits, int after) throws Exception {
        Document doc = reply(ENDURO_NS, status);
        Element root = doc.getDocumentElement();
        add(doc, root, ENDURO_NS, "VersionId", "v" + commits.size());
        Element deltas = add(doc, root, ENDURO_NS, "Deltas", null);
        for (Commit commit : commits.subList(after, commits.size())) {
            for (Element delta : commit.deltas) deltas.appendChild(doc.importNode(delta, true));
        }
        return doc;
    }

    private static String text(Document doc, String ns, String name) {
        Node node = doc.getElementsByTagNameNS(ns, name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static Document token(String token) throws Exception {
        Document doc = reply(IDENTIO_NS, "Success");
        add(doc, doc.getDocumentElement(), IDENTIO_NS, "Token", token);
        return doc;
    }

    private static Document error(String ns, String message) throws Exception {
        Document doc = reply(ns, "Error");
        add(doc, doc.getDocumentElement(), ns, "StatusMsg", message);
        return doc;
    }

    private static Document reply(String ns, String status) throws Exception {
        Document doc = factory().newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(ns, "Reply");
        doc.appendChild(root);
        add(doc, root, ns, "Status", status);
        return doc;
    }

    private static Element add(Document doc, Element parent, String ns, String name, String text) {
        Element element = doc.createElementNS(ns, name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    private static DocumentBuilderFactory factory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /** The request's XML body, unzipped when Content-Encoding says gzip; an empty document for a GET. */
    private static Document parse(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        if (body.length == 0) return factory().newDocumentBuilder().newDocument();
        return factory().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    /** Sends the reply, gzipped when the request's Accepts-Encoding asks for it. */
    private static void send(HttpExchange exchange, Document reply) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String accepts = exchange.getRequestHeaders().getFirst("Accepts-Encoding");
        boolean gzip = accepts != null && accepts.contains("gzip");
        OutputStream out = gzip ? new GZIPOutputStream(bytes) : bytes;
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
        out.close();
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (gzip) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
    }
}
