/*
 * Runs the Identio sign-in flow and per-resource login against a StubServer that each test starts
 * fresh on a free loopback port. Every test builds its clients through client(), which always uses
 * account acme and app tasks, and builds resource logins through resource(). The tests then check
 * which tokens a client or resource holds after authorize, connect and the clear calls. The stub
 * server keeps the first password it sees for each account/app/username and issues a new random
 * token on every success. So a wrong second password is refused, and no two sign-ins share a
 * token.
 */
package com.welvomex.endurosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welvomex.identio.Identio;
import com.welvomex.identio.IdentioClient;
import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioParameters;
import com.welvomex.identio.IdentioResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Sign-in and resource login against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class IdentioTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        // IdentioConstants holds static state that every client shares, so each test resets
        // preferences and points kApiEndpoint at its own server before it makes any client; port 0
        // lets the system pick a free port.
        IdentioConstants.preferences = null;
        server = new StubServer(0);
        IdentioConstants.kApiEndpoint = server.endpoint();
    }

    @After
    public void tearDown() {
        // The stub's stop(0) ends the server without waiting, and the next test builds a new
        // instance whose token maps start empty.
        server.stop();
    }

    /**
     * Every client signs in as ann of account acme and app tasks, and only the password varies; a
     * caller can still change parms afterwards, as the bob test does.
     */
    static IdentioClient client(String password) {
        IdentioParameters parms = new IdentioParameters();
        parms.account = "acme";
        parms.app = "tasks";
        parms.username = "ann";
        parms.password = password;
        return new Identio(RuntimeEnvironment.getApplication()).createClient(parms);
    }

    /**
     * Only builds the resource login and does not connect it, so its token stays null until
     * connect is called.
     */
    static IdentioResource resource(IdentioClient client, String resource) {
        IdentioResource login = new IdentioResource(client);
        login.resource = resource;
        return login;
    }

    @Test
    public void signsIn() throws Exception {
        IdentioClient client = client("secret");
        Await<IdentioClient> signedIn = new Await<>();
        client.authorizeAsync(signedIn);
        // The callback must hand back the very client that was authorized.
        assertSame(client, signedIn.result());
        assertNotNull(client.getClientToken());
        assertNotNull(client.getLoginToken());

        // Both getters must return null once their tokens are cleared.
        client.clearLoginToken();
        client.clearClientToken();
        assertNull(client.getLoginToken());
        assertNull(client.getClientToken());
    }

    @Test
    public void refusedSignInReportsTheServersMessage() throws Exception {
        // This first sign-in fixes ann's password on the stub server as "secret", because the stub
        // keeps the first password each user gives.
        client("secret").authorize();
        IdentioClient other = client("wrong");
        // other has the same account, app and user as the first client, and login tokens are
        // stored under a key built from those three (see the expired-token test), so it is cleared
        // to force a real password check.
        other.clearLoginToken();
        Await<IdentioClient> refused = new Await<>();
        other.authorizeAsync(refused);
        // The stub replies with Status Error and StatusMsg "Not authorized", and the client
        // reports that message as the cause of the error it passes to the callback.
        assertEquals("Not authorized", refused.error().getCause().getMessage());
        assertNull(other.getLoginToken());
    }

    @Test
    public void logsInToAResource() throws Exception {
        IdentioResource notes = resource(client("secret"), "store/notes");
        Await<IdentioResource> connected = new Await<>();
        notes.connectAsync(connected);
        assertSame(notes, connected.result());
        assertNotNull(notes.token);
        assertEquals(notes.token, notes.getToken());
        // A second resource on the same client has no token until it connects itself, so tokens
        // are held per resource, not per client.
        assertNull(resource(notes.client, "store/files").getToken());

        notes.clearToken();
        assertNull(notes.token);
        assertNull(notes.getToken());
    }

    @Test
    public void clientsOfOneAccountKeepTheirOwnTokens() throws Exception {
        IdentioResource annsNotes = resource(client("secret"), "store/notes");
        annsNotes.connect();
        IdentioClient bob = client("bobs");
        // Renaming the user makes bob a separate user on the stub server, so "bobs" becomes his
        // first and only password, and his tokens are issued apart from ann's.
        bob.parms.username = "bob";
        IdentioResource bobsNotes = resource(bob, "store/notes");
        bobsNotes.connect();
        // Each success on the stub issues a fresh random UUID, so an equal token here would mean
        // one user's stored token was reused for the other.
        assertNotEquals(annsNotes.client.getClientToken(), bob.getClientToken());
        assertNotEquals(annsNotes.client.getLoginToken(), bob.getLoginToken());
        assertNotEquals(annsNotes.token, bobsNotes.token);
    }

    @Test
    public void expiredLoginTokenIsClearedAndConnectTriedAgain() throws Exception {
        IdentioClient client = client("secret");
        // Puts an unknown login token under the key that ann's client reads; the stub answers
        // connect with "Token expired", and connect must then sign in again and retry instead of
        // failing.
        IdentioConstants.saveStringPref("acme/tasks/ann/loginToken", "stale");
        IdentioResource notes = resource(client, "store/notes");
        notes.connect();
        assertNotNull(notes.token);
        assertNotNull(client.getLoginToken());
        // The new login token must replace the stale one.
        assertNotEquals("stale", client.getLoginToken());
    }
}
