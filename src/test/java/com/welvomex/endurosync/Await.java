/*
 * Turns the library's callbacks into blocking results for tests: the test passes an Await to an
 * async call, and result() or error() then runs the main looper until success or failed sets done.
 */
package com.welvomex.endurosync;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvomex.identio.IIdentioAsync;
import com.welvomex.identio.IdentioException;

/**
 * A callback the tests wait on: it idles the main looper, where the library's async calls report,
 * until success or failed has come.
 */
public class Await<T> implements IEnduroAsync<T>, IIdentioAsync<T> {
    private boolean done;
    private T result;
    private IdentioException error;

    public void success(T result) {
        this.result = result;
        done = true;
    }

    public void failed(EnduroException ex) {
        // The failure is cast and routed to the IdentioException overload, so both callback
        // interfaces keep their failure in the same field.
        failed((IdentioException) ex);
    }

    public void failed(IdentioException ex) {
        error = ex;
        done = true;
    }

    /** The result; a failure is thrown. */
    public T result() throws Exception {
        if (waitDone() != null) throw error;
        return result;
    }

    /** The failure, which must come. */
    IdentioException error() throws Exception {
        if (waitDone() == null) throw new AssertionError("succeeded with " + result);
        return error;
    }

    private IdentioException waitDone() throws InterruptedException {
        // The 30-second limit turns a callback that never comes into an assertion failure instead
        // of a hung test. The 2 ms sleep lets other threads progress between idles.
        long end = System.currentTimeMillis() + 30000;
        while (!done) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no callback came");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return error;
    }
}
