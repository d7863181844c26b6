/*
 * Declares analytics callbacks for a session launch, each stage of a doodle download keyed by its
 * id, an invalid download reason, exceptions and session completion, and nests a default
 * implementation of all of them.
 */
package com.motorola.avatar.cloud.facade;

import android.content.Context;

public interface AnalyticsFacade {
    /**
     * Passed to downloadInvalid, which, unlike the other download callbacks, carries only this
     * reason and no doodle id.
     */
    enum DownloadInvalidReason {STATUS_FAILED_UNPACK_STORAGE, STATUS_FAILED_UNPACK_VERIFY, STATUS_FAILED_UNPACK_UNKNOWN};
    enum SessionType {CLOUD, ERROR};
    
    public void sessionLaunched(Context context, SessionType type);
    
    public void downloadInitiated(long doodleId);
    public void downloadFailed(long doodleId, String errorCode);
    public void downloadCompleted(long doodleId, long totalTime, long totalDownloadTime);
    
    public void downloadVerified(long doodleId);
    public void downloadBlacklisted(long doodleId);
    public void downloadInvalid(DownloadInvalidReason reason);
    
    public void sendException(String description, boolean fatal);
    
    public void sendSessionComplete();
    
    /**
     * Every method body is empty, so calls through this class record nothing.
     */
    class DefaultAnalyticsFacade implements AnalyticsFacade {
        public void sessionLaunched(Context context, SessionType type) {}
        public void downloadInitiated(long doodleId) {}
        public void downloadFailed(long doodleId, String errorCode) {}
        public void downloadCompleted(long doodleId, long totalTime, long totalDownloadTime) {}
        public void downloadVerified(long doodleId) {}
        public void downloadBlacklisted(long doodleId) {}
        public void downloadInvalid(DownloadInvalidReason reason) {}
        public void sendException(String description, boolean fatal) {}
        public void sendSessionComplete() {}
    }
}
