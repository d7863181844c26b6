package com.motorola.avatar;

// Thread with an empty body.
final class CrashMonitorThread extends Thread {

    /**
     * run returns immediately, so the thread ends as soon as it starts.
     */
    @Override
    public void run() {
    }
}
