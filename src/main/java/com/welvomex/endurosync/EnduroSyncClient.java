/*
 * Opens object stores: each call builds an EnduroObjectStore for the given id and model, the reset
 * variant passing true, and leaves initialization and delivery of the store to the async callback.
 */
package com.welvomex.endurosync;

import com.welvomex.identio.IdentioClient;
import com.welvomex.identio.IdentioParameters;

public class EnduroSyncClient extends IdentioClient {

    public EnduroSync sync;

    public void openObjectStore(String storeId, EnduroModel model, IEnduroAsync<EnduroObjectStore> async) {
        EnduroObjectStore store = new EnduroObjectStore(this, storeId, model);
        store.initializeAsync(async);
    }

    public void openAndResetObjectStore(String storeId, EnduroModel model, IEnduroAsync<EnduroObjectStore> async) {
        EnduroObjectStore store = new EnduroObjectStore(this, storeId, model, true);
        store.initializeAsync(async);
    }

    public EnduroSyncClient(EnduroSync sync, IdentioParameters parms) {
        super(sync, parms);

        this.sync = sync;

    }

}
