/*
 * Turns a ConfirmDialogBuilder into an AlertDialog in the constructor; show() displays it. The
 * texts are copied then, but the listeners are read from the builder at each click, so a listener
 * set on the builder afterwards still takes effect.
 */
package com.ixbezo.mobilesecurity.views;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A dialog built from a ConfirmDialogBuilder. Either button closes it; the positive one calls
 * onConfirm, the negative one onCancel when it has a listener.
 */
public class ConfirmDialog {
    /**
     * Created once in the constructor; show() reuses this same dialog.
     */
    private final AlertDialog dialog;

    public ConfirmDialog(final ConfirmDialogBuilder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setMessage(builder.message)
                .setPositiveButton(builder.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Read through the builder at click time, so the null check happens then
                        // rather than at construction.
                        if (builder.confirmListener != null) {
                            builder.confirmListener.onConfirm();
                        }
                    }
                })
                .setNegativeButton(builder.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (builder.cancelListener != null) {
                            builder.cancelListener.onCancel();
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
