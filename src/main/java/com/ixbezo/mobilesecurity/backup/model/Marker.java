package com.ixbezo.mobilesecurity.backup.model;

/**
 * Marks a pending backup operation; it carries no data.
 */
public class Marker {
}
