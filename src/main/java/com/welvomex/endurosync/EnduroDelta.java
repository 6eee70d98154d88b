/*
 * Records one change to a triple: the operation, the triple, an optional previous object value and
 * the time of the change. toXml writes a delta as a Delta element with Op, S, P, O, T, optional
 * OOld and OOldT, and Timestamp children, and the Element constructor reads that form back.
 * mergeKey groups deltas. List and add or delete object operations are keyed by subject, predicate
 * and object, while property updates and deletes are keyed by subject and predicate only, so later
 * changes to the same property share a key.
 */
package com.welvomex.endurosync;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * a change to a triple within the endurosync database.
 */
public class EnduroDelta {
    /**
     * Constants are written with toString and read back with valueOf, so renaming one stops
     * earlier serialized deltas from parsing.
     */
    public enum Operation {
        AddObject,
        DeleteObject,
        UpdatePropertyValue,
        DeletePropertyValue,
        UpdatePropertyObject,
        DeletePropertyObject,
        AddPropertyValueToList,
        DeletePropertyValueFromList,
        AddPropertyObjectToList,
        DeletePropertyObjectFromList
    }
    public EnduroTriple triple;
    /**
     * Previous object value, left null by the two-argument constructor; toXml writes OOld and
     * OOldT only when it is set.
     */
    public EnduroLiteral oold;
    /**
     * Set to the current time by the two in-memory constructors and restored from Timestamp by the
     * Element constructor.
     */
    public Date timeStamp;
    public Operation op;

    public EnduroDelta(Operation action, EnduroTriple triple) {
        this.timeStamp = new Date();
        this.op = action;
        this.triple = triple;
    }
    public EnduroDelta(Operation action, EnduroTriple triple, EnduroLiteral old) {
        this.timeStamp = new Date();
        this.oold = old;
        this.op = action;
        this.triple = triple;
    }


