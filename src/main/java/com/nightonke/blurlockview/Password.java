package com.nightonke.blurlockview;

/**
 * The kinds of password a BlurLockView takes.
 */
public enum Password {
    NUMBER
}
