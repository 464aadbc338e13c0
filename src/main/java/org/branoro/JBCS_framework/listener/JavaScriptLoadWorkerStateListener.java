/*
 * Callbacks for each load-worker state, called by JavaScriptListerner's state listener whenever
 * the state changes.
 */
package org.branoro.JBCS_framework.listener;

public interface JavaScriptLoadWorkerStateListener {
    public void onSuccessedListener();
    public void onScheduledListener();
    public void onRunningListener();
    public void onReadyListener();
    public void onFailedListener();
    public void onCancelledListener();
}
