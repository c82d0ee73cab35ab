// Stand-in for the support library's LinearLayoutManager (not on Maven Central): only the members
// this app calls, answered from the rows of the stand-in RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so the row at position is at the top, after layout if the rows are not laid out yet. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view == null || position < 0) {
            return;
        }
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            scrollNow(view, position);
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollNow(view, position);
            }
        });
    }

    private static void scrollNow(RecyclerView view, int position) {
        if (position >= view.rows.getChildCount()) {
            return;
        }
        View row = view.rows.getChildAt(position);
        // This always puts the row at the top. The support class scrolls only as far as needed to
        // show it.
        view.scrollTo(0, view.rows.getTop() + row.getTop());
    }

    /** Index of the first row shown whole, or -1 if none. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return -1;
        }
        int visibleTop = view.getScrollY();
        int visibleBottom = visibleTop + view.getHeight();
        int count = view.rows.getChildCount();
        for (int position = 0; position < count; position++) {
            View row = view.rows.getChildAt(position);
            int top = view.rows.getTop() + row.getTop();
            int bottom = view.rows.getTop() + row.getBottom();
            if (top >= visibleTop && bottom <= visibleBottom) {
                return position;
            }
        }
        return -1;
    }
}
