package com.ixbezo.mobilesecurity.backup.model;

/**
 * Holds whether a backup engine is enabled.
 */
public class FlagHolder {
    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }
}
