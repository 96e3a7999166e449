/*
 * Collects a ConfirmDialog's texts and listeners; the fields are package-private so ConfirmDialog
 * reads them directly, and each setter returns this for chaining.
 */
package com.ixbezo.mobilesecurity.views;

import android.content.Context;

/**
 * What a ConfirmDialog shows: a title, a message and two buttons.
 */
public class ConfirmDialogBuilder {
    final Context context;
    /**
     * Fields that are never set stay null and are passed to the AlertDialog as they are.
     */
    String title;
    String message;
    String positiveText;
    String negativeText;
    DialogConfirmListener confirmListener;
    DialogCancelListener cancelListener;

    public ConfirmDialogBuilder(Context context) {
        this.context = context;
    }

    public ConfirmDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the text and listener together; a second call replaces both.
     */
    public ConfirmDialogBuilder setPositiveButton(String text, DialogConfirmListener listener) {
        this.positiveText = text;
        this.confirmListener = listener;
        return this;
    }

    public ConfirmDialogBuilder setNegativeButton(String text, DialogCancelListener listener) {
        this.negativeText = text;
        this.cancelListener = listener;
        return this;
    }
}
