/*
 * Runs a whole client session against a stub server in one test: it signs in, opens a store for a
 * one-class model, creates two linked notes and names one, pushes them, then discards the local
 * copy and pulls it back. The later reads of the named note, its link and a title query are served
 * from the pulled copy. That shows names, references and values all crossed the server. Every
 * asynchronous call is handed an Await, and its result is awaited before the next step, which
 * keeps the steps in order.
 */
package com.welvomex.example;

import android.content.Context;

import com.welvomex.endurosync.Await;
import com.welvomex.endurosync.EnduroModel;
import com.welvomex.endurosync.EnduroObjectStore;
import com.welvomex.endurosync.EnduroSync;
import com.welvomex.endurosync.EnduroSyncClient;
import com.welvomex.identio.IdentioClient;
import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioParameters;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * An app's use of the library from start to end, run under Robolectric against the stub server:
 * sign in, declare a model, create notes, sync them, reset the store and pull them back, then
 * read a named note, follow its link and query notes by title. Await, from the tests, waits for
 * each callback by running the app's main looper, where the callbacks come.
 *
 * Run: mvn -B -q test -Dtest=EnduroSyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class EnduroSyncExample {
    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(0);
        // The endpoint is a static, so it is set before the client is created and signs in against
        // this server.
        IdentioConstants.kApiEndpoint = server.endpoint();
        Context context = RuntimeEnvironment.getApplication();

        IdentioParameters parms = new IdentioParameters();
        parms.account = "example";
        parms.app = "notes";
        parms.username = "ann";
        parms.password = "secret";
        EnduroSyncClient client = new EnduroSync(context).createClient(parms);
        Await<IdentioClient> signedIn = new Await<>();
        // result() on this Await blocks until authorization reports, and a failed sign-in is
        // thrown there and ends the run.
        client.authorizeAsync(signedIn);
        System.out.println("signed in as " + signedIn.result().parms.username + " at " + server.endpoint());

        // The URI is the model's namespace, and declareObject registers Note from its annotations.
        // The same model is passed to both opens below.
        EnduroModel model = new EnduroModel("http://welvomex.example/notes/");
        model.declareObject(Note.class);
        Await<EnduroObjectStore> opened = new Await<>();
        client.openObjectStore("notes", model, opened);
        EnduroObjectStore store = opened.result();

        Note groceries = store.newObject(Note.class);
        groceries.setValue(Note.TITLE, "Groceries");
        groceries.setValue(Note.DUE, new Date(1798761600000L));
        groceries.addValue(Note.TAGS, "home");
        groceries.addValue(Note.TAGS, "weekly");
        Note plan = store.newObject(Note.class);
        plan.setValue(Note.TITLE, "Plan the week");
        plan.setValue(Note.DUE, new Date(1798675200000L));
        plan.addValue(Note.TAGS, "work");
        // LINK holds a reference to groceries, an object of the same store, so the pull below must
        // restore it as a link that toObject can follow.
        plan.setObjectValue(Note.LINK, groceries);
        store.setNamedObject("today", plan);
        Await<EnduroObjectStore> pushed = new Await<>();
        store.sync(pushed);
        // The push has to finish before the reset, since the reset empties the local store and the
        // pull can only restore what reached the server.
        pushed.result();
        System.out.println("created and synced 2 notes");

        Await<EnduroObjectStore> reset = new Await<>();
        // This replaces the instance held in store with an empty local store of the same name, so
        // the sync after it has nothing to push and only pulls.
        client.openAndResetObjectStore("notes", model, reset);
        store = reset.result();
        Await<EnduroObjectStore> pulled = new Await<>();
        store.sync(pulled);
        pulled.result();
        System.out.println("reset the local store and pulled it back from the server");

        Await<Note> today = new Await<>();
        // The name today was set on plan before the push, so after the pull it resolves to that
        // note instead of creating one.
        store.getOrCreateNamedObjectAsync("today", Note.class, today);
        Note note = today.result();
        System.out.println("named note today: " + note);

        Await<Note> linked = new Await<>();
        note.toObject(Note.LINK, Note.class, linked);
        System.out.println("its link: " + linked.result());

        Await<List<Note>> found = new Await<>();
        store.queryObjectsAsync(Note.class, Note.TITLE, "=", "Groceries", found);
        for (Note each : found.result()) {
            System.out.println("query title = Groceries: " + each);
        }
        // The server stops only after the last callback has been awaited.
        server.stop();
    }
}
