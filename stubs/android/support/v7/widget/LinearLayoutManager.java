// Stand-in for the support library's LinearLayoutManager: finds and scrolls rows of the RecyclerView stand-in's ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Rows are measured against the list's full height here, ignoring padding, while the library
     * measures against the padded bounds.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }
}
