package com.ixbezo.mobilesecurity.views.dialog;

/**
 * The layout resource that a DialogHelper shows.
 */
public class DialogLayout {
    final int layoutRes;

    public DialogLayout(int layoutRes) {
        this.layoutRes = layoutRes;
    }
}
