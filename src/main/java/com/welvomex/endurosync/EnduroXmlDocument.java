package com.welvomex.endurosync;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Provide wrapped features to the XML Document
 *
 */
public class EnduroXmlDocument {
    /**
     * The wrapped DOM. Lookups below search every descendant of the document, not just the root's
     * direct children.
     */
    Document           doc;


    /**
     * Common status codes returned from EnduroSync Server
     *
     */
    public enum StatusCodes {
        /**
         * statusCode never returns Updating. Only the four texts it matches map to a named code,
         * and anything else becomes Unknown.
         */
        Behind,
        Duplicate,
        Success,
        Error,
        Updating,
        Unknown
    }


    /**
     * Lookups match only when an element's namespace equals one of these strings exactly, because
     * the factory is namespace aware.
     */
    public static String enduroNs="http://welvomex.com/endurosync/";
    public static String identioNs="http://welvomex.com/identio/";

    /**
     * Create from Network Stream
     *
     * @param stream Stream
     */
    public EnduroXmlDocument(InputStream stream) throws Exception
    {
        // Parsing errors propagate to the caller. normalize merges adjacent text nodes, so
        // getTextContent reads one joined value.
        DocumentBuilderFactory dbf=getDocumentBuilderFactory();
        DocumentBuilder db= dbf.newDocumentBuilder();
        doc = db.parse(new InputSource(stream));
        doc.getDocumentElement().normalize();
    }


    /**
     * Create a preconfigured DocumentBuilderFactory with protections against external entities
     *
     * @return
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory() throws Exception {
        // Each feature sits in its own try, so a parser that rejects one feature name still gets
        // the others applied. A rejected feature is skipped without notice.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Disable external entities
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception e) {}
        try {
            // With DOCTYPE declarations disallowed, any input that carries one fails to parse.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {}
        try {
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {}
        try {
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {}
        try {
            dbf.setXIncludeAware(false);
        } catch (Exception e) {}
        try {
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Exception e) {}
        dbf.setValidating(false);
        // Namespace awareness is required for getElementsByTagNameNS to match elements in parsed
        // documents.
        dbf.setNamespaceAware(true);

        return dbf;
    }


    /**
     * Return string contents of document, print nice.
     *
     * @return
     */
    public String getStringFromDocument()
    {
        // Returns null instead of throwing when serialisation fails.
        try
        {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT alone leaves the step width to the transformer. This property sets it to two
            // spaces where it is recognised.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.transform(domSource, result);
            return writer.toString();
        }
        catch(TransformerException ex)
        {
            return null;
        }
    }


    /**
     * Create wrapper from existing document
     *
     * @param doc
     */
    public EnduroXmlDocument(Document doc)
    {
        this.doc=doc;
        // This normalizes the caller's own document, since it is wrapped rather than copied. A
        // null document, or one without a root, throws here.
        doc.getDocumentElement().normalize();
    }

    /**
     * Return value of VersionId tag
     *
     * @return
     */
    String versionId()
    {
        NodeList eles=getElementsByTagNameNS(enduroNs, "VersionId");
        // Only the first match is read. With no VersionId element, item(0) is null and the next
        // line throws NullPointerException.
        Element  ele =(Element) eles.item(0);
        return   ele.getTextContent();
    }


    /**
     * Return string value of Token provided from server
     *
     * @return
     */
    public String token(String ns)
    {
        // Same rule as versionId: the first Token in the given namespace is used, and a missing
        // Token throws NullPointerException.
        NodeList eles=getElementsByTagNameNS(ns, "Token");
        Element  ele =(Element) eles.item(0);
        return   ele.getTextContent();
    }

    /**
     * Return string value of status message provided from server
     *
     * @return
     */
    public String statusMsg(String ns)
    {
        NodeList eles=getElementsByTagNameNS(ns, "StatusMsg");
        Element  ele =(Element) eles.item(0);
        return   ele.getTextContent();
    }


