package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.syvarel.hybridx.update.UpdateActivity;
import org.syvarel.hybridx.update.UpdateManager;

/**
 * Activity lifecycle callback listener for HybridX.
 * <p>
 * Manages the global ActivityStack by monitoring activity lifecycle events.
 * Registers new activities to the stack, removes destroyed
 * activities, and notifies the UpdateManager when activities resume.
 * </p>
 * <p>
 * Registered by {@link HybridX#init(Application)}.
 * </p>
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * Called when an activity is created.
     * <p>
     * Registers the activity in the global ActivityStack for tracking.
     * </p>
     *
     * @param activity The created activity instance
     * @param bundle The saved instance state (may be null)
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
        // Activities are pushed in creation order, so the top is the most recently created one,
        // not necessarily the one in the foreground.
        ActivityStack.getInstance().pushActivity(activity);
    }

    /**
     * Called before an activity is started.
     * <p>
     * No action for this event.
     * </p>
     *
     * @param activity The starting activity
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    /**
     * Called when an activity resumes interaction with the user.
     * <p>
     * Passes the activity to the UpdateManager, except for UpdateActivity itself.
     * </p>
     *
     * @param activity The resumed activity
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Every resume except UpdateActivity's own is passed on, including a return to an Activity
        // that already exists.
        if (!(activity instanceof UpdateActivity)) {
            UpdateManager.getInstance().installIfReady(activity);
        }
    }

    /**
     * Called when an activity is no longer in the foreground.
     * <p>
     * No action for this event.
     * </p>
     *
     * @param activity The paused activity
     */
    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    /**
     * Called after an activity has been stopped.
     * <p>
     * No action for this event.
     * </p>
     *
     * @param activity The stopped activity
     */
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * Called to save the activity's instance state.
     * <p>
     * No action for this event.
     * </p>
     *
     * @param activity The activity being saved
     * @param bundle The Bundle to save state in
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    /**
     * Called when an activity is being destroyed.
     * <p>
     * Removes the activity from the ActivityStack.
     * </p>
     *
     * @param activity The destroyed activity
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Removes the entry wherever it sits in the stack, because activities can be destroyed out
        // of creation order.
        ActivityStack.getInstance().removeActivity(activity);
    }
}
