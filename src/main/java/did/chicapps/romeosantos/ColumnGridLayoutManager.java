package did.chicapps.romeosantos;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the RecyclerView's actual width, starting
 * from a desired column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference avoids keeping a detached RecyclerView alive. It is null whenever the
     * layout manager is not attached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * This listener is one-shot. It removes itself, then recomputes the span once the view has a
     * real width.
     */
    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean, only the older, deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The span is recomputed from the desired count in the spanCount field. Only the
            // superclass takes the result, so the desired count stays.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int count) {
        // A count set by a client is the desired count that each recomputation starts from.
        super.setSpanCount(count);
        this.spanCount = count;
    }

    /**
     * Tries the desired span count and up to eight more, and picks the one whose
     * column width is closest to the screen width divided by the desired span count.
     * The search stops as soon as the difference starts growing again.
     * THIS DOES NOT TAKE INTO ACCOUNT PADDING OR MARGIN.
     *
     * @param desiredSpanCount is the column count clients want for one screen width
     * @return the column count solving the above
     */
    protected final int computeSpanCount(int desiredSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return desiredSpanCount;
        }
        // Before the first layout the width is 0, so the calculation is deferred to a global
        // layout listener and the desired count is used meanwhile.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutSpanUpdater(recyclerView));
            return desiredSpanCount;
        }
        final Context context = recyclerView.getContext();
        // Only phones get the adjusted count. Other devices keep the desired count.
        if (ScreenUtils.isPhone(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / desiredSpanCount;
            int bestAbsDiff = Integer.MAX_VALUE;
            int solution = desiredSpanCount;
            int oldAbsDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int solveFor = desiredSpanCount + i;
                // Example: screen width 1080 and desired count 2 give a target of 540. A view
                // width of 1600 gives 800 (diff 260), then 533 (diff 7), then 400 (diff 140), so
                // the result is 3 columns.
                int absDiff = Math.abs(viewWidth / solveFor - targetColumnWidth);
                if (absDiff < bestAbsDiff) {
                    solution = solveFor;
                    bestAbsDiff = absDiff;
                } else if (absDiff > oldAbsDiff) {
                    return solution;
                }
                oldAbsDiff = absDiff;
            }
            return solution;
        }
        return desiredSpanCount;
    }
}
