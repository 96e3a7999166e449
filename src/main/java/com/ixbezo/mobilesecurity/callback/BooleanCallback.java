/*
 * Callback that receives a single on/off state when a toggle changes.
 */
package com.ixbezo.mobilesecurity.callback;

public interface BooleanCallback {
    void onToggled(boolean isChecked);
}
