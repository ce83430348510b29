package views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;

/**
 * Slides the floating add button out while the list scrolls down and back in when it scrolls up.
 * {@link #hide()} keeps it out, whatever the scrolling, until {@link #show()}.
 */
public class FabScrollController implements AbsListView.OnScrollListener {
    private final ImageView fab;
    private final Interpolator interpolator;
    private boolean held;
    /**
     * Whether the button is out or moving out; slide returns early when asked for the side it is
     * already on.
     */
    private boolean hidden;
    private boolean scrolling;
    /**
     * Position at the previous onScroll, compared to tell the direction.
     */
    private int lastFirst;
    private int lastTop;

    public FabScrollController(ImageView fab, Activity activity) {
        this.fab = fab;
        this.interpolator = AnimationUtils.loadInterpolator(activity,
                android.R.interpolator.fast_out_slow_in);
    }

    /**
     * Hides the button and keeps it hidden until show is called.
     */
    public void hide() {
        held = true;
        slide(true);
    }

    public void show() {
        held = false;
        slide(false);
    }

    private void slide(boolean out) {
        if (hidden == out) {
            return;
        }
        hidden = out;
        // 0 brings the button back to its laid-out position.
        float distance = 0;
        if (out) {
            // Height plus bottom margin moves it fully below the edge; before layout the height is
            // 0.
            distance = fab.getHeight();
            ViewGroup.LayoutParams lp = fab.getLayoutParams();
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                distance += ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
            }
        }
        fab.animate().translationY(distance).setInterpolator(interpolator).setDuration(200);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging both count.
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        View first = view.getChildAt(0);
        // Within the same first item, a smaller top means the content moved up, i.e. the list
        // scrolled down.
        int top = first == null ? 0 : first.getTop();
        // Only scrolling by the user moves the button; layout passes also call onScroll.
        if (scrolling && !held) {
            if (firstVisibleItem > lastFirst
                    || (firstVisibleItem == lastFirst && top < lastTop)) {
                slide(true);
            } else if (firstVisibleItem < lastFirst
                    || (firstVisibleItem == lastFirst && top > lastTop)) {
                slide(false);
            }
        }
        // Stored even while not scrolling, so a layout change is not read as a scroll.
        lastFirst = firstVisibleItem;
        lastTop = top;
    }
}
