package com.motorola.avatar.cloud.listener;

/**
 * Receives the download status as a plain int code.
 */
public interface StatusListener {
    /**
     * The download status was changed
     * @param status The new status of the download
     */
	public void statusChanged(final int status);
}
