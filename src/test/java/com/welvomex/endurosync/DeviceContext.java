/*
 * Gives one process several data areas by prefixing folder and preference names with the device
 * name. For example, device a asking getDir for x gets a_x. Only these two lookups are redirected,
 * and every other call reaches the base context unchanged.
 */
package com.welvomex.endurosync;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;

/** A separate data context, with its own folders and preferences, as another device has. */
class DeviceContext extends ContextWrapper {
    private final String device;

    DeviceContext(Context base, String device) {
        super(base);
        this.device = device;
    }

    @Override
    public File getDir(String name, int mode) {
        return super.getDir(device + "_" + name, mode);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(device + "_" + name, mode);
    }
}
