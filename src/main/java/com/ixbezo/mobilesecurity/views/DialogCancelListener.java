/*
 * Called by ConfirmDialog when its negative button is clicked.
 */
package com.ixbezo.mobilesecurity.views;

public interface DialogCancelListener {
    void onCancel();
}
