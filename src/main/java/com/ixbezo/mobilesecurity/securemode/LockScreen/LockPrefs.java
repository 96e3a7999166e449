/*
 * Reads and writes lock state in SharedPreferences, with each value in its own private file. The
 * values are the lock password, the last app and last unlocked app, and a list-changed flag. Every
 * write uses commit, so the value is on disk when the call returns.
 */
package com.ixbezo.mobilesecurity.securemode.LockScreen;

import android.content.Context;
import android.content.SharedPreferences;

public class LockPrefs {

    public static void saveLastApp(Context context, String packageName){
        SharedPreferences prefs = context.getSharedPreferences("KEY_LAST_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_LAST_APP", packageName);
        editor.commit();
    }

    /**
     * Reads the file written by saveLastUnlocked, not the one written by saveLastApp, though both
     * use the key "KEY_LAST_APP". Returns an empty string when nothing is saved.
     */
    public static String getLastUnlockedApp(Context context){
        SharedPreferences prefs = context.getSharedPreferences("KEY_LAST_UNLOCK", Context.MODE_PRIVATE);
        return prefs.getString("KEY_LAST_APP", "");
    }

    public static void saveLastUnlocked(Context context, String packageName){
        SharedPreferences prefs = context.getSharedPreferences("KEY_LAST_UNLOCK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_LAST_APP", packageName);
        editor.commit();
    }

    /**
     * Returns an empty string when no password has been saved.
     */
    public static String getPass(Context context){
        SharedPreferences prefs = context.getSharedPreferences("KEY_PASS", Context.MODE_PRIVATE);
        return prefs.getString("KEY_PASS", "");
    }

    public static void savePass(Context context, String pass){
        SharedPreferences prefs = context.getSharedPreferences("KEY_PASS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_PASS", pass);
        editor.commit();
    }
    /**
     * The flag is stored as an int, 1 or 0. It defaults to 1, so this returns true until
     * setListChanged(false) has run.
     */
    public static boolean isListChanged(Context context){
        SharedPreferences prefs = context.getSharedPreferences("KEY_LIST_CHANGE", Context.MODE_PRIVATE);
        int ret = prefs.getInt("KEY_LIST_CHANGE", 1);
        if(ret == 1) return true;
        return false;
    }
    public static void setListChanged(Context context, boolean isChanged){
        SharedPreferences prefs = context.getSharedPreferences("KEY_LIST_CHANGE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if(isChanged){
            editor.putInt("KEY_LIST_CHANGE", 1);
        }
        else{
            editor.putInt("KEY_LIST_CHANGE", 0);
        }
        editor.commit();
    }
}
