/*
 * Exercises one signed-in client's stores entirely on the device. setUp opens the work store and
 * then removes the network, so each sync only keeps changes locally. Tests change objects through
 * one store instance, sync, and then check a fresh instance from open(), which reads what was
 * saved instead of the cached objects. The static helpers are shared with EnduroSyncTest, which
 * runs them against two devices and a server.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioParameters;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local jobs: stores, objects, names, references and queries, with no server. */
@RunWith(RobolectricTestRunner.class)
public class EnduroObjectStoreTest {
    Context context;
    EnduroModel model;
    EnduroSyncClient client;
    EnduroObjectStore store;

    @Before
    public void setUp() throws Exception {
        // preferences is a static shared by all tests, and clearing it keeps a value left by an
        // earlier test out of this one.
        IdentioConstants.preferences = null;
        context = RuntimeEnvironment.getApplication();
        model = Task.model();
        client = signIn(new EnduroSync(context));
        store = open();
        // offline, a sync keeps the changes in the local store for later
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * Account, app, user and password are fixed, so the clients built here differ only in their
     * EnduroSync and its data context.
     */
    static EnduroSyncClient signIn(EnduroSync sync) {
        IdentioParameters parms = new IdentioParameters();
        parms.account = "acme";
        parms.app = "tasks";
        parms.username = "ann";
        parms.password = "secret";
        return sync.createClient(parms);
    }

    /**
     * Opens another instance of the work store with the current client, used to read back what an
     * earlier instance saved.
     */
    EnduroObjectStore open() throws Exception {
        Await<EnduroObjectStore> opened = new Await<>();
        client.openObjectStore("work", model, opened);
        return opened.result();
    }

    static EnduroObjectStore sync(EnduroObjectStore store) throws Exception {
        Await<EnduroObjectStore> synced = new Await<>();
        store.sync(synced);
        // The store the callback hands back is returned, and callers keep working with it.
        return synced.result();
    }

    static Task newTask(EnduroObjectStore store, String title) throws Exception {
        Task task = store.newObject(Task.class);
        task.setValue(Task.TITLE, title);
        return task;
    }

    static List<Task> query(EnduroObjectStore store, String op, String title) throws Exception {
        Await<List<Task>> found = new Await<>();
        store.queryObjectsAsync(Task.class, Task.TITLE, op, title, found);
        return found.result();
    }

    /**
     * Asserts exactly one Task has this title, so a missing object and a duplicate both fail here.
     */
    static Task only(EnduroObjectStore store, String title) throws Exception {
        List<Task> found = query(store, "=", title);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Titles go into a set, so query results are compared regardless of their order.
     */
    static HashSet<String> titles(List<Task> tasks) {
        HashSet<String> titles = new HashSet<>();
        for (Task task : tasks) titles.add(task.toString(Task.TITLE));
        return titles;
    }

    @Test
    public void opensStoresAndSeparateDataContexts() throws Exception {
        newTask(store, "kept");
        sync(store);
        // A sync with no network still writes to the local store, so a second instance opened by
        // the same client finds the task.
        only(open(), "kept");

        // A DeviceContext under another name has its own folders and preferences, so the same
        // account and store name start out empty there.
        EnduroSyncClient isolated = signIn(new EnduroSync(context, new DeviceContext(context, "other")));
        Await<EnduroObjectStore> opened = new Await<>();
        isolated.openObjectStore("work", model, opened);
        assertTrue(query(opened.result(), "=", "kept").isEmpty());

        // A new EnduroSync on the original context still sees the task, so the data lives in that
        // context's files and not in the client object. openAndResetObjectStore then empties it.
        client = signIn(new EnduroSync(context));
        only(open(), "kept");
        Await<EnduroObjectStore> reset = new Await<>();
        client.openAndResetObjectStore("work", model, reset);
        assertTrue(query(reset.result(), "=", "kept").isEmpty());
    }

    @Test
    public void createsEditsReadsAndDeletesObjects() throws Exception {
        Task task = newTask(store, "report");
        Date due = new Date(1700000000000L);
        // 3000000000 is above Integer.MAX_VALUE, so reading it back checks that SIZE keeps a full
        // 64-bit value.
        task.setValue(Task.SIZE, 3000000000L);
        task.setValue(Task.DUE, due);
        task.addValue(Task.TAGS, "a");
        task.addValue(Task.TAGS, "b");
        // TAGS ends as just b. LINKS ends as just parent after gone is added and removed, and gone
        // itself is deleted before the sync.
        task.removeValue(Task.TAGS, "a");
        Task parent = newTask(store, "parent");
        task.setObjectValue(Task.PARENT, parent);
        Task gone = newTask(store, "gone");
        task.addObjectValue(Task.LINKS, parent);
        task.addObjectValue(Task.LINKS, gone);
        task.removeObjectValue(Task.LINKS, gone);
        store.deleteObject(gone);

        assertEquals("report", task.toString(Task.TITLE));
        assertEquals(Arrays.asList(parent), task.toObjectList(Task.LINKS, Task.class));
        sync(store);

        Task loaded = only(open(), "report");
        // Equality holds between the original and the reloaded object, though they are different
        // instances, and fails between two different tasks.
        assertNotEquals(task, parent);
        assertEquals(task, loaded);
        assertEquals(3000000000L, loaded.toInt64(Task.SIZE));
        assertEquals(due, loaded.toDate(Task.DUE));
        assertEquals(Arrays.asList(new EnduroLiteral("b")), loaded.literals(model.findProperty(Task.TAGS)));
        // Read as a string, an object property gives the referenced object's oid URI.
        assertEquals(parent.oid.uri, loaded.toString(Task.PARENT));
        assertEquals(1, loaded.toObjectList(Task.LINKS, Task.class).size());
        assertTrue(query(loaded.objectStore, "=", "gone").isEmpty());
    }

    @Test
    public void objectRules() throws Exception {
        Task task = newTask(store, "rules");
        task.setValue(Task.SIZE, 7);
        assertEquals(7, task.toInt(Task.SIZE));
        // Reading an int from a property that was never set gives 0, not an error.
        assertEquals(0, task.toInt(Task.DUE));
        task.addValue(Task.TAGS, "a");
        task.addValue(Task.TAGS, "b");
        // setValue on a property holding a and b replaces both values, leaving only c.
        task.setValue(Task.TAGS, "c");
        assertEquals(Arrays.asList(new EnduroLiteral("c")), task.literals(model.findProperty(Task.TAGS)));

        // Removing a value the object does not hold must queue no delta, so the count of pending
        // deltas stays the same.
        int queued = store.deltas.size();
        task.removeValue(Task.TAGS, "absent");
        assertEquals(queued, store.deltas.size());

        // open() returns a separate store instance, so an object created there counts as foreign,
        // and referencing it in any of the three ways throws.
        Task foreign = newTask(open(), "foreign");
        assertThrows(EnduroException.class, () -> task.setObjectValue(Task.PARENT, foreign));
        assertThrows(EnduroException.class, () -> task.addObjectValue(Task.LINKS, foreign));
        assertThrows(EnduroException.class, () -> task.removeObjectValue(Task.LINKS, foreign));

        sync(store);
        Task loaded = only(open(), "rules");
        assertEquals(Arrays.asList(new EnduroLiteral("c")), loaded.literals(model.findProperty(Task.TAGS)));
    }

    @Test
    public void namesObjects() throws Exception {
        Await<Task> home = new Await<>();
        store.getOrCreateNamedObject("home", Task.class, home);
        Await<Task> again = new Await<>();
        store.getOrCreateNamedObjectAsync("home", Task.class, again);
        // Both forms of getOrCreate return the very same cached instance for one name.
        assertSame(home.result(), again.result());

        Task work = newTask(store, "work");
        store.setNamedObject("work", work);
        store.setNamedObject("spare", work);
        // deleteNamedObject and deleteObjectName each drop a name. Asking for home again gives a
        // new object at once, and after the reopen below spare gives a new object while work still
        // keeps its title.
        store.deleteNamedObject("spare");
        store.deleteObjectName("home");
        Await<Task> newHome = new Await<>();
        store.getOrCreateNamedObject("home", Task.class, newHome);
        assertNotEquals(home.result(), newHome.result());
        store.deleteObjectName("home");

        Task gone = newTask(store, "gone");
        store.setNamedObject("gone", gone);
        // The name gone now points at a deleted object, so getOrCreate has to build a new one.
        // With Task.Unbuildable that ends in a failure through the callback, and with Task it
        // yields a new object.
        store.deleteObject(gone);
        Await<Task.Unbuildable> unbuildable = new Await<>();
        store.getOrCreateNamedObject("gone", Task.Unbuildable.class, unbuildable);
        unbuildable.error();
        Await<Task> replaced = new Await<>();
        store.getOrCreateNamedObject("gone", Task.class, replaced);
        assertNotEquals(gone, replaced.result());
        sync(store);

        EnduroObjectStore reopened = open();
        Await<Task> loaded = new Await<>();
        reopened.getOrCreateNamedObjectAsync("work", Task.class, loaded);
        assertEquals(work, loaded.result());
        assertEquals("work", loaded.result().toString(Task.TITLE));
        Await<Task> spare = new Await<>();
        reopened.getOrCreateNamedObjectAsync("spare", Task.class, spare);
        assertNotEquals(work, spare.result());
    }

    @Test
    public void followsReferences() throws Exception {
        Task task = newTask(store, "task");
        task.setObjectValue(Task.PARENT, newTask(store, "parent"));
        task.addObjectValue(Task.LINKS, newTask(store, "one"));
        task.addObjectValue(Task.LINKS, newTask(store, "two"));
        sync(store);

        Task loaded = only(open(), "task");
        Await<Task> parent = new Await<>();
        // toObject resolves the stored reference to an object of the reopened store.
        loaded.toObject(Task.PARENT, Task.class, parent);
        assertEquals("parent", parent.result().toString(Task.TITLE));
        Await<List<Task>> links = new Await<>();
        loaded.toObjectListAsync(Task.LINKS, Task.class, links);
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), titles(links.result()));
        Await<Task> none = new Await<>();
        // toObject on a property that holds no reference reports null through success, not through
        // failed.
        loaded.toObject(Task.DUE, Task.class, none);
        assertNull(none.result());
    }

