/*
 * Holds the app's DEPRECATION permission name as a string constant.
 */
package com.motorola.avatar;

public final class Manifest {
    public static final class permission {
        public static final String DEPRECATION="com.motorola.avatar.permission.DEPRECATION";
    }
}
