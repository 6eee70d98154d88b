/*
 * Holds the registry of classes and properties for one namespace, along with a prefix-to-namespace
 * map. declareObject reads a Java class's EnduroClassAnnotation, registers an EnduroClass under
 * the URI built from the model namespace, and adds each public field's EnduroPropertyAnnotation as
 * a property to both the model and that class. findClass and findProperty build the same URIs, so
 * they find entries only after declareObject or addProperty has registered them. The constructor
 * rejects namespaces containing the reserved base text.
 */
package com.welvomex.endurosync;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

public class EnduroModel {
    public static String BaseUri = "http://samplelabs.example/enduro/";
    public static String RdfNamespace = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static String RdfsNamespace = "http://www.w3.org/2000/01/rdf-schema#";
    public static EnduroUri UriRdfsClass = new EnduroUri(RdfsNamespace, "Class");
    /**
     * Shared constants for rdfs:Class as an object and rdf:type as a property.
     */
    public static EnduroLiteral LiteralRdfsClass = new EnduroLiteral(UriRdfsClass);
    public static EnduroUri UriRdfType = new EnduroUri(RdfNamespace, "type");
    public static EnduroProperty PropertyRdfType = new EnduroProperty(UriRdfType);

    /**
     * Maps prefix to namespace URI; rdf, rdfs and my are registered by the constructor, and adding
     * an existing prefix replaces it.
     */
    ConcurrentHashMap<String,String> namespaces;
    public ConcurrentHashMap<String, EnduroClass> classes;
    public ConcurrentHashMap<String, EnduroProperty> properties;
    public String ns;
    private final Object lock = new Object();


    public EnduroModel(String ns) throws EnduroException {
        this.namespaces = new ConcurrentHashMap<String, String>();
        this.classes = new ConcurrentHashMap<String, EnduroClass>();
        this.properties = new ConcurrentHashMap<String, EnduroProperty>();

        // This is a substring test, so any namespace that contains the text anywhere is rejected.
        if (ns.contains("samplelabs"))
        {
            throw  new EnduroException("You cannot use samplelabs in your namespace");
        }
        this.ns = ns;
        addNamespace("rdf", RdfNamespace);
        addNamespace("rdfs", RdfsNamespace);
        addNamespace("my", ns);


    }
    public void addNamespace(String prefix, String ns) {
        this.namespaces.put(prefix,ns);
    }

    /**
     * Returns null when the class lacks the annotation or has not been declared yet; only the
     * first matching annotation is used.
     */
    public <T extends EnduroObject> EnduroClass<T> findClass(Class<T> cls)
    {
        // get the className of the class to declare.
        for (Annotation ann:
                cls.getAnnotations()) {
            if (ann instanceof EnduroClassAnnotation) {
                String className = ((EnduroClassAnnotation) ann).className();

                EnduroUri uri = newUri(className);
                return classes.get(uri.uri);

            }
        }
        return null;
    }
    /**
     * Redeclaring a class replaces its EnduroClass entry and rebuilds its properties.
     */
    public <T extends EnduroObject> void declareObject(Class<T> theClass) throws EnduroException {
        // get the className of the class to declare.
        EnduroClass eClass = null;
        for (Annotation ann:
                theClass.getAnnotations()) {
            if (ann instanceof EnduroClassAnnotation) {
                String className = ((EnduroClassAnnotation) ann).className();

                EnduroUri uri = newUri(className);

                // create the class
                eClass = new EnduroClass(uri, theClass);
                classes.put(uri.uri, eClass);
                break;
            }
        }
        // Without the annotation nothing is registered, and the exception is thrown before any
        // fields are read.
        if (eClass == null) {
            throw new EnduroException("No EnduroClassAnnotation found");
        }
        else
        {
            // process the fields of the class and add each property
            for (Field f:
                    theClass.getFields())
            {
                // getFields returns public fields, inherited ones included, so non-public fields
                // are never registered.
                Annotation[] anns = f.getDeclaredAnnotations();
                for (Annotation ann:
                        anns) {
                    if (ann instanceof EnduroPropertyAnnotation) {
                        String propertyName = ((EnduroPropertyAnnotation) ann).propertyName();
                        // The same instance goes into the model map and the class map; when a
                        // later class declares the same property name, the model entry is replaced
                        // while the earlier class keeps its own instance.
                        EnduroProperty p = addProperty(propertyName);
                        eClass.addProperty(p);

                        // match the first property annotation to the field.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns null when no property with this local name has been registered.
     */
    public EnduroProperty findProperty(String p) {
        EnduroUri uri = newUri(p);
        return properties.get(uri.uri);
    }

    public EnduroProperty addProperty(String local)
    {
        EnduroUri uri = newUri(local);
        EnduroProperty p = new EnduroProperty(uri);
        addProperty(p);
        return p;
    }
    public void addProperty(EnduroProperty p) {
        properties.put(p.uri.uri, p);
    }

    /**
     * Every URI is built from the model's own namespace, so local names resolve only within it.
     */
    public EnduroUri newUri(String local) {
        return new EnduroUri(ns, local);
    }
}
