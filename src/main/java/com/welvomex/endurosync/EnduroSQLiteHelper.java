/*
 * Keeps triples in one SQLite table with columns s, p, o, type and timestamp, where every value is
 * stored as text and the key is subject, property and value together. Writes arrive as deltas:
 * saveDeltas applies a batch in one transaction, and saveDelta turns each operation into deletes
 * and inserts. Reads query by subject, or by property and value, and return subject ids, fill an
 * EnduroObject, give a class name or group triples by property. The first getWritableDatabase call
 * creates the table if needed and, with reset set, empties it.
 */
package com.welvomex.endurosync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 Stores the triples of the object store in a SQLite table and looks them up.
 */
public class EnduroSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Read in onOpen, so a helper built with reset true deletes every row when it opens the
     * database.
     */
    boolean reset = false;
    /**
     * Within this class it is set only in onCreate, so it stays false when an existing database
     * file is opened.
     */
    public boolean isReady = false;

    /**
     * Used by onOpen and by every query and delete; createTables names the table enduro literally.
     */
    public static String tableName = "enduro";


    /**
     * onUpgrade is empty, so raising this value changes no existing table.
     */
    public static final int DATABASE_VERSION = 1;

    public EnduroSQLiteHelper(File dbName, Context context, boolean reset) {
        super(context, dbName.getAbsolutePath(), null, DATABASE_VERSION);
        this.reset = reset;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate before onOpen on a new file, so the table exists when
        // this delete runs.
        if (reset) {
            db.beginTransaction();
            db.execSQL("delete from " + tableName);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Runs only when the database file is first created.
     */
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        isReady = true;
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* Not used while the database version is 1, but we need to override it */
    }

    /**
     Creates the tables needed by the delta store.
     
     @param db the sqllite database
     */
    void createTables(SQLiteDatabase db) {

        db.beginTransaction();

        // The key (s, p, o) lets a subject hold each value of a property once; re-inserting the
        // same triple with CONFLICT_REPLACE overwrites its type and timestamp instead of adding a
        // row.
        String ct = "CREATE TABLE IF NOT EXISTS enduro (s TEXT, p TEXT, o TEXT, type TEXT, timestamp TEXT, PRIMARY KEY (s, p, o))";
        // The s index serves subject lookups, (s, p) serves findClassForObject and per-property
        // deletes, and (p, o) serves the first query in findObjects.
        String si = "CREATE INDEX IF NOT EXISTS si on enduro (s)";
        String spi = "CREATE INDEX IF NOT EXISTS spi on enduro (s, p)";
        String poi = "CREATE INDEX IF NOT EXISTS poi on enduro (p, o)";

        db.execSQL(ct);

        db.execSQL(si);
        db.execSQL(spi);
        db.execSQL(poi);

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * type is read back with LiteralTypes.valueOf, so the stored text must be a constant's name;
     * timestamp is the decimal text of timeStamp.getTime().
     */
    ContentValues insertValues(EnduroDelta delta) {
        ContentValues values = new ContentValues();
        values.put("s", delta.triple.s.uri);
        values.put("p", delta.triple.p.uri.uri);
        values.put("o", delta.triple.o.toString());
        values.put("type", delta.triple.o.type.toString());
        values.put("timestamp", "" + delta.timeStamp.getTime());

        return values;
    }

    /**
     * Works in two passes: first it collects subjects that have the property with a value matching
     * op and str, then it keeps those that also have a type row equal to cls. Values compare as
     * text, so with op "<" and str "10" a stored "9" does not match. A subject that matches
     * through two values is added twice.
     */
    public List<String> findObjects(EnduroClass cls, EnduroUri property, final String op, final String str) {
        ArrayList<String> oids = new ArrayList<>();
        String s;
        String[] columns = new String[] { "s", "p", "o", "type" };
        // op is placed into the SQL text itself, so it must be an operator such as = or <; str is
        // bound as a parameter.
        String where = "p = ? AND o " + op + " ?";
        String[] args = { property.toString(), str };
        Cursor cursor;

        // Reads also go through getWritableDatabase; the first such call may run onCreate and the
        // reset delete.
        cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
        // On an empty result isAfterLast is true, so the loop body never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            s = cursor.getString(0);
            oids.add(s);
            cursor.moveToNext();
        }
        cursor.close();

        // Keep only the subjects that are of the given class
        List<String> ret = new ArrayList<>();
        for (String oid : oids) {
            columns = new String[] { "s", "p", "o", "type" };
            where = "s = ? AND p = ? AND o = ?";
            args = new String[] { oid, EnduroModel.PropertyRdfType.uri.toString(), cls.uri.toString() };
            cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                s = cursor.getString(0);
                ret.add(s);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Loads every row of the subject into obj through addProperty, which keeps only predicates
     * known to the model and queues no delta. Returns true when any row's predicate matches
     * UriRdfType.
     */
    public boolean fetchObject(EnduroObject obj) {
        String p, o, t;
        boolean ret = false;
        String[] columns = new String[] { "s", "p", "o", "type" };
        String where = "s = ?";
        String[] args = { obj.oid.uri };
        Cursor cursor;

        cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                p = cursor.getString(1);
                o = cursor.getString(2);
                t = cursor.getString(3);
                if (p.equals(EnduroModel.UriRdfType.toString())) {
                    // it is a known class
                    ret = true;
                }
                // Enum.valueOf throws IllegalArgumentException if the stored type text is not a
                // LiteralTypes name; the cursor is closed either way.
                obj.addProperty(p, o, EnduroLiteral.LiteralTypes.valueOf(t));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return ret;
    }


    /**
     * Maps each predicate of the subject to its value text; when a predicate has several rows, the
     * last one read wins, and rows come back in no fixed order.
     */
    ConcurrentHashMap<String, String> getNamedObjects(String uri) {

        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<>();
        // return all the name, object values for the given subject

        String name, oid;
        String[] columns = new String[] { "s", "p", "o", "type" };
        String where = "s = ?";
        String[] args = { uri };
        Cursor cursor;

        cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            name = cursor.getString(1);
            oid = cursor.getString(2);
            map.put(name, oid);
            cursor.moveToNext();
        }
        cursor.close();

        return map;

    }

    /**
     * Returns a two-element array: [0] is the class name from the type row, or "" if none, and [1]
     * maps property URI text to its triples, the same keys EnduroObject.updateLiterals expects.
     * Rows whose predicate is not in the model are dropped.
     */
    public Object[] fetchProperties(String oid, EnduroObjectStore store) {
        String s, p, o, t;
        String className = "";
        
        // Returns the class name and the properties
        HashMap<String, List<EnduroTriple>> properties = new HashMap<>();
        
        String[] columns = new String[] { "s", "p", "o", "type" };
        String where = "s = ?";
        String[] args = { oid };
        Cursor cursor;

        cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            s = cursor.getString(0);
            p = cursor.getString(1);
            o = cursor.getString(2);
            t = cursor.getString(3);
            
            EnduroUri su = new EnduroUri(s);
            EnduroProperty property = store.model.properties.get(p);
            if (property != null) {
                EnduroLiteral lit = new EnduroLiteral(o, EnduroLiteral.LiteralTypes.valueOf(t));    
                EnduroTriple triple = new EnduroTriple(su, property, lit);
                List<EnduroTriple> triples = properties.get(property.uri.toString());
                if (triples == null) {
                    triples = new ArrayList<>();
                    properties.put(property.uri.toString(), triples);
                }
                triples.add(triple);
            } else {
                // The type row is checked only in this branch, so if the model itself lists the
                // type predicate, className stays empty.
                if (p.equals(EnduroModel.PropertyRdfType.uri.toString())) {
                    className = o;
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
        return new Object[]{className, properties};

    }

    /**
     * Returns the value of the subject's first type row, or null when there is none; the loop
     * returns on its first pass, and finally closes the cursor either way.
     */
    public String findClassForObject(String oid) {
        String[] columns = new String[] { "s", "p", "o" };
        String where = "s = ? AND p = ?";
        String[] args = { oid, EnduroModel.PropertyRdfType.uri.toString() };
        Cursor cursor;

        cursor = this.getWritableDatabase().query(EnduroSQLiteHelper.tableName, columns, where, args, null, null, null);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                return cursor.getString(2);
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * All deltas run in array order inside one transaction, so a later delta wins; for example, an
     * add followed by a list delete of the same value leaves no row.
     */
    public void saveDeltas(EnduroDelta[] deltas) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for (EnduroDelta delta : deltas) {
            this.saveDelta(db, delta);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Update operations clear every value of the property before inserting, so one value remains;
     * add operations keep other values; plain deletes remove all values of the property; list
     * deletes remove only the matching value; DeleteObject removes every row of the subject. Any
     * operation not listed writes nothing.
     */
    public void saveDelta(SQLiteDatabase db, EnduroDelta delta) {
        switch (delta.op) {
            case UpdatePropertyValue:
            case UpdatePropertyObject: {
                // delete all of the previous ones
                String[] args = { delta.triple.s.uri, delta.triple.p.uri.uri };
                db.delete(tableName, "s=? AND p=?", args);
                ContentValues values = insertValues(delta);
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }
            case AddObject:
            case AddPropertyValueToList:
            case AddPropertyObjectToList: {
                ContentValues values = insertValues(delta);
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            }

            case DeletePropertyValue:
            case DeletePropertyObject: {
                String[] args = { delta.triple.s.uri, delta.triple.p.uri.uri };
                db.delete(tableName, "s=? AND p=?", args);
                break;
            }
            case DeletePropertyValueFromList:
            case DeletePropertyObjectFromList: {
                // o is matched by the literal's toString text, the same form insertValues stores.
                String[] args = { delta.triple.s.uri, delta.triple.p.uri.uri, delta.triple.o.toString() };
                db.delete(tableName, "s=? AND p=? AND o=?", args);
                break;
            }
            case DeleteObject: {
                String[] args = { delta.triple.s.uri };
                db.delete(tableName, "s=?", args);
                break;
            }
            default:
                break;
        }

    }


}
