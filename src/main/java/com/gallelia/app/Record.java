package com.gallelia.app;

/**
 * Mutable holder with no checks; fields start as null, 0 and false.
 */
public final class Record {
    public String name;
    public long size;
    public boolean enabled;
}
