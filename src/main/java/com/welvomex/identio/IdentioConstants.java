package com.welvomex.identio;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Constants for use throughout the client and maintained here.
 *
 */
public class IdentioConstants
{
    public static String kUserAgent="EnduroSync-Android";
    public static String kApiEndpoint="https://api.example/";
    public static String kStatusTokenExpired="Token expired";
    public static String kStatusNotAuthorized="Not authorized";

    /**
     * Context of application
     */
    public static Context context=null;
    /**
     * dataContext decides where preferences are stored, and it may differ from context.
     */
    public static Context dataContext=null;
    private static Object lock=new Object();
    public static SharedPreferences preferences;

    /**
     * Return true if the data context differs from the application context.
     *
     * @return
     */
    public static boolean isTesting()
    {
        // This is a reference comparison: distinct context objects count as testing.
        return (context!=dataContext);
    }


    /**
     * Return the URL for the given API method.
     *
     * @param method
     * @return
     */
    public static String url(String method)
    {
        return kApiEndpoint+method;
    }


    /**
     * Save preference string
     *
     * @param key
     * @param value
     */
    public static void saveStringPref(String key, String value)
    {
        // Without a data context, writes are dropped and reads return null or 0. Tokens then live
        // only in memory.
        if (dataContext==null) return;

        SharedPreferences.Editor editor=getSharedPreferences().edit();
        editor.putString(key,value);
        // commit writes synchronously, so a saved token is on disk once this returns.
        editor.commit();
    }


    /**
     * Delete the preference key
     *
     * @param key
     */
    public static void clearPref(String key)
    {
        if (dataContext==null) return;

        SharedPreferences.Editor editor=getSharedPreferences().edit();
        editor.remove(key);
        editor.commit();
    }


    /**
     * Save int preference
     */
    public static void saveIntPref(String key, int value)
    {
        if (dataContext==null) return;

        SharedPreferences.Editor editor=getSharedPreferences().edit();
        editor.putInt(key,value);
        editor.commit();
    }


    /**
     * Fetch string preference
     *
     * @param key
     * @return
     */
    public static String getStringPref(String key)
    {
        if (dataContext==null) return null;
        return getSharedPreferences().getString(key,null);
    }


    /**
     * Fetch int preference
     *
     * @param key
     * @return
     */
    public static int getIntPref(String key)
    {
        if (dataContext==null) return 0;
        // A missing key also reads as 0, so a stored 0 and an absent key look the same.
        return getSharedPreferences().getInt(key,0);
    }


    /**
     * Access preferences for the application
     *
     * @return
     */
    public static SharedPreferences getSharedPreferences()
    {
        // The lock guards creation. The first dataContext seen fixes the preference file, and
        // later changes to dataContext do not affect it.
        synchronized(lock) {
            if (preferences==null)
                preferences=dataContext.getSharedPreferences("endurosync",Context.MODE_PRIVATE);
        }
        return preferences;
    }
}
