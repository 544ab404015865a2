package org.syvarel.hybridx.views.refresh.api;

/**
 * What a refresh or load-more listener may do with the layout that called it.
 */
public interface RefreshHandle {

    /**
     * Ends a running load-more after the given delay.
     *
     * @param delayMs milliseconds to wait
     */
    void finishLoadMore(int delayMs);
}