    @Test
    public void queriesObjectsOfAClass() throws Exception {
        newTask(store, "alpha");
        newTask(store, "beta");
        newTask(store, "gamma");
        // A Project titled beta is not returned by Task queries, since only() below still finds
        // exactly one beta.
        store.newObject(Task.Project.class).setValue(Task.TITLE, "beta");
        sync(store);
        EnduroObjectStore reopened = open();

        assertEquals("beta", only(reopened, "beta").toString(Task.TITLE));
        Await<List<Task>> recursive = new Await<>();
        // The recursive query takes the EnduroClass from the model, not the Java class.
        reopened.queryObjectsRecursiveAsync(model.findClass(Task.class), Task.TITLE, "=", "gamma", recursive);
        assertEquals(new HashSet<>(Arrays.asList("gamma")), titles(recursive.result()));
        assertEquals(new HashSet<>(Arrays.asList("alpha", "gamma")), titles(query(reopened, "<>", "beta")));
        // Titles compare as strings: beta and gamma sort after b, and alpha does not.
        assertEquals(new HashSet<>(Arrays.asList("beta", "gamma")), titles(query(reopened, ">", "b")));
        // LIKE takes % as a wildcard, so %mm% matches only gamma.
        assertEquals(new HashSet<>(Arrays.asList("gamma")), titles(query(reopened, "LIKE", "%mm%")));
        assertTrue(query(reopened, "=", "delta").isEmpty());
        // A class that was never declared is refused by a throw from the call itself, before any
        // callback.
        assertThrows(EnduroException.class, () -> reopened.queryObjectsAsync(Task.Plain.class, Task.TITLE, "=", "beta", new Await<List<Task.Plain>>()));
    }
}