    public Element getElementsByTagNameNS(Element ele, String ns, String name)
    {
        // getElementsByTagNameNS searches all descendants, and item(0) on an empty list gives
        // null, so an absent child yields null here.
        return (Element)ele.getElementsByTagNameNS(ns,name).item(0);
    }
    public NodeList getNodeListByTagNameNS(Element ele, String ns, String name)
    {
        return ele.getElementsByTagNameNS(ns,name);
    }
    /**
     * S, P, O, T, Op and Timestamp must be present, or getTextContent or parseLong throws; OOld
     * and OOldT are optional.
     */
    public EnduroDelta(Element ele) {
        Element eleS = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"S");
        Element eleP = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"P");
        Element eleO = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"O");
        Element eleT = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"T");
        Element eleOp = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"Op");
        Element eleTimestamp = getElementsByTagNameNS(ele,EnduroXmlDocument.enduroNs,"Timestamp");
        NodeList nodeOOld = getNodeListByTagNameNS(ele,EnduroXmlDocument.enduroNs,"OOld");
        Element eleOOld=null;
        if (nodeOOld!=null && nodeOOld.getLength()>0)
            eleOOld = (Element) nodeOOld.item(0);
        Element eleOOldT=null;
        NodeList nodeOOldT = getNodeListByTagNameNS(ele,EnduroXmlDocument.enduroNs,"OOldT");
        if (nodeOOldT!=null && nodeOOldT.getLength()>0)
            eleOOldT = (Element) nodeOOldT.item(0);


        EnduroUri uriS = new EnduroUri(eleS.getTextContent());
        EnduroUri uriP = new EnduroUri(eleP.getTextContent());
        // The property is rebuilt from its URI alone.
        EnduroProperty property = new EnduroProperty(uriP);
        String strO = eleO.getTextContent();

        // T holds a LiteralTypes name; Literal gives a plain literal, and any other name, Uri or
        // Blank, gives a URI literal; an unknown name makes valueOf throw
        // IllegalArgumentException.
        EnduroLiteral.LiteralTypes type = EnduroLiteral.LiteralTypes.valueOf(eleT.getTextContent());
        EnduroLiteral litO = null;
        if (type == EnduroLiteral.LiteralTypes.Literal) {
            litO = new EnduroLiteral(strO);
        } else {
            litO = new EnduroLiteral(new EnduroUri(strO));

        }
        // The previous value is restored only when both OOld and OOldT are present; if either is
        // absent, oold stays null.
        if (eleOOld !=null && eleOOldT!=null) {
            String strOOld = eleOOld.getTextContent();
            EnduroLiteral.LiteralTypes otype = EnduroLiteral.LiteralTypes.valueOf(eleOOldT.getTextContent());
            if (otype == EnduroLiteral.LiteralTypes.Literal) {
                oold = new EnduroLiteral(strOOld);
            } else {
                oold = new EnduroLiteral(new EnduroUri(strOOld));

            }

        }
        // Timestamp holds milliseconds since the epoch, for example "1000" becomes new Date(1000).
        long dt = Long.parseLong(eleTimestamp.getTextContent());
        timeStamp = new Date(dt);

        triple = new EnduroTriple(uriS,property,litO);


        op = Operation.valueOf(eleOp.getTextContent());
    }

    /**
     * Separator placed between the parts of a merge key.
     */
    static String kKeySep = "^^^^";

    /**
     * With subject text A, predicate URI B and object text C, an AddObject delta yields
     * "A^^^^B^^^^C" and an UpdatePropertyValue delta yields "A^^^^B", so two updates of one
     * property collide whatever their values.
     */
    public String mergeKey() {
        String key=null;
        switch (op) {
            case AddObject:
            case AddPropertyValueToList:
            case AddPropertyObjectToList:
            case DeleteObject:
            case DeletePropertyObjectFromList:
            case DeletePropertyValueFromList:
                key=String.format("%s%s%s%s%s",triple.s.toString(),kKeySep,triple.p.uri.toString(),kKeySep,triple.o.toString());
                break;

            case DeletePropertyValue:
            case DeletePropertyObject:
            case UpdatePropertyValue:
            case UpdatePropertyObject:
                key=String.format("%s%s%s",triple.s.toString(),kKeySep,triple.p.uri.toString());
                break;
        }
        return key;
    }

    public Element toXml(Document doc) {

        // All child elements are created up front, but OOld and OOldT are appended only when oold
        // is set; the reader looks children up by name, not by position.
        Element eleDelta =  doc.createElementNS(EnduroXmlDocument.enduroNs,"Delta");

        Element eleS = doc.createElementNS(EnduroXmlDocument.enduroNs,"S");
        Element eleP = doc.createElementNS(EnduroXmlDocument.enduroNs,"P");
        Element eleO = doc.createElementNS(EnduroXmlDocument.enduroNs,"O");
        Element eleT = doc.createElementNS(EnduroXmlDocument.enduroNs,"T");
        Element eleOp = doc.createElementNS(EnduroXmlDocument.enduroNs,"Op");
        Element eleOOld = doc.createElementNS(EnduroXmlDocument.enduroNs,"OOld");
        Element eleOOldT = doc.createElementNS(EnduroXmlDocument.enduroNs,"OOldT");

        Element eleTimestamp = doc.createElementNS(EnduroXmlDocument.enduroNs,"Timestamp");

        eleOp.setTextContent(op.toString());
        eleS.setTextContent(triple.s.uri);
        eleP.setTextContent(triple.p.uri.uri);
        // O carries the object's value and T its type name; the object's language and datatype are
        // not written.
        eleO.setTextContent(triple.o.toString());
        eleT.setTextContent(triple.o.type.toString());

        eleDelta.appendChild(eleOp);
        eleDelta.appendChild(eleS);
        eleDelta.appendChild(eleP);
        eleDelta.appendChild(eleO);
        eleDelta.appendChild(eleT);

        if (oold!=null) {
            eleOOld.setTextContent(oold.toString());
            eleOOldT.setTextContent(oold.type.toString());
            eleDelta.appendChild(eleOOld);
            eleDelta.appendChild(eleOOldT);
        }


        // The time is written as decimal milliseconds so that Long.parseLong in the Element
        // constructor can read it back.
        eleTimestamp.setTextContent("" + timeStamp.getTime());
        eleDelta.appendChild(eleTimestamp);
        return eleDelta;
    }
}
