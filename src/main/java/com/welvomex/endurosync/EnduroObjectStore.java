/*
 * Keeps a two-level cache of typed objects for one store: an in-memory map backed by a SQLite
 * helper. It synchronizes that cache with a server through XML pull and push documents. Edits
 * become queued deltas, which saveLocalChanges merges, writes as an XML commit file under the
 * locals directory and applies to the database. sync runs a state machine whose state number is
 * stored in preferences, so an interrupted sync can resume. That machine moves commit files
 * between the locals, staged, push and pull directories and merges or diffs them by merge key and
 * timestamp. Reads check the in-memory map first and otherwise query the database on the client
 * executor, with callbacks delivered from AsyncTask.onPostExecute.
 */
package com.welvomex.endurosync;

import android.content.Context;
import android.os.AsyncTask;

import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The client, resource, token, connect and clearToken members used below are not declared here, so
 * they come from IdentioResource.
 */
public class EnduroObjectStore extends IdentioResource {
    /**
     * Subdirectory names under baseDir. The four commit directories hold XML files named by a
     * random UUID, so their order comes from modification time, not from the name.
     */
    public static String kDbDir = "db";
    public static String kPullDir = "pull";
    public static String kPushDir = "push";
    public static String kLocalDir = "locals";
    public static String kStagedDir = "staged";
    public static String kDbName = "enduro.sqlite";

    /**
     * Maps Java classes to EnduroClass entries and class-name strings back to classes when rows
     * are hydrated from the database.
     */
    public EnduroModel model;

    File dbName;
    File baseDir;
    File pullDir;
    File pushDir;
    File localDir;
    File stagedDir;

    EnduroSQLiteHelper db;
    /**
     * When true, the first sync clears the commit files, tokens and version id and starts again
     * from state 0. It is also passed to the database helper.
     */
    boolean testing = false;

    /**
     * Additions and the drain in getAndClearDeltas both lock this instance, so a drain takes each
     * queued delta exactly once.
     */
    ConcurrentLinkedQueue<EnduroDelta> deltas = new ConcurrentLinkedQueue<EnduroDelta>();

    /**
     * Keyed by the object's oid string. Each object built by newObject or newExistingObject is
     * stored here, so later lookups by that oid return the same instance.
     */
    ConcurrentHashMap<String, EnduroObject> objs = new ConcurrentHashMap<String, EnduroObject>();
    /**
     * Binds a name to an oid string. It is replaced wholesale from the database after
     * initializeAsync and after each successful sync.
     */
    ConcurrentHashMap<String, String> namedObjects = new ConcurrentHashMap<String, String>();

    /**
     * Directory creation uses mkdir, which just returns false for a directory that already exists,
     * so building a store again reuses its files.
     */
    public EnduroObjectStore(EnduroSyncClient client, String storeId, EnduroModel model, boolean reset) {
        super(client);

        this.model = model;
        // resource feeds storeKey and the StoreId element of the Init document, so each store
        // keeps its own preference keys.
        resource = "store/" + storeId;

        // initialize store names
        String fileStoreId = fileFromStoreId(client.parms.account, storeId);
        // getDir creates the private directory if it is missing. The name is flattened first, so
        // account "acct" and store "my:store" give "acct_my_store".
        baseDir = IdentioConstants.dataContext.getDir(fileStoreId, Context.MODE_PRIVATE);
        File dbDir = new File(baseDir, kDbDir);
        dbDir.mkdir();


        pullDir = new File(baseDir, kPullDir);
        pullDir.mkdir();

        pushDir = new File(baseDir, kPushDir);
        pushDir.mkdir();

        localDir = new File(baseDir, kLocalDir);
        localDir.mkdir();

        stagedDir = new File(baseDir, kStagedDir);
        stagedDir.mkdir();

        dbName = new File(dbDir, kDbName);

        // The reset flag forces the clean first sync even outside test mode.
        testing = IdentioConstants.isTesting() || reset;

        db = new EnduroSQLiteHelper(dbName, IdentioConstants.dataContext, testing);
    }

    public EnduroObjectStore(EnduroSyncClient client, String storeId, EnduroModel model) {
        this(client, storeId, model, false);
    }

    /**
     * Loads the name-to-oid bindings on the executor thread and then reports this store to the
     * callback on the main thread. Named lookups made before that callback see an empty map.
     */
    void initializeAsync(final IEnduroAsync<EnduroObjectStore> async) {
        AsyncTask<Object, Void, EnduroObjectStore> task = new AsyncTask<Object, Void, EnduroObjectStore>() {
            IEnduroAsync<EnduroObjectStore> async;

            @Override
            protected EnduroObjectStore doInBackground(Object... params) {
                // Parameters arrive by position as passed to executeOnExecutor below (callback
                // first, then the store), so both sides must keep the same order.
                async = (IEnduroAsync<EnduroObjectStore>)params[0];
                EnduroObjectStore store = (EnduroObjectStore)params[1];
                namedObjects = db.getNamedObjects(NamedObjectsUri.toString());
                return store;
            }

            @Override
            protected void onPostExecute(final EnduroObjectStore store) {
                async.success(store);
            }
        };

        task.executeOnExecutor(client.identio.executor, async, this);
    }

