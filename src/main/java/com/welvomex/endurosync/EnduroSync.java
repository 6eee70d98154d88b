/*
 * Subclass of Identio whose createClient returns an EnduroSyncClient bound to this instance; the
 * two-context constructor also stores the second context in the static
 * IdentioConstants.dataContext.
 */
package com.welvomex.endurosync;

import android.content.Context;

import com.welvomex.identio.Identio;
import com.welvomex.identio.IdentioConstants;
import com.welvomex.identio.IdentioParameters;

public class EnduroSync extends Identio {

    public EnduroSync(Context context) {
        super(context);
    }

    public EnduroSync(Context context, Context isolated) {

        super(context);

        IdentioConstants.dataContext = isolated;
    }

    @Override
    public EnduroSyncClient createClient(IdentioParameters parms) {
        return new EnduroSyncClient(this, parms);
    }



}
