package com.welvomex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welvomex.endurosync.EnduroException;
import com.welvomex.endurosync.EnduroModel;
import com.welvomex.endurosync.EnduroObjectStore;
import com.welvomex.endurosync.EnduroSync;
import com.welvomex.endurosync.EnduroSyncClient;
import com.welvomex.endurosync.IEnduroAsync;
import com.welvomex.identio.IIdentioAsync;
import com.welvomex.identio.IdentioClient;
import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioException;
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
 * read a named note, follow its link and query notes by title.
 *
 * Run: mvn -B -q test -Dtest=EnduroSyncExample
 */
@RunWith(RobolectricTestRunner.class)
public class EnduroSyncExample {

    /** What a callback brings; waiting for it runs the app's main looper, where callbacks come. */
    static class Result<T> implements IEnduroAsync<T>, IIdentioAsync<T> {
        boolean done;
        T value;
        IdentioException error;

        public void success(T result) {
            value = result;
            done = true;
        }

        public void failed(EnduroException ex) {
            failed((IdentioException) ex);
        }

        public void failed(IdentioException ex) {
            error = ex;
            done = true;
        }

        T get() throws Exception {
            while (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(2);
            }
            if (error != null) throw error;
            return value;
        }
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(0);
        IdentioConstants.kApiEndpoint = server.endpoint();
        Context context = RuntimeEnvironment.getApplication();

        IdentioParameters parms = new IdentioParameters();
        parms.account = "example";
        parms.app = "notes";
        parms.username = "ann";
        parms.password = "secret";
        EnduroSyncClient client = new EnduroSync(context).createClient(parms);
        Result<IdentioClient> signedIn = new Result<>();
        client.authorizeAsync(signedIn);
        System.out.println("signed in as " + signedIn.get().parms.username + " at " + server.endpoint());

        EnduroModel model = new EnduroModel("http://welvomex.example/notes/");
        model.declareObject(Note.class);
        Result<EnduroObjectStore> opened = new Result<>();
        client.openObjectStore("notes", model, opened);
        EnduroObjectStore store = opened.get();

        Note groceries = store.newObject(Note.class);
        groceries.setValue(Note.TITLE, "Groceries");
        groceries.setValue(Note.DUE, new Date(1798761600000L));
        groceries.addValue(Note.TAGS, "home");
        groceries.addValue(Note.TAGS, "weekly");
        Note plan = store.newObject(Note.class);
        plan.setValue(Note.TITLE, "Plan the week");
        plan.setValue(Note.DUE, new Date(1798675200000L));
        plan.addValue(Note.TAGS, "work");
        plan.setObjectValue(Note.LINK, groceries);
        store.setNamedObject("today", plan);
        Result<EnduroObjectStore> pushed = new Result<>();
        store.sync(pushed);
        pushed.get();
        System.out.println("created and synced 2 notes");

        Result<EnduroObjectStore> reset = new Result<>();
        client.openAndResetObjectStore("notes", model, reset);
        store = reset.get();
        Result<EnduroObjectStore> pulled = new Result<>();
        store.sync(pulled);
        pulled.get();
        System.out.println("reset the local store and pulled it back from the server");

        Result<Note> today = new Result<>();
        store.getOrCreateNamedObjectAsync("today", Note.class, today);
        Note note = today.get();
        System.out.println("named note today: " + note);

        Result<Note> linked = new Result<>();
        note.toObject(Note.LINK, Note.class, linked);
        System.out.println("its link: " + linked.get());

        Result<List<Note>> found = new Result<>();
        store.queryObjectsAsync(Note.class, Note.TITLE, "=", "Groceries", found);
        for (Note each : found.get()) {
            System.out.println("query title = Groceries: " + each);
        }
        server.stop();
    }
}
