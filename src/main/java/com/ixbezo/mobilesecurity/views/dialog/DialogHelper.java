/*
 * Wraps an inflated layout in a title-less Dialog as wide as the window. build() is the step that
 * inflates and creates; until it runs, view and dialog are null, so getView returns null and show,
 * dismiss and isShowing throw NullPointerException.
 */
package com.ixbezo.mobilesecurity.views.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog around a layout: create(context).setLayout(..).setCancelable(..).build(), then
 * getView() to reach its views before show().
 */
public class DialogHelper {
    private final Context context;
    private DialogLayout layout;
    /**
     * The dialog can be cancelled unless setCancelable(false) comes before build, which copies
     * this value.
     */
    private boolean cancelable = true;
    private Dialog dialog;
    private View view;

    private DialogHelper(Context context) {
        this.context = context;
    }

    public static DialogHelper create(Context context) {
        return new DialogHelper(context);
    }

    public DialogHelper setLayout(DialogLayout layout) {
        this.layout = layout;
        return this;
    }

    public DialogHelper setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogHelper build() {
        // Inflated with no parent, so the root's own layout parameters are dropped; the window
        // width set below takes their place.
        view = LayoutInflater.from(context).inflate(layout.layoutRes, null);
        dialog = new Dialog(context);
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(cancelable);
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
