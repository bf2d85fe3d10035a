// Stand-in for the unserved Android support library. A plain stand-in: it holds a LayoutManager
// and tells it when it is attached to or detached from a window, and does no recycling or layout.
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

    private LayoutManager layout;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Accepts a LayoutManager already held by another RecyclerView; the support library throws
     * there.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null && isAttachedToWindow()) this.layout.onDetachedFromWindow(this, recycler);
        this.layout = layout;
        if (layout != null && isAttachedToWindow()) layout.onAttachedToWindow(this);
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) layout.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) layout.onDetachedFromWindow(this, recycler);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public abstract static class LayoutManager {

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }
}
