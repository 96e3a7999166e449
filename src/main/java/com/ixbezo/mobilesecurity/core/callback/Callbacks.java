package com.ixbezo.mobilesecurity.core.callback;

/**
 * Callbacks of a fragment's host; it declares none yet.
 */
public interface Callbacks {
}
