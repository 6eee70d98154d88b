package com.welvomex.endurosync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object in an object store, identified by oid, holding a set of literal values for each
 * property URI string.
 */
public class EnduroObject {

    public EnduroUri oid;
    public EnduroClass aClass;
    public EnduroObjectStore objectStore;

    // Guards the property values of this object.
    private final Object lock = new Object();
    /**
     * Keyed by the property's full URI string. Each set holds that property's values, so a
     * duplicate value is kept once. Writers hold lock while changing it.
     */
    ConcurrentHashMap<String, HashSet<EnduroLiteral>> values = new ConcurrentHashMap<String, HashSet<EnduroLiteral>>();

	public void syncDeleted() {
		
	}


	public void syncModified() {
		
	}
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EnduroObject)) return false;
        EnduroObject that = (EnduroObject) obj;
        // Two objects are equal when their oid URI strings match, including when both are null.
        return this.oid.uri == that.oid.uri || (this.oid.uri != null && this.oid.uri.equals(that.oid.uri));
    }

    @Override
    public int hashCode() {
        // Hashes the same oid URI string that equals compares.
        return this.oid.uri.hashCode();
    }

	public void notifyDeleted() {

	}

	public void notifyChanged() {

	}

    /**
     * Used by fetchObject for rows read from the database. Properties unknown to the model are
     * skipped, and no delta is queued.
     */
    void addProperty(String p, String o, EnduroLiteral.LiteralTypes type) {
        EnduroProperty property = this.objectStore.model.properties.get(p);
        if (property != null) {
            EnduroLiteral lit = new EnduroLiteral(o, type);
            this.addValue(property, lit, false);
        }
    }

    public EnduroProperty getPropertyFromName(String name) {
        return this.objectStore.model.findProperty(name);
    }

    /**
     * For each key in literals, replaces that property's whole value set with the objects of its
     * triples. Properties absent from the map keep their values, and no deltas are queued.
     */
    public void updateLiterals(HashMap<String, List<EnduroTriple>> literals) {
        synchronized (this.lock) {
            for (String property : literals.keySet()) {
                List<EnduroTriple> triples = literals.get(property);
                HashSet<EnduroLiteral> lits = new HashSet<>();
                for (EnduroTriple triple : triples) {
                    lits.add(triple.o);
                }
                this.values.put(property, lits);
            }
        }
    }

    /**
     The array of EnduroLiteral values for the given property. An empty array will be returned if no values exist.
     
     @param property the property to return the values for
     
     @return the list of values for the given property
     */
    public List<EnduroLiteral> literals(EnduroProperty property) {

        // A new copy taken under the lock, so callers may iterate or change it without affecting
        // this object.
        List<EnduroLiteral> list = new ArrayList<>();

        synchronized (lock) {
            HashSet<EnduroLiteral> values = this.values.get(property.uri.uri);
            if (values != null) {
                list = new ArrayList<>(values);
            }

        }

        return list;

    }

    /**
     The first available value for the given property.
     
     @param p the property to read the value of
     
     @return the string of the value
     */
    public String toString(String p) {
        List<EnduroLiteral> lits = this.literals(this.getPropertyFromName(p));
        // With several values, the one that comes first follows HashSet iteration order, not
        // insertion order. No value gives an empty string.
        return lits.size() > 0 ? lits.get(0).toString() : "";
    }

    public String toString(EnduroProperty property) {
        List<EnduroLiteral> lits = this.literals(property);
        return lits.size() > 0 ? lits.get(0).toString() : "";
    }

    /**
     The first available value for the given property.
     
     @param property the property to read the value of
     
     @return the value as an int
     */
    public int toInt(String property) {
        List<EnduroLiteral> lits = this.literals(this.getPropertyFromName(property));
        // No value gives 0.
        return lits.size() > 0 ? lits.get(0).toInt32() : 0;
    }

    public long toInt64(String property) {
        List<EnduroLiteral> lits = this.literals(this.getPropertyFromName(property));
        return lits.size() > 0 ? lits.get(0).toInt64() : 0;
    }

    public int toInt(EnduroProperty property) {
        List<EnduroLiteral> lits = this.literals(property);
        return lits.size() > 0 ? lits.get(0).toInt32() : 0;
    }

    public Date toDate(EnduroProperty property) {
        List<EnduroLiteral> lits = this.literals(property);
        // No value gives new Date(0), the epoch, rather than null.
        return lits.size() > 0 ? lits.get(0).toDate() : new Date(0L);
    }

    public Date toDate(String property) {
        List<EnduroLiteral> lits = this.literals(this.getPropertyFromName(property));
        return lits.size() > 0 ? lits.get(0).toDate() : new Date(0L);
    }

    /**
     The list of EnduroObject values for the given property. An empty array will be returned if no values exist.
     
     @param property the property to return the values for
     
     @return the list of objects associated to the given object property
     */
    public <T extends EnduroObject> List<T> toObjectList(EnduroProperty property, Class<T> cls) {

        List<T> result = new ArrayList<T>();
        List<EnduroLiteral> lits = this.literals(property);
        for (EnduroLiteral lit : lits) {
            // Only objects already loaded in objectStore.objs are returned. Literals whose string
            // isn't there are skipped, and nothing is fetched here.
            EnduroObject obj = this.objectStore.objs.get(lit.toString());
            if (obj != null) {
                // The cast is unchecked, and cls is not consulted here.
                result.add((T) obj);
            }
        }

        return result;

    }

    public <T extends EnduroObject> List<T> toObjectList(String property, Class<T> cls) {
        EnduroProperty p = this.getPropertyFromName(property);
        return this.toObjectList(p, cls);
    }

    /**
     Fetches the EnduroObject values for the given property from the object store
     and passes them to the given future.
     
     @param property the property to return the values for
     @param future   receives the list of objects associated to the given object property
     */
    public <T extends EnduroObject> void toObjectListAsync(EnduroProperty property, Class<T> cls, IEnduroAsync<List<T>> future) {

        List<EnduroLiteral> lits = this.literals(property);
        // Unlike toObjectList, this hands every literal to the store, which reports the result to
        // future.
        this.objectStore.fetchObjectsAsync(lits, cls, future);
    }

    public <T extends EnduroObject> void toObjectListAsync(String property, Class<T> cls, IEnduroAsync<List<T>> future) {
        EnduroProperty p = this.getPropertyFromName(property);
        this.toObjectListAsync(p, cls, future);
    }

    /**
     The object referenced by the first available value for the given property.
     
     @param property the property to read the value of
     @param future   receives the object, or null if the property has no value
     */
    public <T extends EnduroObject> void toObject(EnduroProperty property, Class<T> cls, IEnduroAsync<T> future) {
        List<EnduroLiteral> lits = this.literals(property);
        EnduroLiteral lit = (lits.size() > 0) ? lits.get(0) : null;
        // With no value, future receives null before this method returns.
        if (lit == null) {
            future.success(null);
        } else {
            this.objectStore.getObjectAsync(lit.uri, cls, future);
        }
    }

    public <T extends EnduroObject> void toObject(String property, Class<T> cls, IEnduroAsync<T> future) {
        EnduroProperty p = this.getPropertyFromName(property);
        this.toObject(p, cls, future);
    }

    /**
     Sets the literal value of the given property to the given value.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to set the value for
     @param value    the value to set
     */
    public void setValue(String property, Date value) {
        EnduroProperty p = this.getPropertyFromName(property);
        this.setValue(p, new EnduroLiteral(value));
    }

    public void setValue(EnduroProperty property, Date value) {
        this.setValue(property, new EnduroLiteral(value));
    }

    /**
     Sets the literal value of the given property to the given value.
     The object is modified and a delta is added to the delta queue.
     
     @param p     the property to set the value for
     @param value the value to set
     */
    public <T> void setValue(String p, T value) {
        EnduroProperty property = this.getPropertyFromName(p);
        this.setValue(property, new EnduroLiteral(value));
    }

    /**
     Sets the object value of the given property to the given object.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to set the value for
     @param o the object to set
     */
    public void setObjectValue(String p, EnduroObject o) throws EnduroException {
        EnduroProperty property = this.getPropertyFromName(p);
        this.setObjectValue(property, o);
    }

    /**
     Sets the object value of the given property to the given object.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to set the value for
     @param o the object to set
     */
    public void setObjectValue(EnduroProperty p, EnduroObject o) throws EnduroException {
        // References must stay within one store, so an object from another store is refused.
        if (this.objectStore != o.objectStore) {
            throw new EnduroException("Inconsistent object stores detected");
        } else {
            EnduroLiteral lit = new EnduroLiteral(o.oid);
            this.setValue(p, lit);
        }
    }

    /**
     Sets the literal value of the given property to the given value.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to set the value for
     @param value    the value to set
     */
    public void setValue(String property, EnduroLiteral value) {

        EnduroProperty p = this.getPropertyFromName(property);
        if (p != null) {
            this.setValue(p, value);
        }

    }


    /**
     Sets the given property to the given value.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to set the value for
     @param value    the value to set
     */
    public void setValue(EnduroProperty property, EnduroLiteral value) {


        // Makes value the only value of the property. If the single existing value equals value,
        // nothing changes and no delta is queued. Otherwise the set is replaced and an update
        // delta carrying the old value is queued.
        synchronized (this.lock) {

            EnduroLiteral old = null;

            HashSet<EnduroLiteral> values = this.values.get(property.uri.uri);

            if (values != null) {

                // With several values there is no single old value. Each one is queued for
                // deletion from the list ahead of the update, and old stays null, so the update
                // below always runs.
                if (values.size() > 1) {
                    for (EnduroLiteral literal : values) {
                        // Without a store the change stays local and no delta is queued.
                        if (this.objectStore != null) {
                            EnduroDelta.Operation op = (literal.isUri()) ? EnduroDelta.Operation.DeletePropertyObjectFromList : EnduroDelta.Operation.DeletePropertyValueFromList;
                            this.objectStore.queueDelta(new EnduroTriple(this.oid, property, literal), op);
                        }
                    }
                } else if (values.size() == 1) {
                    for (EnduroLiteral literal : values) {
                        old = literal;
                    }
                }
            }

            if ((old == null) || !old.equals(value)) {
                values = new HashSet<>();
                this.values.put(property.uri.uri, values);
                values.add(value);
                if (this.objectStore != null) {
                    EnduroDelta.Operation op = (value.isUri()) ? EnduroDelta.Operation.UpdatePropertyObject : EnduroDelta.Operation.UpdatePropertyValue;
                    this.objectStore.queueDelta(new EnduroTriple(this.oid, property, value), op, old);
                }

            }
        }

    }

    /**
     Removes the given literal value from the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to remove the value from
     @param value    the value to remove
     */
    public void removeValue(EnduroProperty property, Date value) {
        removeValue(property, new EnduroLiteral(value), true);
    }

    public void removeValue(String p, Date value) {
        EnduroProperty property = this.getPropertyFromName(p);
        removeValue(property, new EnduroLiteral(value), true);
    }

    /**
     Removes the given object value from the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to remove the value from
     @param o the object to remove
     */
    public void removeObjectValue(String p, EnduroObject o) throws EnduroException {
        EnduroProperty property = this.getPropertyFromName(p);
        this.removeObjectValue(property, o);
    }

    /**
     Removes the given object value from the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to remove the value from
     @param o the object to remove
     */
    public void removeObjectValue(EnduroProperty p, EnduroObject o) throws EnduroException {
        if (this.objectStore != o.objectStore) {
            throw new EnduroException("Inconsistent object stores detected");
        } else {
            EnduroLiteral lit = new EnduroLiteral(o.oid);
            this.removeValue(p, lit, true);
        }
    }

    /**
     Removes the given literal value from the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to remove the value from
     @param value    the value to remove
     */
    public void removeValue(String property, EnduroLiteral value) {
        EnduroProperty p = this.getPropertyFromName(property);
        if (p != null) {
            this.removeValue(p, value, true);
        }
    }

    /**
     Removes the given literal value from the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p     the property to remove the value from
     @param value the value to remove
     */
    public <T> void removeValue(String p, T value) {
        EnduroProperty property = this.getPropertyFromName(p);
        this.removeValue(property, new EnduroLiteral(value), true);
    }

    /**
     Removes the given literal value from the given property.
     The object is modified and, if delta is true, a delta is added to the delta queue.
     
     @param property the property to remove the value from
     @param value    the value to remove
     @param delta    whether to queue a delta for the change
     */
    public void removeValue(EnduroProperty property, EnduroLiteral value, boolean delta) {

        // A delta is queued only when the value was present, so removing an absent value changes
        // nothing. An emptied set stays in the map under its key.
        synchronized (this.lock) {
            HashSet<EnduroLiteral> values = this.values.get(property.uri.uri);
            if (values != null) {
                if (values.remove(value)) {

                    if ((this.objectStore != null) && delta) {
                        EnduroDelta.Operation op = (value.isUri()) ? EnduroDelta.Operation.DeletePropertyObjectFromList : EnduroDelta.Operation.DeletePropertyValueFromList;
                        this.objectStore.queueDelta(new EnduroTriple(this.oid, property, value), op);
                    }
                }
            }
        }
    }

    /**
     Adds the given literal value to the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param property the property to add the value to
     @param value    the value to add
     */
    public void addValue(EnduroProperty property, Date value) {
        this.addValue(property, new EnduroLiteral(value), true);
    }

    public void addValue(String p, Date value) {
        EnduroProperty property = this.getPropertyFromName(p);
        this.addValue(property, new EnduroLiteral(value), true);
    }

    /**
     Adds the given object value to the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to add the value to
     @param o the object to add
     */
    public void addObjectValue(String p, EnduroObject o) throws EnduroException {
        EnduroProperty property = this.getPropertyFromName(p);
        this.addObjectValue(property, o);
    }

    /**
     Adds the given object value to the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p the property to add the value to
     @param o the object to add
     */
    public void addObjectValue(EnduroProperty p, EnduroObject o) throws EnduroException {
        if (this.objectStore != o.objectStore) {
            throw new EnduroException("Inconsistent object stores detected");
        } else {
            EnduroLiteral lit = new EnduroLiteral(o.oid);
            this.addValue(p, lit, true);
        }
    }

    /**
     Adds the given literal value to the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p   the property to add the value to
     @param lit the value to add
     */
    public void addValue(String p, EnduroLiteral lit) {
        EnduroProperty property = this.getPropertyFromName(p);
        this.addValue(property, lit, true);
    }

    /**
     Adds the given value to the given property.
     The object is modified and a delta is added to the delta queue.
     
     @param p     the property to add the value to
     @param value the value to add
     */
    public <T> void addValue(String p, T value) {
        EnduroProperty property = this.getPropertyFromName(p);
        this.addValue(property, new EnduroLiteral(value), true);
    }

    /**
     * Discards all current values and rebuilds them from the triples without queuing deltas. The
     * outer keys are ignored, and each triple's own property is used. Calling addValue here takes
     * lock again, which is allowed because Java monitors are reentrant.
     */
    void updateObjectProperties(HashMap<String, List<EnduroTriple>> properties) {
        synchronized (this.lock) {
            this.values = new ConcurrentHashMap<>();
            for (List<EnduroTriple> triples : properties.values()) {
                for (EnduroTriple triple : triples) {
                    this.addValue(triple.p, triple.o, false);
                }
            }
        }
    }

    /**
     Adds the given literal value to the given property.
     The object is modified and, if delta is true, a delta is added to the delta queue.
     
     @param property the property to add the value to
     @param value    the value to add
     @param delta    whether to queue a delta for the change
     */
    public void addValue(EnduroProperty property, EnduroLiteral value, boolean delta) {

        // The property's set is created on first use. The delta is queued whether or not the set
        // already held the value.
        synchronized (this.lock) {

            HashSet<EnduroLiteral> values = this.values.get(property.uri.uri);

            if (values == null) {
                values = new HashSet<>();
                this.values.put(property.uri.uri, values);
            }

            values.add(value);

            if ((this.objectStore != null) && delta) {
                EnduroDelta.Operation op = (value.isUri()) ? EnduroDelta.Operation.AddPropertyObjectToList : EnduroDelta.Operation.AddPropertyValueToList;
                this.objectStore.queueDelta(new EnduroTriple(this.oid, property, value), op);
            }

        }

    }
    
    /**
     * Collects every URI value, meaning references to other objects, across all properties.
     */
    public List<EnduroLiteral> getObjectLiterals() {
        List<EnduroLiteral> lits = new ArrayList<>();
        
        synchronized (this.lock) {
            for (HashSet<EnduroLiteral> set : values.values()) {
                for (EnduroLiteral lit : set) {
                    if (lit.isUri()) {
                        lits.add(lit);
                    }
                }
            }
        }
        
        return lits;
    }
 

}
