package org.syvarel.hybridx;

import android.app.Activity;

import java.util.Stack;

/**
 * Activity stack manager for global Activity lifecycle tracking.
 * <p>
 * Singleton class that maintains a stack of all running activities in
 * push/pop order. Provides methods to push (create), pop/remove (destroy),
 * and peek at activities on the stack.
 * </p>
 * <p>
 * This stack is managed by {@link ActivityLifecycleListener}.
 * </p>
 */
public class ActivityStack {

    /**
     * The stack of activities (LIFO order).
     * <p>
     * Activities are pushed when created and removed when destroyed.
     * </p>
     */
    private Stack<Activity> activityStack;

    /**
     * Private constructor for singleton pattern.
     * <p>
     * Initializes the activity stack using a Stack data structure.
     * </p>
     */
    private ActivityStack() {
        // java.util.Stack extends Vector, so each single call is synchronized. A sequence such as
        // checking getActivityCount() and then calling peekActivity() is not atomic.
        activityStack = new Stack<>();
    }

    /**
     * Holder class for singleton instance.
     * <p>
     * Implements lazy initialization pattern for thread-safe singleton.
     * </p>
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance() call. JVM class initialization guarantees a single
         * instance.
         */
        private static final ActivityStack instance = new ActivityStack();
    }

    /**
     * Gets the singleton ActivityStack instance.
     *
     * @return The ActivityStack singleton instance
     */
    public static ActivityStack getInstance() {
        return ActivityStack.InstanceHolder.instance;
    }

    /**
     * Pushes an activity onto the stack.
     * <p>
     * Called when a new activity is created (via {@link ActivityLifecycleListener}).
     * </p>
     *
     * @param activity The activity to push
     * @return The activity that was pushed
     */
    public Activity pushActivity(Activity activity) {
        // Does not check for duplicates. The same Activity pushed twice appears twice.
        return activityStack.push(activity);
    }

    /**
     * Pops and returns the top activity from the stack.
     * <p>
     * Removes the activity from the stack and returns it.
     * Throws EmptyStackException if the stack is empty.
     * </p>
     *
     * @return The popped activity (top of stack)
     * @throws java.util.EmptyStackException if the stack is empty
     */
    public Activity popActivity() {
        return activityStack.pop();
    }

    /**
     * Gets the top activity without removing it from the stack.
     * <p>
     * Returns the current top activity without modifying the stack.
     * Throws EmptyStackException if the stack is empty.
     * </p>
     *
     * @return The top activity on the stack
     * @throws java.util.EmptyStackException if the stack is empty
     */
    public Activity peekActivity() {
        // Before any Activity has been created this throws, so check getActivityCount() first when
        // the stack may be empty.
        return activityStack.peek();
    }

    /**
     * Gets the number of activities on the stack.
     *
     * @return The number of activities currently on the stack
     */
    public int getActivityCount() {
        return activityStack.size();
    }

    /**
     * Removes a specific activity from the stack.
     * <p>
     * Called when an activity is destroyed (via {@link ActivityLifecycleListener}).
     * Searches for the activity in the stack and removes it.
     * </p>
     *
     * @param activity The activity to remove
     * @return {@code true} if the activity was found and removed; {@code false} otherwise
     */
    public boolean removeActivity(Activity activity) {
        // Removes only the first matching entry. Returns false for an Activity that was never
        // pushed, such as one created before HybridX.init().
        return activityStack.remove(activity);
    }
}
