/*
 * Wraps one content child between an optional header above and footer below, and moves all three
 * together by one shared offset. Touches run through track, first from onInterceptTouchEvent and,
 * when the content takes none, from onTouchEvent. Once track calls a gesture a pull, onTouchEvent
 * follows the finger, and a release past barHeight starts a refresh or load-more. A run keeps its
 * bar in view and blocks new pulls until finishRefresh or finishLoadMore clears the flag and later
 * moves everything back.
 */
package org.syvarel.hybridx.views.refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.syvarel.hybridx.views.refresh.api.RefreshHandle;

/**
 * Hosts one content view. Pulling down while the content is at its top starts a refresh, pulling
 * up while it is at its bottom starts a load-more; the header and footer show the state.
 */
public class RefreshLayout extends FrameLayout implements RefreshHandle {

    /**
     * NONE and PULLING show the same first word; RELEASE means the pull has passed barHeight.
     */
    public enum State { NONE, PULLING, RELEASE, RUNNING, FINISHED }

    /** A header or footer that tells the state in words: idle, release, running, finished. */
    public static class StateText extends TextView {
        private final String[] words;

        /**
         * Needs at least four words, in the order idle, release, running, finished; the NONE call
         * sets the idle text at once.
         */
        protected StateText(Context context, String... words) {
            super(context);
            this.words = words;
            setGravity(Gravity.CENTER);
            onStateChanged(State.NONE);
        }

        void onStateChanged(State state) {
            switch (state) {
                case RELEASE:
                    setText(words[1]);
                    break;
                case RUNNING:
                    setText(words[2]);
                    break;
                case FINISHED:
                    setText(words[3]);
                    break;
                default:
                    setText(words[0]);
            }
        }
    }

    public interface OnRefreshListener {
        void onRefresh(@NonNull RefreshHandle refreshLayout);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(@NonNull RefreshHandle refreshLayout);
    }

    private static final int FINISH_DELAY_MS = 300;

    private final int barHeight;
    private final int touchSlop;
    private StateText header;
    private StateText footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableAutoLoadMore = true;

    /** Current pull: positive down (refresh), negative up (load-more). */
    private float offset;
    private float downY;
    private boolean dragging;
    private boolean refreshing;
    private boolean loadingMore;

    public RefreshLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 56 density-independent pixels: at density 3 this is 168 px, which is both the bars'
        // height and the pull distance that arms a run.
        barHeight = (int) (56 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setRefreshHeader(StateText view) {
        header = view;
        // With offset 0, applyOffset moves the header up by barHeight, just above the layout's
        // top.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.TOP));
        applyOffset(0);
    }

    public void setRefreshFooter(StateText view) {
        footer = view;
        // Likewise, the footer is moved down by barHeight, just below the bottom.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, barHeight, Gravity.BOTTOM));
        applyOffset(0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * When on, a load-more starts as soon as the content is dragged up at its bottom.
     */
    public void setEnableAutoLoadMore(boolean enabled) {
        enableAutoLoadMore = enabled;
    }

    /** Starts a refresh as if the user had pulled down. */
    public void autoRefresh() {
        if (header != null && !refreshing && !loadingMore) {
            startRefresh();
        }
    }

    /** Starts a load-more as if the user had pulled up. */
    public void autoLoadMore() {
        if (footer != null && !refreshing && !loadingMore) {
            startLoadMore();
        }
    }

    /** Ends a running refresh. */
    public void finishRefresh() {
        if (refreshing) {
            refreshing = false;
            setState(header, State.FINISHED);
            // The finished text stays for FINISH_DELAY_MS before everything moves back; since
            // refreshing is already false, applyOffset(0) then resets the header to its idle text.
            postDelayed(() -> applyOffset(0), FINISH_DELAY_MS);
        }
    }

    /** Ends a running load-more. */
    public void finishLoadMore() {
        finishLoadMore(0);
    }

    @Override
    public void finishLoadMore(int delayMs) {
        postDelayed(() -> {
            // Checked when the delayed task runs, so a load-more that has already ended by then is
            // left alone.
            if (loadingMore) {
                loadingMore = false;
                setState(footer, State.FINISHED);
                postDelayed(() -> applyOffset(0), FINISH_DELAY_MS);
            }
        }, delayMs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Also reached when the content takes no touches at all.
        if (!dragging && (track(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN)) {
            return header != null || footer != null;
        }
        if (!dragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half of the finger's travel, so the pull feels resistant.
                float pull = (ev.getY() - downY) / 2;
                // A pull toward a missing bar stays at zero.
                if (pull > 0 && header == null || pull < 0 && footer == null) {
                    pull = 0;
                }
                applyOffset(pull);
                StateText bar = pull > 0 ? header : footer;
                setState(bar, Math.abs(pull) >= barHeight ? State.RELEASE : State.PULLING);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a lift at full bar height starts a run; a cancel, or a shorter pull, moves
                // everything back.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= barHeight) {
                    startRefresh();
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && -offset >= barHeight) {
                    startLoadMore();
                } else {
                    applyOffset(0);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Follows a gesture until it becomes a pull: down at the content's top, or up at its bottom.
     *
     * @return true once the gesture is a pull
     */
    private boolean track(MotionEvent ev) {
        // No new pull begins while a refresh or load-more runs.
        if (refreshing || loadingMore) {
            return false;
        }
        View content = getContent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // canScrollVertically(-1) returning false means nothing is above; with no content,
                // both edges count as reached.
                boolean atTop = content == null || !content.canScrollVertically(-1);
                boolean atBottom = content == null || !content.canScrollVertically(1);
                if (dy > touchSlop && header != null && atTop) {
                    dragging = true;
                } else if (dy < -touchSlop && footer != null && atBottom) {
                    // The upward drag is left to the content, and load-more starts at once without
                    // a pull to full height.
                    if (enableAutoLoadMore) {
                        startLoadMore();
                        return false;
                    }
                    dragging = true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    private void startRefresh() {
        refreshing = true;
        // Holding the offset at barHeight keeps the header fully in view during the run.
        applyOffset(barHeight);
        setState(header, State.RUNNING);
        if (refreshListener != null) {
            // The listener runs inside this call, before startRefresh returns.
            refreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        loadingMore = true;
        applyOffset(-barHeight);
        setState(footer, State.RUNNING);
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        }
    }

    /**
     * Returns the first child that is neither bar, so the content may be added before or after
     * them.
     */
    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                return child;
            }
        }
        return null;
    }

    private void applyOffset(float value) {
        offset = value;
        View content = getContent();
        if (content != null) {
            content.setTranslationY(value);
        }
        if (header != null) {
            // When value equals barHeight, the header reaches translation 0 and sits fully inside
            // the top edge.
            header.setTranslationY(value - barHeight);
            // Back at or above zero, a bar that is not running returns to its idle text.
            if (value <= 0 && !refreshing) {
                setState(header, State.NONE);
            }
        }
        if (footer != null) {
            footer.setTranslationY(value + barHeight);
            if (value >= 0 && !loadingMore) {
                setState(footer, State.NONE);
            }
        }
    }

    private static void setState(StateText bar, State state) {
        if (bar != null) {
            bar.onStateChanged(state);
        }
    }
}
