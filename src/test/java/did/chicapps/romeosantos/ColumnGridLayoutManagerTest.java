/*
 * Checks the span count of ColumnGridLayoutManager under Robolectric screen qualifiers. The helper
 * columns lays out a RecyclerView of a given pixel width inside an activity. It confirms the
 * requested 2 spans hold until layout runs, then returns the count after layout and after a detach
 * and reattach. The two tests compare that count on a phone-sized screen and a tablet-sized
 * screen.
 */
package did.chicapps.romeosantos;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span count of a grid that wants 2 columns, in a view of the given width. */
    private static int columns(int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        final GridLayoutManager manager = (GridLayoutManager) view.getLayoutManager();
        // Before the main looper idles, no layout pass has run, so the width is 0 and the span
        // count is still the constructor's 2.
        assertEquals(0, view.getWidth());
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the pending layout, which gives the view its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        final int count = manager.getSpanCount();
        // A view that is detached and attached again keeps its count
        final ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, manager.getSpanCount());
        return count;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void onAPhoneTheColumnsFollowTheViewWidth() {
        // At xxhdpi's density of 3, 1600 px is about 533 dp and 1080 px is 360 dp; the wider view
        // gets 3 columns.
        assertEquals(3, columns(1600));
        assertEquals(2, columns(1080));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    public void onATabletTheDesiredCountStays() {
        // At mdpi, 1600 px is 1600 dp, yet the count stays at the requested 2.
        assertEquals(2, columns(1600));
    }
}
