/*
 * Called by ConfirmDialog when its positive button is clicked.
 */
package com.ixbezo.mobilesecurity.views;

public interface DialogConfirmListener {
    void onConfirm();
}
