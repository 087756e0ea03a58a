/*
 * Holds the permission name constant for receiving Mi push messages.
 */
package com.synetix.joywok;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.synetix.bjeit.permission.MIPUSH_RECEIVE";
    }
}
