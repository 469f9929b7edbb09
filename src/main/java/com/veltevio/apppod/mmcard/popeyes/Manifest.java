/*
 * Holds one permission name constant under this app's package, inside a nested permission class.
 */
package com.veltevio.apppod.mmcard.popeyes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veltevio.apppod.mmcard.popeyes.permission.C2D_MESSAGE";
    }
}
