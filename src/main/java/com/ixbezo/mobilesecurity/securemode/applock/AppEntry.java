/*
 * Holds one app's display data for the lock list: its label, package name, an icon URI and a
 * mutable locked flag. Both constructors read the label and icon from the given ApplicationInfo
 * through the PackageManager. The three-argument one also sets the locked flag, which otherwise
 * starts false.
 */
package com.ixbezo.mobilesecurity.securemode.applock;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppEntry {
    protected String label;
    protected String packageName;
    protected Uri iconUri;
    protected boolean locked = false;

    public AppEntry(ApplicationInfo info, PackageManager pm){
        label = info.loadLabel(pm).toString();
        packageName = info.packageName;
        iconUri = Uri.parse("android.resource://" + info.packageName + "/" + info.icon);
    }

    public AppEntry(ApplicationInfo info, PackageManager pm, boolean isLocked){
        this(info,pm);
        locked = isLocked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public Uri getIconUri() {
        return iconUri;
    }
}
