/*
 * Holds the state shared by Identio clients. It stores the context in IdentioConstants so that
 * tokens can be kept in preferences, builds one EnduroHttp with the Identio user agent, and owns a
 * single-thread executor, so async authorize and connect calls run one at a time.
 */
package com.welvomex.identio;

import android.content.Context;
import android.net.ConnectivityManager;

import com.welvomex.endurosync.EnduroHttp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Identio {
    public ConnectivityManager connManager;
    public EnduroHttp http;
    public ExecutorService executor;

    public Identio(Context context)
    {
        IdentioConstants.context=context;
        // With both contexts the same, isTesting returns false, and the preference helpers stop
        // returning early.
        IdentioConstants.dataContext=context;
        this.http=new EnduroHttp(IdentioConstants.kUserAgent);
        this.executor= Executors.newSingleThreadExecutor();
        this.connManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    public IdentioClient createClient(IdentioParameters parms) {
        return new IdentioClient(this,parms);
    }
}