    /**
     * Return underlying Delta XML Elements in an XML document
     * returned from the server.
     *
     * @return
     */
    List<Element> xmlDeltas()
    {
        ArrayList<Element> deltas=new ArrayList<Element>();
        NodeList eles=getElementsByTagNameNS(enduroNs, "Delta");

        // Document order is kept, so deltas come back in the order they appear in the XML.
        for(int i=0;i<eles.getLength();i++) {
            Element xdelta=(Element) eles.item(i);
            deltas.add(xdelta);
        }
        return deltas;
    }


    /**
     * Return all deltas as EnduroDelta objects
     *
     * @return
     */
    public List<EnduroDelta> objDeltas()
    {
        ArrayList<EnduroDelta> deltas=new ArrayList<EnduroDelta>();
        NodeList eles=getElementsByTagNameNS(enduroNs, "Delta");

        for(int i=0;i<eles.getLength();i++) {
            Node xdelta=eles.item(i);
            // Each Delta element becomes one EnduroDelta. No Delta elements gives an empty list,
            // not null.
            EnduroDelta delta=new EnduroDelta((Element)xdelta);
            deltas.add(delta);
        }
        return deltas;
    }


    /**
     * Exposes functionality to obtain XML Elements from internal document
     *
     * @param ns
     * @param ele
     * @return
     */
    public NodeList getElementsByTagNameNS(String ns, String ele)
    {
        return doc.getElementsByTagNameNS(ns, ele);
    }


    /**
     * Return parsed Status Code from Server
     *
     * @return
     */
    public StatusCodes statusCode(String ns)
    {
        NodeList nodes=getElementsByTagNameNS(ns, "Status");
        Element  ele=(Element)nodes.item(0);
        String   status=ele.getTextContent();

        // Matching is exact and case-sensitive with no trimming, so "success" or " Success" maps
        // to Unknown.
        if (status.equals("Success")) return StatusCodes.Success;
        if (status.equals("Behind"))  return StatusCodes.Behind;
        if (status.equals("Error"))   return StatusCodes.Error;
        if (status.equals("Duplicate")) return StatusCodes.Duplicate;

        return StatusCodes.Unknown;
    }


    /**
     * Return true if the status is considered to be a success.
     *
     * @return
     */
    public boolean statusSuccessful(String ns)
    {
        return (statusCode(ns)==StatusCodes.Success);
    }


    /**
     * Return true if the status is considered to be an error
     *
     * @return
     */
    public boolean statusError(String ns)
    {
        StatusCodes code=statusCode(ns);
        // Unknown counts as an error. Behind and Duplicate are therefore neither success nor
        // error.
        return ((code==StatusCodes.Error)
                ||(code==StatusCodes.Unknown));
    }


    /**
     * Return boolean true or false if there were deltas returned
     * from server.
     *
     * @return
     */
    public boolean hasDeltas()
    {
        return xmlDeltas().size()>0;
    }


    /**
     * Append CommitId tag to the root of the XML Document.
     *
     * @param uuid
     */
    public void addCommitId(String uuid)
    {
        Element root=doc.getDocumentElement();
        // The new element takes the root's namespace, so same-namespace lookups find it. Each call
        // appends another CommitId rather than replacing one.
        String  ns=root.getNamespaceURI();
        Element eleCommitId=doc.createElementNS(ns, "CommitId");

        eleCommitId.setTextContent(uuid);
        root.appendChild(eleCommitId);
    }


    /**
     * Append element to document for VersionId
     *
     * @param versionId
     */
    public void addVersionId(String versionId)
    {
        Element root=doc.getDocumentElement();
        String  ns=root.getNamespaceURI();
        // As with CommitId, repeated calls add further VersionId elements, and versionId reads
        // only the first.
        Element eleVersionId=doc.createElementNS(ns, "VersionId");

        eleVersionId.setTextContent(versionId);
        root.appendChild(eleVersionId);
    }
}
