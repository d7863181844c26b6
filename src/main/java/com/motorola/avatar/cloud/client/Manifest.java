package com.motorola.avatar.cloud.client;

/**
 * Mirrors the shape of Android's Manifest.permission, so references read
 * Manifest.permission.C2D_MESSAGE.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Android permission for receiving C2DM messages from GCM server,
         * in this case it is com.motorola.avatar.cloud.client.permission.C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "com.motorola.avatar.cloud.client.permission.C2D_MESSAGE";
    }
}