    // file path-safe work
    String fileFromStoreId(String account, String storeId) {
        // Because File.separator is replaced as well, the account and store id end up in one flat
        // directory name rather than nested directories.
        String u = account + File.separator + storeId;
        try {
            // Re-encodes through the platform default charset and decodes as UTF-8. The catch
            // leaves u unchanged.
            u = new String(u.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Each forbidden character becomes a space first, so the whitespace rule on the next line
        // then turns it into an underscore along with the real spaces.
        u = u.replaceAll("[\\?\\\\/:|<>\\*]", " "); //filter ? \ / : | < > *
        // Runs collapse, so "a  ?b" becomes "a_b".
        u = u.replaceAll("\\s+", "_"); //white space as underscores
        return u;
    }

    /**
     * Gives the new object a random UUID string as its oid.
     */
    public <T extends EnduroObject> T newObject(Class<T> cls) throws Exception {
        return newObject(UUID.randomUUID().toString(), cls);
    }

    <T extends EnduroObject> T newObject(String oid, Class<T> cls) throws Exception {
        T o = cls.getConstructor().newInstance();
        o.aClass = model.findClass(cls);
        o.oid = new EnduroUri(oid);
        o.objectStore = this;

        // save a type delta
        EnduroTriple triple = new EnduroTriple(o.oid, EnduroModel.PropertyRdfType, new EnduroLiteral(o.aClass.uri));
        queueDelta(triple, EnduroDelta.Operation.AddObject);
        addObject(o);

        return o;
    }

    <T extends EnduroObject> T newExistingObject(String oid, Class<T> cls) throws Exception {
        T o = cls.getConstructor().newInstance();
        o.aClass = model.findClass(cls);
        o.oid = new EnduroUri(oid);
        o.objectStore = this;

        addObject(o);

        return o;
    }

    /**
     * The DeleteObject delta reuses the rdf-type triple. The object leaves the cache at once, but
     * its database rows remain until the delta is applied.
     */
    public <T extends EnduroObject> void deleteObject(T o) {
        EnduroTriple triple = new EnduroTriple(o.oid, EnduroModel.PropertyRdfType, new EnduroLiteral(o.aClass.uri));
        queueDelta(triple, EnduroDelta.Operation.DeleteObject);
        removeObject(o);
    }

    /**
     * Synchronizing here pairs with getAndClearDeltas, so an add cannot land between its copy and
     * its clear.
     */
    void queueDelta(EnduroTriple triple, EnduroDelta.Operation op) {
        synchronized (this) {
            deltas.add(new EnduroDelta(op, triple));
        }
    }

    void queueDelta(EnduroTriple triple, EnduroDelta.Operation op, EnduroLiteral old) {
        synchronized (this) {
            deltas.add(new EnduroDelta(op, triple, old));
        }
    }

    /**
     * Returns null rather than an empty array when nothing is queued, so callers must check for
     * null before using the result.
     */
    EnduroDelta[] getAndClearDeltas() {
        EnduroDelta[] deltas = null;
        synchronized (this) {
            if (this.deltas.size() > 0) {
                deltas = this.deltas.toArray(new EnduroDelta[this.deltas.size()]);
                this.deltas.clear();
            }
        }
        return deltas;
    }

    /**
     * Drains the queue and hands the result to the asynchronous writer. Nothing is written to the
     * locals directory on this path.
     */
    void flushDeltas(final IEnduroAsync<EnduroObjectStore> async) {
        EnduroDelta[] deltas = getAndClearDeltas();
        flushDeltas(deltas, async);
    }

    /**
     * Writes the given deltas to the database on the executor, then reports success on the main
     * thread. There is no failure callback here.
     */
    void flushDeltas(final EnduroDelta[] deltas, final IEnduroAsync<EnduroObjectStore> async) {
        AsyncTask<Object, Void, EnduroObjectStore> task = new AsyncTask<Object, Void, EnduroObjectStore>() {
            IEnduroAsync<EnduroObjectStore> async;

            @Override
            protected EnduroObjectStore doInBackground(Object... params) {
                EnduroDelta[] deltas = (EnduroDelta[])params[0];
                async = (IEnduroAsync<EnduroObjectStore>)params[1];
                EnduroObjectStore store = (EnduroObjectStore)params[2];
                db.saveDeltas(deltas);
                return store;
            }

            @Override
            protected void onPostExecute(final EnduroObjectStore store) {
                async.success(store);
            }
        };

        task.executeOnExecutor(client.identio.executor, deltas, async, this);
    }

    // local object cache
    void addObject(EnduroObject o) {
        // A later put with the same oid overwrites the earlier instance.
        objs.put(o.oid.uri, o);
    }

    public <T extends EnduroObject> void removeObject(T o) {
        objs.remove(o.oid.uri);
    }

    <T extends EnduroObject> void getOrCreateObjectAsync(String oid, final Class<T> cls, final IEnduroAsync<T> async) {
        getObjectAsync(new EnduroUri(oid), cls, new IEnduroAsync<T>() {
            @Override
            public void success(T obj) {
                try {
                    if (obj == null) {
                        obj = newObject(cls);
                    }
                    async.success(obj);
                } catch(Exception e) {
                    async.failed(new EnduroException(e));
                }
            }

            @Override
            public void failed(EnduroException e) {
                async.failed(new EnduroException(e));
            }
        });
    }

    /**
     * Delegates to deleteNamedObject and removes only the name binding, not the object it pointed
     * at.
     */
    public void deleteObjectName(String name) {
        deleteNamedObject(name);
    }

    /**
     * Delegates unchanged to getOrCreateNamedObjectRecursiveAsync.
     */
    public <T extends EnduroObject> void getOrCreateNamedObject(String name, Class<T> cls, final IEnduroAsync<T> async) {
        getOrCreateNamedObjectRecursiveAsync(name, cls, async);
    }

    /**
     * Same delegation as getOrCreateNamedObject.
     */
    public <T extends EnduroObject> void getOrCreateNamedObjectAsync(String name, Class<T> cls, final IEnduroAsync<T> async) {
        getOrCreateNamedObjectRecursiveAsync(name, cls, async);
    }

    /**
     * Has three outcomes. A known name whose object is cached answers synchronously on the
     * caller's thread. A known name not in the cache loads the object and its referenced graph
     * from the database. An unknown name creates a new object and binds the name to it.
     */
    public <T extends EnduroObject> void getOrCreateNamedObjectRecursiveAsync(final String name, final Class<T> cls, final IEnduroAsync<T> async) {
        // An empty oid string counts the same as an absent binding.
        final String oid = namedObjects.get(name);
        if (oid != null && oid.length() > 0) {
            final T obj = (T)objs.get(oid);
            if (obj != null) {
                async.success(obj);
            } else {
                // not in memory
                getObjectRecursiveAsync(oid, cls, new IEnduroAsync<T>() {
                    @Override
                    public void success(T obj) {
                        try {
                            // The bound oid had no row in the database, so a fresh object is
                            // created and the name is rebound to it.
                            if (obj == null) {
                                obj = newObject(cls);
                                saveNamedObject(name, obj);
                            }
                            async.success(obj);
                        } catch(Exception e) {
                            async.failed(new EnduroException(e));
                        }
                    }

                    @Override
                    public void failed(EnduroException e) {
                        async.failed(e);
                    }
                });
            }
        } else {
            // Creation and binding happen on the calling thread, and the callback runs before this
            // method returns.
            try {
                T obj = newObject(cls);
                saveNamedObject(name, obj);
                async.success(obj);
            } catch (Exception e) {
                async.failed(new EnduroException(e));
            }
        }
    }

    static String orandoNs = "http://welvomex.com/ns/";

    /**
     * Single subject under which every name binding is stored. The name becomes the property and
     * the object's oid becomes the value.
     */
    static public EnduroUri NamedObjectsUri = new EnduroUri(orandoNs, "namedObjects");

    /**
     * Updates the in-memory map at once and queues an UpdatePropertyValue delta, so the binding
     * reaches the database on the next flush or saveLocalChanges.
     */
    void saveNamedObject(String name, EnduroObject obj) {
        namedObjects.put(name, obj.oid.toString());
        EnduroTriple triple = new EnduroTriple(NamedObjectsUri, new EnduroProperty(new EnduroUri(name)), new EnduroLiteral(obj.oid));
        queueDelta(triple, EnduroDelta.Operation.UpdatePropertyValue);
    }

    public <T extends EnduroObject> void setNamedObject(String name, T obj) {
        saveNamedObject(name, obj);
    }

    /**
     * Removes the binding from memory and queues a DeletePropertyValue delta for the same subject
     * and name property. A fixed placeholder literal fills the value position of the triple.
     */
    public void deleteNamedObject(String name) {
        namedObjects.remove(name);

        EnduroTriple triple = new EnduroTriple(NamedObjectsUri, new EnduroProperty(new EnduroUri(name)), new EnduroLiteral("dummy"));
        queueDelta(triple, EnduroDelta.Operation.DeletePropertyValue);
    }

    <T extends EnduroObject> void getObject(String oid, Class<T> cls, final IEnduroAsync<T> async) {
        getOrCreateObjectRecursiveAsync(oid, cls, false, async);
    }

    <T extends EnduroObject> void getObjectRecursiveAsync(String oid, Class<T> cls, final IEnduroAsync<T> async) {
        getOrCreateObjectRecursiveAsync(oid, cls, false, async);
    }

    <T extends EnduroObject> void getOrCreateObject(String oid, Class<T> cls, boolean create, final IEnduroAsync<T> async) {
        getOrCreateObjectRecursiveAsync(oid, cls, create, async);
    }

    <T extends EnduroObject> void getOrCreateObjectRecursiveAsync(String oid, final Class<T> cls, final boolean create, final IEnduroAsync<T> async) {
        // The store is handed to fetchProperties, because this inside the anonymous callback
        // refers to the callback.
        final EnduroObjectStore self = this;
        getObjectAsync(new EnduroUri(oid), cls, new IEnduroAsync<T>() {
            @Override
            public void success(T eobj) {
                try {
                    if (eobj == null) {
                        // With create false, a missing root is reported as a successful null.
                        if (create) {
                            eobj = newObject(cls);
                        }
                        async.success(eobj);
                    }
                    else {
                        //TODO: process a batch of 100 sids to optimize db calls/pull
                        Stack<EnduroObject> fetches = new Stack<EnduroObject>();
                        fetches.push(eobj);
                        do {
                            EnduroObject fetch = fetches.pop();
                            // The literals are the oids this object refers to. Each is resolved
                            // from the cache or the database.
                            List<EnduroLiteral> olits = fetch.getObjectLiterals();
                            for (EnduroLiteral olit : olits) {
                                String oid = olit.toString();
                                EnduroObject o = objs.get(oid);
                                if (o == null) {
                                    Object[] ret = db.fetchProperties(oid, self);
                                    String className = (String) ret[0];
                                    // A referenced oid with no class row, an unknown class name or
                                    // a failed build is skipped, and that reference stays
                                    // unresolved.
                                    if (className == null || className.length() == 0) {
                                        continue;
                                    }
                                    HashMap<String, List<EnduroTriple>> properties = (HashMap<String, List<EnduroTriple>>) ret[1];
                                    EnduroClass eClass = model.classes.get(className);
                                    if (eClass == null) {
                                        continue;
                                    }
                                    EnduroObject o1 = fetchObject(oid, properties, eClass.cls);
                                    if (o1 == null) {
                                        continue;
                                    }
                                    fetches.push(o1);
                                }
                            }
                        } while (!fetches.empty());
                        // The whole walk runs on whichever thread delivered the root: the caller's
                        // thread on a cache hit, otherwise the thread that ran onPostExecute.
                        async.success(eobj);
                    }
                } catch(Exception e) {
                    async.failed(new EnduroException(e));
                }
            }

            @Override
            public void failed(EnduroException e) {
                async.failed(new EnduroException(e));
            }
        });
    }

    /**
     * Returns null when the database has no class for the object or the class name is not in the
     * model.
     */
    EnduroClass findClass(EnduroLiteral lit) {
        String className = db.findClassForObject(lit.toString());
        if (className == null) {
            return null;
        }
        return model.classes.get(className);
    }

    // local object hydration
    <T extends EnduroObject> void getObjectAsync(EnduroUri uri, Class<T> cls, IEnduroAsync<T> async) {
        // A cache hit answers synchronously. A miss defers to a background database fetch.
        EnduroObject obj = objs.get(uri.uri);
        if (obj != null) {
            async.success((T)obj);
        } else {
            fetchObjectAsync(uri, cls, async);
        }
    }

    <T extends EnduroObject> T findObject(EnduroUri uri, Class<T> cls) {
        EnduroObject obj = objs.get(uri.uri);
        if (obj != null) {
            return (T)obj;
        } else {
            return fetchObject(uri, cls);
        }
    }

    <T extends EnduroObject> T fetchObject(String oid, HashMap<String, List<EnduroTriple>> properties, Class<T> cls) {
        try {
            T obj = newExistingObject(oid, cls);
            for (List<EnduroTriple> triples : properties.values()) {
                for (EnduroTriple triple : triples) {
                    obj.addValue(triple.p, triple.o, false);
                }
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    <T extends EnduroObject> T fetchObject(EnduroUri uri, Class<T> cls) {
        try {
            T obj = newExistingObject(uri.uri, cls);
            fetchObjectFromDb(obj);
            return obj;
        } catch (Exception e) {
            return null;
        }
    }

    <T extends EnduroObject> void findObjectRecursiveAsync(final EnduroClass cls, String property, String op, String str, final IEnduroAsync<T> async) {
        IEnduroAsync<List<String>> innerAsync = new IEnduroAsync<List<String>>() {
            @Override
            public void success(List<String> oids) {
                if (oids.size() > 0) {
                    getObjectRecursiveAsync(oids.get(0), (Class<T>) cls.cls, async);
                } else {
                    async.success(null);
                }
            }

            @Override
            public void failed(EnduroException e) {
                async.failed(e);
            }
        };

        findOidsAsync(cls, property, op, str, innerAsync);
    }

    <T extends EnduroObject> void getObjectsRecursiveAsync(final List<String> oids, EnduroClass cls, final IEnduroAsync<List<T>> async) {
        final List<T> objs = new ArrayList<T>();
        final AtomicInteger counter = new AtomicInteger(oids.size());
        for (String oid : oids) {
            getObjectRecursiveAsync(oid, cls.cls, new IEnduroAsync<T>() {
                @Override
                public void success(T obj) {
                    if (obj != null) {
                        objs.add(obj);
                    }
                    int val = counter.decrementAndGet();

                    if (val == 0) {
                        async.success(objs);
                    }
                }

                @Override
                public void failed(EnduroException e) {
                    int val = counter.decrementAndGet();
                    if (val == 0) {
                        // at least return objects hydrated
                        async.success(objs);
                    }
                }
            });
        }
    }

    /**
     * Throws synchronously, before anything runs in the background, when cls is not part of the
     * model.
     */
    public <T extends EnduroObject> void queryObjectsAsync(Class<T> cls, String property, String op, String str, final IEnduroAsync<List<T>> async) throws Exception {
        EnduroClass eclass = model.findClass(cls);
        if (eclass == null) {
            throw new EnduroException("Class not found in model");
        }
        queryObjectsRecursiveAsync(eclass, property, op, str, async);
    }

    /**
     * Resolves matching oids in the background, then hydrates each with its referenced graph. No
     * match is reported as an empty list, not as null.
     */
    public <T extends EnduroObject> void queryObjectsRecursiveAsync(final EnduroClass cls, String property, String op, String str, final IEnduroAsync<List<T>> async) {
        IEnduroAsync<List<String>> innerAsync = new IEnduroAsync<List<String>>() {
            @Override
            public void success(List<String> oids) {
                if (oids.size() > 0) {
                    getObjectsRecursiveAsync(oids, cls, async);
                } else {
                    async.success(new ArrayList<T>());
                }
            }

            @Override
            public void failed(EnduroException e) {
                async.failed(e);
            }
        };

        findOidsAsync(cls, property, op, str, innerAsync);
    }

    /**
     * Builds the property as a URI in the model namespace and queries the database on the
     * executor. An exception is stored in ex and reported as a failure from onPostExecute on the
     * main thread.
     */
    void findOidsAsync(final EnduroClass cls, final String property, final String op, final String str, final IEnduroAsync<List<String>> async) {
        AsyncTask<Object, Void, List<String>> task = new AsyncTask<Object, Void, List<String>>() {
            IEnduroAsync<List<String>> async;
            EnduroException ex;
            List<String> oids = null;

            @Override
            protected List<String> doInBackground(Object... params) {
                // Only the callback is passed as a parameter. The query arguments come from the
                // enclosing final variables.
                async = (IEnduroAsync<List<String>>)params[0];
                try {
                    oids = db.findObjects(cls, new EnduroUri(model.ns, property), op, str);
                } catch (Exception e) {
                    ex = new EnduroException(e);
                }
                return oids;
            }

            @Override
            protected void onPostExecute(final List<String> oids) {
                if (ex != null) {
                    async.failed(ex);
                } else {
                    async.success(oids);
                }
            }
        };

        task.executeOnExecutor(client.identio.executor, async);
    }

    //TODO: timeout handling
    <T extends EnduroObject> void fetchObjectAsync(EnduroUri uri, final Class<T> cls, final IEnduroAsync<T> async) {
        AsyncTask<Object, Void, T> task = new AsyncTask<Object, Void, T>() {
            IEnduroAsync<T> async;
            EnduroException ex;

            @Override
            protected T doInBackground(Object... params) {
                EnduroUri uri = (EnduroUri)params[0];
                async = (IEnduroAsync<T>)params[1];
                try {
                    // The object is cached before it is loaded. One not found in the db is dropped
                    // from the cache again, and null is returned.
                    T obj = newExistingObject(uri.uri, cls);
                    if (fetchObjectFromDb(obj)) return obj;
                    removeObject(obj);
                } catch (Exception e) {
                    ex = new EnduroException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(T obj) {
                if (ex != null) {
                    async.failed(ex);
                } else {
                    async.success(obj);
                }
            }
        };
        task.executeOnExecutor(client.identio.executor, uri, async);
    }

    /**
     * True when the database held the object and filled it in.
     */
    boolean fetchObjectFromDb(EnduroObject obj) {
       return db.fetchObject(obj);
    }

    <T extends EnduroObject> void fetchObjectsAsync(List<EnduroLiteral> lits, final Class<T> cls, final IEnduroAsync<List<T>> async) {
        AsyncTask<Object, Void, List<T>> task = new AsyncTask<Object, Void, List<T>>() {
            IEnduroAsync<List<T>> async;
            EnduroException ex;

            @Override
            protected List<T> doInBackground(Object... params) {
                List<EnduroLiteral> lits = (List<EnduroLiteral>)params[0];
                async = (IEnduroAsync<List<T>>)params[1];
                try {
                    List<T> objects = new ArrayList<T>();
                    for(EnduroLiteral lit : lits) {
                        T obj = newExistingObject(lit.uri.uri, cls);
                        if (fetchObjectFromDb(obj)) {
                            objects.add(obj);
                        }
                    }
                    return objects;
                } catch (Exception e) {
                    ex = new EnduroException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<T> objects) {
                if (objects == null) {
                    async.failed(ex);
                } else {
                    async.success(objects);
                }
            }
        };
        task.executeOnExecutor(client.identio.executor, lits, async);
    }

    /**
     * Clears all four commit directories, the tokens and the stored version id. The saved sync
     * state is left alone, which is why the testing path in sync calls sync(0) afterwards.
     */
    void clearAll() {
        clearTesting();
        clearTokens();
        clearVersionId();
    }

    void clearTesting() {
        clearDir(kLocalDir);
        clearDir(kPushDir);
        clearDir(kPullDir);
        clearDir(kStagedDir);
    }

    /**
     * Clears this store's token and both client tokens, so the next connect starts without them.
     */
    public void clearTokens() {
        clearToken();
        client.clearClientToken();
        client.clearLoginToken();
    }

    // sync call and object refresh
    List<EnduroObject> deletedObjects = null;
    List<EnduroObject> modifiedObjects = null;

    //TODO: consider locking during syncs
    public void sync(final IEnduroAsync<EnduroObjectStore> async) {

        AsyncTask<Object, Void, EnduroObjectStore> task = new AsyncTask<Object, Void, EnduroObjectStore>() {
            IEnduroAsync<EnduroObjectStore> async;
            EnduroException ex;

            @Override
            protected EnduroObjectStore doInBackground(Object... params) {
                EnduroObjectStore os = (EnduroObjectStore)params[0];
                async = (IEnduroAsync<EnduroObjectStore>)params[1];
                try {
                    deletedObjects = new ArrayList<EnduroObject>();
                    modifiedObjects = new ArrayList<EnduroObject>();
                    // Set to false first, so only the first sync after construction starts clean.
                    if (testing) {
                        // clear local state, tokens and version before a fresh sync
                        testing = false;
                        clearAll();
                        sync(0);
                    } else {
                        sync(getSyncState());
                    }
                    // Pulled deltas may have changed name bindings, so the map is reread from the
                    // database.
                    namedObjects = db.getNamedObjects(NamedObjectsUri.toString());
                    // Cached objects are refreshed and notified before the success callback runs.
                    reloadModifiedObjects();
                    return os;
                } catch (EnduroExpiredException e) {
                    try {
                        // clear tokens and try again
                        clearToken();
                        sync(getSyncState());
                        return os;
                    } catch (Exception ei) {
                        ex = new EnduroException(e);
                    }
                } catch (Exception e) {
                    ex = new EnduroException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(final EnduroObjectStore os) {
                if (ex != null) {
                    async.failed(ex);
                } else {
                    async.success(os);
                }
            }
        };

        task.executeOnExecutor(client.identio.executor, this, async);
    }

    /**
     * Reloads every modified object before notifying any of them, so each listener sees the fully
     * updated state of its peers. Deletions are notified last.
     */
    void reloadModifiedObjects() throws Exception {
        for(EnduroObject obj : modifiedObjects) {
            reloadModifiedObject(obj);
        }

        //TODO: optimize notiifcations for 'n' level objects updating 'there-fore n+1' levels

        for(EnduroObject obj : modifiedObjects) {
            obj.syncModified();
        }

        for(EnduroObject obj : deletedObjects) {
            obj.syncDeleted();
        }
    }

    /**
     * Returns {EnduroClass, property map}, or null when the oid has no class row or its class name
     * is not in the model.
     */
    Object[] fetchObject(String oid) {
        Object[] ret = db.fetchProperties(oid, this);
        String className = (String)ret[0];
        if (className == null || className.length() == 0) {
            return null;
        }
        EnduroClass eClass = model.classes.get(className);
        if (eClass == null) {
            return null;
        }
        HashMap<String, List<EnduroTriple>> properties = (HashMap<String, List<EnduroTriple>>)ret[1];
        return new Object[]{eClass, properties};
    }

    /**
     * Refreshes a cached object from the database, then walks its references depth-first and loads
     * any referenced object not yet in the cache. The two stacks are pushed and popped together,
     * so each object stays paired with its own property map. An oid with no database class row
     * returns at once.
     */
    void reloadModifiedObject(EnduroObject o) throws Exception {
        Stack<EnduroObject> objects = new Stack<EnduroObject>();
        Stack<HashMap<String, List<EnduroTriple>>> properties = new Stack<HashMap<String, List<EnduroTriple>>>();
        Object[] ret = fetchObject(o.oid.toString());
        if (ret == null) {
            return;
        }
        objects.push(o);
        properties.push((HashMap<String, List<EnduroTriple>>) ret[1]);
        do {
            EnduroObject fetch = objects.pop();
            HashMap<String, List<EnduroTriple>> props = properties.pop();
            fetch.updateObjectProperties(props);

            List<EnduroLiteral> olits = fetch.getObjectLiterals();
            for (EnduroLiteral olit : olits) {
                String oid = olit.toString();
                // Referenced objects that are already cached are not refreshed here. They are
                // refreshed only if they are in modifiedObjects themselves.
                EnduroObject o1 = objs.get(oid);
                if (o1 == null) {
                    ret = fetchObject(oid);
                    if (ret == null) {
                        continue;
                    }
                    EnduroClass eClass = (EnduroClass)ret[0];
                    EnduroObject ob = newExistingObject(oid, eClass.cls);
                    if (ob == null) {
                        continue;
                    }
                    objects.push(ob);
                    properties.push((HashMap<String, List<EnduroTriple>>) ret[1]);
                }
            }
        } while(!objects.empty());
    }

    /**
     * True when at least one commit file is waiting in the locals directory.
     */
    boolean hasLocalCommits() {
        File[] files = sortedFiles(kLocalDir);
        return files != null && files.length > 0;
    }

    /**
     * A null active network counts as offline, as does a network that is not connected.
     */
    boolean isOffline() {
        // no active network is reported as null
        return client.identio.connManager.getActiveNetworkInfo() == null
                || !client.identio.connManager.getActiveNetworkInfo().isConnected();
    }

    //TODO: provide callbacks for pull and push (status)

    EnduroXmlDocument pull() throws Exception {
        connect();
        EnduroXmlDocument doc = pullXmlDoc();
        return client.identio.http.doPost(token, "endurosync/pull", doc);
    }

    /**
     * Connects first, then posts the commit document and returns the server's status document.
     */
    EnduroXmlDocument push(EnduroXmlDocument doc) throws Exception {
        connect();
        return client.identio.http.doPost(token, "endurosync/push", doc);
    }

    //TODO: update documents to proxy model classes
    // create or reuse endurosync api wrapper

    // serialize xml docs to disk at client for pull and push

    void saveXmlDocument(EnduroXmlDocument doc, String dir) throws Exception {
        String uuid = UUID.randomUUID().toString();
        //TODO: drop CommitId from XML
        doc.addCommitId(uuid);
        String fileName = String.format("%s.xml", uuid);
        File saveDir = new File(baseDir, dir);
        File file = new File(saveDir, fileName);
        PrintWriter writer = new PrintWriter(file.getAbsoluteFile(), "UTF-8");

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc.doc);
        transformer.transform(source, result);
        String xml = result.getWriter().toString();
        writer.print(xml);
        writer.close();
    }

    /**
     * Has three states, each saved before it runs, so a restart re-enters where it stopped. State
     * 0 flushes local edits and pulls. State 1 stages local commits for pushing. State 5 pushes
     * the oldest push file and handles the server status. The method returns only when offline or
     * up to date, and throws on server errors.
     */
    void sync(int state) throws Exception {
        // state pull or push (state flag to save for resume)
        // on reconnection - jump into state machine

        state = saveSyncState(state);

        // ex is always set just before it is thrown, so the thrown exception carries the server
        // message or the wrapped cause.
        EnduroException ex = null;

        while (true) {
            switch (state) {
                case 0: // automatic merge or start of push/pull process (synched)
                    // Edits queued since the last call become a locals commit first, so the check
                    // below sees them.
                    saveLocalChanges();

                    // Pending local commits are pushed before any pull.
                    if (hasLocalCommits()) {
                        state = saveSyncState(1);
                        break;
                    }

                    // Going offline leaves state 0 saved, so the next sync starts the same way.
                    if (isOffline()) {
                        return;
                    }
                    EnduroXmlDocument doc = pull();

                    // A successful reply without deltas means the client is current. This is the
                    // normal way out of state 0.
                    if (doc.statusSuccessful(EnduroXmlDocument.enduroNs) && !doc.hasDeltas()) {
                        return;
                    }

                    if (doc.statusError(EnduroXmlDocument.enduroNs)) {
                        String msg = doc.statusMsg(EnduroXmlDocument.enduroNs);
                        ex = new EnduroException(msg);
                        throw ex;
                    }

                    // The server's version id is stored before the pulled deltas are applied.
                    saveVersionId(doc.versionId());

                    // Pulled deltas are merged, written to the database and recorded as changes.
                    // State stays 0, so the loop pulls again until no deltas remain or local
                    // commits appear.
                    commitLocal(doc); // save merged deltas
                    trackChanges(doc);
                    break;
                // Goes to state 5 with a staged push file when local commits exist, and back to 0
                // when none remain.
                case 1: // has local commits (check online + staged dir)
                    if (isOffline()) {
                        return;
                    }

                    if (hasLocalCommits()) {
                        stageLocalCommits();
                        state = saveSyncState(5);
                    } else {
                        state = saveSyncState(0);
                    }
                    break;
                // The push file pushed here is the one stageLocalCommits or the Behind branch
                // wrote.
                case 5: // push
                    saveLocalChanges(); // flush local deltas - any new local commits after staged set will merge with those

                    if (isOffline()) {
                        return;
                    }
                    // Reads the oldest file in the push directory. An empty directory makes topDoc
                    // throw, ending the sync with a failure.
                    EnduroXmlDocument commit = pushCommit(); // local merged commit towards server
                    EnduroXmlDocument.StatusCodes result = EnduroXmlDocument.StatusCodes.Unknown;
                    try {
                        // A transport failure is rethrown with state 5 still saved, so the next
                        // sync retries the same push.
                        doc = push(commit);
                        result = doc.statusCode(EnduroXmlDocument.enduroNs);
                    } catch (Exception e) {
                        ex = new EnduroException(e);
                        throw ex;
                    }
                    switch (result) {
                        // The state stays 5, so the same commit is pushed again after a two-second
                        // pause.
                        case Updating:
                            //throttle looping
                            Thread.sleep(2000);
                            break;
                        // Discards the push and staged files and returns to state 1, which stages
                        // whatever is still in locals.
                        case Duplicate:
                            clearDir(kPushDir);
                            clearDir(kStagedDir);

                            // stage local commits (0, 1);
                            state = saveSyncState(1);
                            break;
                        // All pushed work is settled, so the push, pull and staged files are
                        // dropped and the new version adopted. State 1 then either stages newer
                        // local commits or falls to state 0 to pull.
                        case Success:
                            clearDir(kPushDir);
                            clearDir(kPullDir);
                            clearDir(kStagedDir);
                            saveVersionId(doc.versionId());
                            state = saveSyncState(1);
                            break;
                        // ignoreError returns false, so these statuses throw with the server's
                        // message while state 5 stays saved.
                        case Error:
                        case Unknown:
                            // check for errors to ignore
                            if (ignoreError(doc)) {
                                state = saveSyncState(1);
                                break;
                            } else {
                                String msg = doc.statusMsg(EnduroXmlDocument.enduroNs);
                                ex = new EnduroException(msg);
                                throw ex;
                            }
                        // Rebase path. It saves the server reply as a pull commit, adopts its
                        // version and returns staged commits to locals. Server deltas that are new
                        // or newer than locals become a locals commit applied to the database. The
                        // locals are restaged, and what they still change beyond the pulls becomes
                        // the next push file.
                        case Behind:
                            // update versionid
                            saveXmlDocument(doc, kPullDir);
                            saveVersionId(doc.versionId());
                            clearDir(kPushDir);

                            // move staged to local
                            moveStagingToLocal();

                            // update local push
                            EnduroXmlDocument m = diffLocal(doc);
                            // diffLocal returns null when every server delta loses to or equals a
                            // local one, so nothing needs applying.
                            if (m != null) {
                                // save diff local doc
                                saveXmlDocument(m, kLocalDir);
                                commitLocal(m);
                                trackChanges(m);
                            }

                            // move local to staged
                            moveLocalToStaging();

                            // diff staged with pull
                            EnduroXmlDocument pushdoc = diffStagingWithPulls();
                            // The server-derived commit carries the same timestamps as the pull
                            // copy and never beats it in the diff. The new push file therefore
                            // holds only local changes, and state 5 pushes it on the next pass.
                            if (pushdoc != null) {
                                // save diff pull doc
                                saveXmlDocument(pushdoc, kPushDir);

                                // loop to push
                            } else {
                                // loop to merge local
                                clearDir(kPullDir);
                                clearDir(kStagedDir);
                                state = saveSyncState(0);
                                // No local change survived, so the loop goes straight back to
                                // state 0 to pull again.
                                continue;
                            }
                            break;

                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves every locals commit into staged, merges them into one document stamped with the
     * current version id, and writes it as the next push file.
     */
    void stageLocalCommits() throws Exception {
        moveLocalToStaging();
        EnduroXmlDocument doc = mergeCommits(kStagedDir);
        doc.addVersionId(getVersionId());
        saveXmlDocument(doc, kPushDir);
    }

    /**
     * Returns staged deltas whose merge key is absent from the pulls or, with the timestamp
     * resolver, strictly newer. It returns null when none remain.
     */
    EnduroXmlDocument diffStagingWithPulls() throws Exception {
        EnduroXmlDocument staged = mergeCommits(kStagedDir);
        EnduroXmlDocument pulls = mergeCommits(kPullDir);
        return diff(pulls, staged, conflictResolver);
    }

    /**
     * Returns deltas of doc that are absent from the merged locals or newer than them, or null
     * when none remain.
     */
    EnduroXmlDocument diffLocal(EnduroXmlDocument doc) throws Exception {
        EnduroXmlDocument local = mergeCommits(kLocalDir);
        return diff(local, doc, conflictResolver);
    }

    void moveStagingToLocal() {
        moveFiles(kStagedDir, localDir);
    }

    void moveLocalToStaging() {
        moveFiles(kLocalDir, stagedDir);
    }

    /**
     * Moves each file under its own name and never deletes any.
     */
    void moveFiles(String fromDir, File toDir) {
        File[] files = sortedFiles(fromDir);

        for (File file : files) {
            String name = file.getName();
            File localPath = new File(toDir, name);
            file.renameTo(localPath);
        }
    }

    /**
     * Merges the document's deltas by key and writes them to the database without saving any
     * commit file.
     */
    void commitLocal(EnduroXmlDocument doc) throws Exception {
        List<EnduroDelta> deltas = doc.objDeltas();
        List<EnduroDelta> merged = mergeDeltas(deltas);
        applyDeltas(merged);
    }

    void trackChanges(EnduroXmlDocument doc) {
        List<EnduroDelta> deltas = doc.objDeltas();
        trackChanges(deltas);
    }

    /**
     * Only objects already in the cache are tracked. The contains checks keep each object once per
     * list, and a delete does not remove the object from modifiedObjects.
     */
    void trackChanges(List<EnduroDelta> deltas) {
        for (EnduroDelta delta : deltas) {
            String oid = delta.triple.s.toString();
            EnduroObject obj = objs.get(oid);
            if (obj != null) {
                if (delta.op == EnduroDelta.Operation.DeleteObject) {
                    if (!deletedObjects.contains(obj)) {
                        deletedObjects.add(obj);
                    }
                } else if (!modifiedObjects.contains(obj)) {
                    modifiedObjects.add(obj);
                }
            }
        }
    }

    /**
     * Deletes the oldest locals commit.
     */
    void popLocalCommit() {
        popDoc(kLocalDir);
    }

    /**
     * Deletes the oldest file in dir and does nothing when the directory is empty or missing.
     */
    void popDoc(String dir) {
        File[] files = sortedFiles(dir);
        if (files == null || files.length == 0) {
            return;
        }
        //TODO: consider generation count

        // delete file
        files[0].delete();
    }

    /**
     * Returns false for every document, so no error status is skipped.
     */
    boolean ignoreError(EnduroXmlDocument doc) {
        //TODO: implement after versionid and error handling
        return false;
    }

    EnduroXmlDocument mergeLocalCommits() throws Exception { return mergeCommits(kLocalDir); }

    /**
     * Reads each commit oldest first, pools all their deltas, keeps the latest delta per merge key
     * and returns them as one Push document. An empty directory gives a document with no deltas.
     */
    EnduroXmlDocument mergeCommits(String dir) throws Exception {
        File[] files = sortedFiles(dir);
        List<EnduroXmlDocument> docs = new ArrayList<EnduroXmlDocument>();
        for (File file : files) {
            EnduroXmlDocument doc = readXml(file);
            docs.add(doc);
        }

        List<EnduroDelta> deltas = new ArrayList<EnduroDelta>();

        for (EnduroXmlDocument doc : docs) {
            List<EnduroDelta> docDeltas = doc.objDeltas();
            for(EnduroDelta delta : docDeltas) {
                deltas.add(delta);
            }
        }

        return deltasToXml(mergeDeltas(deltas));
    }

    /**
     * Sorts the list in place by timestamp, then keeps only the latest delta per merge key. For
     * A(k1,t1), B(k2,t2) and C(k1,t3), C removes A and the result is [B, C]. Equal timestamps keep
     * their input order, because Collections.sort is stable.
     */
    List<EnduroDelta> mergeDeltas(List<EnduroDelta> deltas) {
        Collections.sort(deltas, new Comparator<EnduroDelta>() {
            @Override
            public int compare(EnduroDelta enduroDelta, EnduroDelta t1) {
                return enduroDelta.timeStamp.compareTo(t1.timeStamp);
            }
        });

        List<EnduroDelta> changes = new ArrayList<EnduroDelta>();

        Dictionary<String, EnduroDelta> docDict = new Hashtable<String, EnduroDelta>();
        for (EnduroDelta delta : deltas) {
            String key = delta.mergeKey();
            EnduroDelta exists = docDict.get(key);
            if (exists != null) {
                changes.remove(exists);
            }
            docDict.put(key, delta);
            changes.add(delta);
        }
        return filterDeltas(changes);
    }

    /**
     * Returns a copy of its input, so callers may change the result freely.
     */
    List<EnduroDelta> filterDeltas(List<EnduroDelta> deltas) {
        //TODO: filter out changes that negate each other (add/replaces)
        return new ArrayList<EnduroDelta>(deltas);
    }

    /**
     * Builds an Init document whose StoreId is this store's resource path.
     */
    EnduroXmlDocument initXmlDoc() throws Exception {
        DocumentBuilderFactory docFactory = EnduroXmlDocument.getDocumentBuilderFactory();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElementNS(EnduroXmlDocument.enduroNs, "Init");
        doc.appendChild(root);
        Element eleStoreId = doc.createElementNS(EnduroXmlDocument.enduroNs, "StoreId");
        eleStoreId.setTextContent(resource);
        root.appendChild(eleStoreId);
        return new EnduroXmlDocument(doc);
    }

    /**
     * Builds a Pull document that carries only the current version id.
     */
    EnduroXmlDocument pullXmlDoc() throws Exception {
        DocumentBuilderFactory docFactory = EnduroXmlDocument.getDocumentBuilderFactory();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElementNS(EnduroXmlDocument.enduroNs, "Pull");
        doc.appendChild(root);
        Element eleVersionId = doc.createElementNS(EnduroXmlDocument.enduroNs, "VersionId");
        eleVersionId.setTextContent(getVersionId());
        root.appendChild(eleVersionId);
        return new EnduroXmlDocument(doc);
    }

    /**
     * Every merged or diffed set of deltas, including those stored as local or pull commits, is
     * wrapped in a Push root with the current version id.
     */
    EnduroXmlDocument deltasToXml(List<EnduroDelta> deltas) throws Exception {
        //TODO: extract document root and other elements varying for pull and push
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element root = doc.createElementNS(EnduroXmlDocument.enduroNs, "Push");
        doc.appendChild(root);
        Element eleVersionId = doc.createElementNS(EnduroXmlDocument.enduroNs, "VersionId");
        eleVersionId.setTextContent(getVersionId());
        root.appendChild(eleVersionId);

        Element eleDeltas = doc.createElementNS(EnduroXmlDocument.enduroNs, "Deltas");
        for (EnduroDelta delta : deltas) {
            Element eleDelta = delta.toXml(doc);
            eleDeltas.appendChild(eleDelta);
        }
        root.appendChild(eleDeltas);
        return new EnduroXmlDocument(doc);
    }

    /**
     * Parses one commit file into a document.
     */
    EnduroXmlDocument readXml(File file) throws Exception {
        return new EnduroXmlDocument(new FileInputStream(file));
    }

    /**
     * Returns the locals commits oldest first.
     */
    File[] sortedLocals() {
        return sortedFiles(kLocalDir);
    }

    /**
     * Deletes each file directly inside the directory.
     */
    void clearDir(String dir) {
        File directory = getDir(dir);
        File[] files = directory.listFiles();
        for (File file : files)
            file.delete();
    }

    void clearLocalDir() {
        clearDir(kLocalDir);
    }

    /**
     * Deletes each file in the pull directory, as clearDir(kPullDir) does.
     */
    void clearPullDir() {
        File directory = getDir(kPullDir);
        File[] files = directory.listFiles();
        for (File file : files)
            file.delete();
    }

    /**
     * Returns files oldest first by modification time. Files with equal times keep listFiles
     * order, which is unspecified. A missing directory yields an empty array.
     */
    File[] sortedFiles(String dir) {
        File directory = getDir(dir);
        File[] files = directory.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
        });
        return files;
    }

    /**
     * Resolves a subdirectory name against baseDir without creating it.
     */
    File getDir(String dir) {
        return new File(baseDir, dir);
    }

    // Merging
    enum ConflictResolver {
        Local,
        Remote,
        Timestamp
    }
    /**
     * Timestamp is the resolver used by diffLocal and diffStagingWithPulls during sync.
     */
    public ConflictResolver conflictResolver = ConflictResolver.Timestamp;

    //TODO: replace local docs with pulls and local headers, similar to
    // moving pushes to staged, perhaps startup does this cleanup

    EnduroXmlDocument[] merge(EnduroXmlDocument localDoc, EnduroXmlDocument pullDoc) throws Exception {
        EnduroXmlDocument localChanges = diff(localDoc, pullDoc, conflictResolver);
        ConflictResolver swap = conflictResolver;
        switch (conflictResolver) {
            case Local: swap = ConflictResolver.Remote; break;
            case Remote: swap = ConflictResolver.Local; break;
            default: break;
        }

        EnduroXmlDocument remoteChanges = diff(pullDoc, localDoc, swap);

        return new EnduroXmlDocument[]{localChanges, remoteChanges};
    }

    /**
     * Indexes the existing deltas by merge key, with the last one kept when a key repeats. It then
     * returns the incoming deltas that have no match or that win under resolver. With Timestamp,
     * existing k1@t10 against incoming k1@t12 keeps the incoming delta, while k1@t10 against
     * k1@t10 drops it. It returns null instead of an empty document.
     */
    public EnduroXmlDocument diff(EnduroXmlDocument existingDoc, EnduroXmlDocument deltaDoc, ConflictResolver resolver) throws Exception {
        List<EnduroDelta> result = new ArrayList<EnduroDelta>();

        Dictionary<String, EnduroDelta> docDict = new Hashtable<String, EnduroDelta>();

        List<EnduroDelta> deltas = existingDoc.objDeltas();
        for (EnduroDelta delta : deltas) {
            String key = delta.mergeKey();
            docDict.put(key, delta);
        }

        deltas = deltaDoc.objDeltas();
        for (EnduroDelta delta : deltas) {
            String key = delta.mergeKey();
            EnduroDelta existingDelta = docDict.get(key);
            if (existingDelta != null) {
                switch (resolver) {
                    case Remote:
                        result.add(delta);
                        break;
                    case Timestamp:
                        long ts = delta.timeStamp.getTime();
                        long tsp = existingDelta.timeStamp.getTime();
                        if (ts > tsp) {
                            result.add(delta);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                result.add(delta);
            }
        }

        List<EnduroDelta> filtered = filterDeltas(result);

        return filtered.size() > 0 ? deltasToXml(filtered) : null;
    }

    //sync comprised of many commits, handle situation when app/process restarts
    // cache local unsaved changes based on timestamp

    void saveLocalChanges() throws Exception {
        EnduroDelta[] adeltas = getAndClearDeltas();
        if (adeltas != null && adeltas.length > 0) {
            List<EnduroDelta> deltas = Arrays.asList(adeltas);

            List<EnduroDelta> merged = mergeDeltas(deltas);

            EnduroXmlDocument locals = deltasToXml(merged);
            saveXmlDocument(locals, kLocalDir);

            applyDeltas(merged);
        }
    }

    /**
     * Writes the whole list in one call to the database helper.
     */
    void applyDeltas(List<EnduroDelta> deltas) {
        db.saveDeltas(deltas.toArray(new EnduroDelta[deltas.size()]));
    }

    /**
     * Reads the oldest locals commit. It needs at least one file.
     */
    EnduroXmlDocument topLocalCommit() throws Exception {
        return topDoc(kLocalDir);
    }

    /**
     * Reads the oldest push file. It needs at least one file.
     */
    EnduroXmlDocument pushCommit() throws Exception {
        return topDoc(kPushDir);
    }

    /**
     * Opens the first file by modification time, so an empty directory raises an index exception.
     */
    EnduroXmlDocument topDoc(String dir) throws Exception {
        File[] files = sortedFiles(dir);
        FileInputStream is = new FileInputStream(files[0]);
        return new EnduroXmlDocument(is);
    }

    /**
     * Scopes a preference key by account and store. Account "acct" with store "s1" gives
     * "acct/store/s1/versionId".
     */
    String storeKey(String key) {
        return client.parms.account + "/" + resource + "/" + key;
    }

    /**
     * A missing or empty preference falls back to a fixed default version id.
     */
    String getVersionId() {
        String versionId = IdentioConstants.getStringPref(storeKey("versionId"));
        return versionId != null && versionId.length() > 0 ? versionId : "1:2";
    }

    void clearVersionId() {
        IdentioConstants.clearPref(storeKey("versionId"));
    }

    void saveVersionId(String versionId) { IdentioConstants.saveStringPref(storeKey("versionId"), versionId); }

    /**
     * Returns the state it saved, so callers can persist and assign in one expression.
     */
    int saveSyncState(int state) {
        IdentioConstants.saveIntPref(storeKey("syncState"), state);
        return state;
    }

    /**
     * Negative stored values are treated as state 0.
     */
    int getSyncState() {
        int state = IdentioConstants.getIntPref(storeKey("syncState"));
        return state < 0 ? 0 : state;
    }

    /**
     * Registers the store with the server and stores the returned version id. A non-success status
     * throws with the server's message, and the stored version is left unchanged.
     */
    void initStore() throws Exception {
        EnduroXmlDocument doc = initXmlDoc();
        EnduroXmlDocument initDoc = client.identio.http.doPost(token, "endurosync/init", doc);
        if (!initDoc.statusSuccessful(EnduroXmlDocument.enduroNs)) {
            String msg = initDoc.statusMsg(EnduroXmlDocument.enduroNs);
            throw new EnduroException(msg);
        }
        saveVersionId(initDoc.versionId());
    }
}
