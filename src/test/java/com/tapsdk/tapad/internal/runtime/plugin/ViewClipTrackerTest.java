/*
 * Robolectric tests of lifting a view out of a clipping parent, run with native graphics so
 * drawing yields real pixels. ViewClipTracker is expected to move a tracked view into a
 * ClipFrameLayout on the root and leave a FixedSizeView in its old place. The host is then clipped
 * to what the parent would have shown and raised above its siblings. Further tests cover moving
 * the view back, running once per frame, and ClipFrameLayout's own drawing and touch filtering.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewClipTrackerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout root = new FrameLayout(activity);
    private final FrameLayout parent = new FrameLayout(activity);
    private final View view = new View(activity);
    private int frames;

    /** root > parent (200×200 at 10,20, padding 5, round outline) > view (300×100); a sibling at Z 8. */
    private ViewClipTracker track() {
        FrameLayout.LayoutParams parentLp = new FrameLayout.LayoutParams(200, 200);
        parentLp.leftMargin = 10;
        parentLp.topMargin = 20;
        parent.setPadding(5, 5, 5, 5);
        parent.setOutlineProvider(new RoundRectOutlineProvider(20));
        parent.setClipToOutline(true);
        // The 300-wide view overflows the parent's content box, which is 200 - 5 - 5 = 190 wide,
        // so the padding has something to clip.
        parent.addView(view, new FrameLayout.LayoutParams(300, 100));
        root.addView(parent, parentLp);
        View sibling = new View(activity);
        sibling.setElevation(8);
        root.addView(sibling, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        ViewClipTracker tracker = new ViewClipTracker(root, () -> frames++);
        // The callback counts frames. Putting the entry in directly and dispatching one pre-draw
        // runs a single tracking pass.
        tracker.entries.put(view, new TrackedView(view));
        root.getViewTreeObserver().dispatchOnPreDraw();
        return tracker;
    }

    @Test
    public void trackedViewMovesIntoClippedHost() {
        ViewClipTracker tracker = track();

        ClipFrameLayout host = (ClipFrameLayout) view.getParent();
        assertSame(root, host.getParent());
        assertTrue(parent.getChildAt(0) instanceof FixedSizeView);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) host.getLayoutParams();
        // The margins are the parent's margin plus its padding (10+5, 20+5), and the size is the
        // view's own 300×100.
        assertEquals(Arrays.asList(15, 25, 300, 100), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertTrue(host.clipRegion.contains(100, 50));
        // clipRegion is in host coordinates: host x 192 is root x 207, past the parent's content
        // edge at 10+200-5 = 205.
        assertFalse("padding clips", host.clipRegion.contains(192, 50));
        // Host (0,0) is parent (5,5), about 21.2 from the corner centre (20,20), so it lies
        // outside the radius-20 arc.
        assertFalse("outline clips", host.clipRegion.contains(0, 0));
        // Expected one above the sibling's elevation of 8, so the host draws over it.
        assertEquals(9f, host.getTranslationZ(), 0f);
        // Exactly one callback for the one pre-draw.
        assertEquals(1, frames);
        tracker.release();
    }

    @Test
    public void viewGoesBackWhenHiddenAndOnRelease() {
        ViewClipTracker tracker = track();
        // Hiding the parent sends the view back and drops both the host and the FixedSizeView,
        // leaving root with only the parent and the sibling.
        parent.setVisibility(View.INVISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertSame(parent, view.getParent());
        assertEquals(1, parent.getChildCount());
        assertEquals(2, root.getChildCount());

        // Showing the parent again re-hosts the view on the next pre-draw.
        parent.setVisibility(View.VISIBLE);
        root.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(view.getParent() instanceof ClipFrameLayout);
        // Release returns the view to the parent, removes the host and forgets the entry.
        tracker.release();
        assertSame(parent, view.getParent());
        assertEquals(2, root.getChildCount());
        assertNull(tracker.entries.get(view));
    }

    @Test
    public void trackerMadeBeforeAttachRunsOncePerFrameUntilDetach() {
        // Built before root is attached; the test expects it to count pre-draws of the window that
        // root joins later.
        ViewClipTracker tracker = new ViewClipTracker(root, () -> frames++);
        activity.setContentView(root);
        ViewTreeObserver window = root.getViewTreeObserver();
        window.dispatchOnPreDraw();
        assertEquals(1, frames);
        ((ViewGroup) root.getParent()).removeView(root);
        window.dispatchOnPreDraw();
        assertEquals(1, frames);
        tracker.release();
    }

    @Test
    public void clipHostDrawsAndTouchesOnlyInsideItsRegion() {
        View content = new View(activity);
        content.setBackgroundColor(Color.RED);
        List<Integer> actions = new ArrayList<>();
        content.setOnTouchListener((v, event) -> actions.add(event.getActionMasked()));
        ClipFrameLayout host = new ClipFrameLayout(content);
        host.addView(content, new FrameLayout.LayoutParams(100, 100));
        host.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 100, 100);
        // The path and the region are set to the same top-left 50×50 square.
        host.clipPath.addRect(0, 0, 50, 50, Path.Direction.CW);
        host.clipRegion.set(0, 0, 50, 50);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        host.draw(new Canvas(bitmap));
        // Red is drawn inside the square, while outside it the bitmap stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 70));

        // A DOWN outside the square is refused, and so is the MOVE after it, since no gesture
        // started.
        assertFalse(host.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 60, 10)));
        assertFalse(host.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 20)));
        // A DOWN inside starts a gesture that then follows MOVEs. Leaving the square still returns
        // true but sends the content CANCEL, and later MOVEs are refused.
        assertTrue(host.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10)));
        assertTrue(host.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 20)));
        assertTrue(host.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 70, 10)));
        assertFalse(host.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 20)));
        // So the content saw DOWN, one MOVE, then CANCEL; the MOVE outside never reached it as a
        // MOVE.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL), actions);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void fixedSizeViewMeasuresWithinSpec() {
        FixedSizeView fixed = new FixedSizeView(RuntimeEnvironment.getApplication(), 300, 40);
        // A 300×40 view under AT_MOST 200 and UNSPECIFIED measures 200×40: the cap clamps the
        // width, and the unbounded side keeps its own size.
        fixed.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, fixed.getMeasuredWidth());
        assertEquals(40, fixed.getMeasuredHeight());
        // EXACTLY specs win outright, even over the fixed 300×40.
        fixed.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        assertEquals(500, fixed.getMeasuredWidth());
        assertEquals(10, fixed.getMeasuredHeight());
    }
}
