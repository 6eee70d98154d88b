/*
 * Runs two devices of one account against a stub server. Each Device has its own DeviceContext and
 * store, and its sync first makes that device's data context the one in use. Tests edit objects on
 * one device, sync the pushing device and then the other, and check what each store holds. The
 * cases cover conflicts decided by time, a repeated push, an offline sync, and pulled edits
 * reaching objects already held in memory.
 */
package com.welvomex.endurosync;

import static com.welvomex.endurosync.EnduroObjectStoreTest.newTask;
import static com.welvomex.endurosync.EnduroObjectStoreTest.only;
import static com.welvomex.endurosync.EnduroObjectStoreTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvomex.identio.IdentioConstants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Syncing stores of two devices through the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EnduroSyncTest {
    StubServer server;
    Context context;
    EnduroModel model;

    /** One device: its own data context, preferences and store of the same account. */
    class Device {
        final DeviceContext data;
        final EnduroObjectStore store;

        Device(String name) throws Exception {
            data = new DeviceContext(context, name);
            EnduroSyncClient client = EnduroObjectStoreTest.signIn(new EnduroSync(context, data));
            // use() runs before the store opens, so the open works in this device's data context.
            use();
            Await<EnduroObjectStore> opened = new Await<>();
            client.openObjectStore("work", model, opened);
            store = opened.result();
        }

        /** The app on this device runs: its data context is the one in use. */
        Device use() {
            // Both fields are statics, so whichever device called use() last is the one the next
            // library call runs as. For that reason sync() calls it first.
            IdentioConstants.dataContext = data;
            IdentioConstants.preferences = null;
            return this;
        }

        void sync() throws Exception {
            EnduroObjectStoreTest.sync(use().store);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        IdentioConstants.kApiEndpoint = server.endpoint();
        context = RuntimeEnvironment.getApplication();
        model = Task.model();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncsObjectsToAnotherDevice() throws Exception {
        Device a = new Device("a");
        Device b = new Device("b");
        Task task = newTask(a.store, "shared");
        task.addValue(Task.TAGS, "x");
        a.store.setNamedObject("first", task);
        a.sync();

        // b has no local changes, so its sync only pulls what a pushed, including the name first.
        b.sync();
        Task pulled = only(b.store, "shared");
        assertEquals(task, pulled);
        assertEquals(Arrays.asList(new EnduroLiteral("x")), pulled.literals(model.findProperty(Task.TAGS)));
        Await<Task> named = new Await<>();
        b.store.getOrCreateNamedObjectAsync("first", Task.class, named);
        assertEquals(task, named.result());

        // With its tokens cleared, a still syncs the edit through, so the following sync must
        // obtain a token again.
        a.use().store.clearTokens();
        assertNull(a.store.getToken());
        task.setValue(Task.TITLE, "again");
        a.sync();
        b.sync();
        // pulled is the instance b held before this sync, so the pulled title change is applied to
        // it in place.
        assertEquals("again", pulled.toString(Task.TITLE));
    }

    @Test
    public void laterChangeWinsOnBothAfterABehindPush() throws Exception {
        Device a = new Device("a");
        Device b = new Device("b");
        Task atA = newTask(a.store, "start");
        a.sync();
        b.sync();
        Task atB = only(b.store, "start");

        // Edits happen 5 ms apart in this order: b sets TITLE, a sets SIZE 1, a sets TITLE, b sets
        // SIZE 2. a pushes first, so b is behind, and the merge keeps the later change of each
        // property: TITLE from a and SIZE 2 from b. The final sync of a pulls that result, so both
        // stores and both held objects agree.
        atB.setValue(Task.TITLE, "from b");
        // The sleeps keep the four edits from sharing a time stamp, which would leave no order for
        // the later change to win by.
        Thread.sleep(5);
        atA.setValue(Task.SIZE, 1);
        Thread.sleep(5);
        atA.setValue(Task.TITLE, "from a");
        Thread.sleep(5);
        atB.setValue(Task.SIZE, 2);
        a.sync();
        b.sync();
        a.sync();

        for (Device device : new Device[] { a, b }) {
            Task task = only(device.store, "from a");
            assertEquals(2, task.toInt(Task.SIZE));
        }
        assertEquals(2, atA.toInt(Task.SIZE));
        assertEquals("from a", atB.toString(Task.TITLE));
    }

    @Test
    public void duplicatePushIsTakenAsDone() throws Exception {
        Device a = new Device("a");
        Task task = newTask(a.store, "once");
        a.sync();
        task.setValue(Task.TITLE, "twice");
        // the push lands but its reply is lost, so the next sync sends the same commit again
        a.store.saveLocalChanges();
        a.store.stageLocalCommits();
        a.store.saveSyncState(5);
        a.store.push(a.store.pushCommit());

        a.sync();
        // Once the resend is taken as already done, the push folder is emptied and the state
        // returns to 0, as after a normal push.
        assertEquals(0, a.store.sortedFiles(EnduroObjectStore.kPushDir).length);
        assertEquals(0, a.store.getSyncState());
        Device b = new Device("b");
        b.sync();
        only(b.store, "twice");
    }

    @Test
    public void offlineSyncKeepsChangesForTheNextOne() throws Exception {
        Device a = new Device("a");
        Device b = new Device("b");
        a.sync();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        newTask(a.store, "offline");
        // The offline sync keeps the task in a's store and pushes nothing, so b sees none until a
        // syncs again with the network back.
        a.sync();
        only(a.store, "offline");

        shadowOf(connectivity).setActiveNetworkInfo(network);
        b.sync();
        assertTrue(query(b.store, "=", "offline").isEmpty());
        a.sync();
        b.sync();
        only(b.store, "offline");
    }

    @Test
    public void pulledChangeAndDeleteReachCachedObjects() throws Exception {
        Device a = new Device("a");
        Device b = new Device("b");
        Task keep = newTask(a.store, "keep");
        Task drop = newTask(a.store, "drop");
        a.sync();
        b.sync();
        Task keepAtB = only(b.store, "keep");
        Task dropAtB = only(b.store, "drop");

        keep.setValue(Task.TITLE, "kept");
        a.store.deleteObject(drop);
        a.sync();
        b.sync();
        assertEquals("kept", keepAtB.toString(Task.TITLE));
        // The objects b held before the pull are updated in memory, with modified and deleted set
        // to 1, and the deleted task no longer answers a query.
        assertEquals(1, keepAtB.modified);
        assertEquals(1, dropAtB.deleted);
        assertTrue(query(b.store, "=", "drop").isEmpty());
    }
}
