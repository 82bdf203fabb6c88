/*
 * Robolectric tests that drive ClickMaskController through a container holding one registered
 * slot. They read placeholders, visibilities, recycling and click order back from the views. Each
 * test starts from a slot that is GONE and has one child, so both what masking hides and what
 * release restores can be seen.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickMaskControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> clicks = new ArrayList<>();
    private FrameLayout container;
    private FrameLayout slot;
    private View slotChild;
    private ClickMaskController controller;

    @Before
    public void setUp() {
        container = new FrameLayout(context);
        slot = new FrameLayout(context);
        // GONE at the start, so a test can see masking force the slot visible and release put GONE
        // back.
        slot.setVisibility(View.GONE);
        slotChild = new View(context);
        slot.addView(slotChild);
        // Fixed 10×10 params; the highlight test re-adds the slot with params equal to its
        // target's.
        container.addView(slot, new FrameLayout.LayoutParams(10, 10));
        ProviderAttributionSlots slots = new ProviderAttributionSlots();
        slots.add(slot);
        controller = new ClickMaskController(container, slots);
    }

    /**
     * New ARGB_8888 pixels start transparent, so Color.TRANSPARENT gives a blank bitmap, which the
     * controller refuses; any other colour marks one pixel.
     */
    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, color);
        return bitmap;
    }

    private View.OnClickListener record(String name) {
        return view -> clicks.add(name);
    }

    /**
     * Only the slot's PlaceholderView children, in child order; the slot's original child is left
     * out.
     */
    private List<PlaceholderView> placeholders() {
        List<PlaceholderView> result = new ArrayList<>();
        for (int i = 0; i < slot.getChildCount(); i++) {
            if (slot.getChildAt(i) instanceof PlaceholderView) result.add((PlaceholderView) slot.getChildAt(i));
        }
        return result;
    }

    @Test
    public void wrappedListenerRunsTaggedSourceFirst() {
        View view = new View(context);
        View.OnClickListener overlay = record("overlay");
        // No listener wraps to null, and with no tag the overlay comes back as the same instance.
        assertNull(ClickListenerTags.wrapClickListener(view, null));
        assertSame(overlay, ClickListenerTags.wrapClickListener(view, overlay));

        // Once a source is tagged, the wrapped listener runs it before the overlay.
        ClickListenerTags.tagClickListener(view, record("source"));
        view.setOnClickListener(ClickListenerTags.wrapClickListener(view, overlay));
        view.performClick();
        assertEquals(Arrays.asList("source", "overlay"), clicks);
    }

    @Test
    public void maskShowsInSlotAndClickRunsTriggerFirst() {
        View trigger = new View(context);
        trigger.setOnClickListener(record("trigger"));
        Bitmap bitmap = bitmap(Color.RED);

        // Passing true hands the bitmap to the controller, which then owns and recycles it.
        assertTrue(controller.maskFromBitmap(bitmap, true, trigger, record("mask")));

        List<PlaceholderView> shown = placeholders();
        assertEquals(1, shown.size());
        assertSame(bitmap, shown.get(0).bitmap);
        assertEquals(View.INVISIBLE, slotChild.getVisibility());
        assertEquals(View.VISIBLE, slot.getVisibility());
        // The placeholder click runs the trigger view's own listener first, then the mask
        // listener.
        shown.get(0).performClick();
        assertEquals(Arrays.asList("trigger", "mask"), clicks);
    }

    @Test
    public void newMaskReplacesOldAndReleaseRestores() {
        Bitmap first = bitmap(Color.RED);
        Bitmap second = bitmap(Color.BLUE);
        controller.maskFromBitmap(first, true, null, null);
        PlaceholderView old = placeholders().get(0);

        // Replacing the session recycles the first bitmap and detaches its placeholder. It leaves
        // one placeholder, showing the new bitmap, with the child still hidden.
        assertTrue(controller.maskFromBitmap(second, true, null, null));
        assertTrue(first.isRecycled());
        assertEquals(1, placeholders().size());
        assertSame(second, placeholders().get(0).bitmap);
        assertNull(old.getParent());
        assertEquals(View.INVISIBLE, slotChild.getVisibility());

        // Release recycles the owned bitmap, removes the placeholder, and restores the child to
        // VISIBLE and the slot to GONE.
        controller.release();
        assertTrue(second.isRecycled());
        assertTrue(placeholders().isEmpty());
        assertEquals(View.VISIBLE, slotChild.getVisibility());
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void refusedBitmapsAreRecycledOnlyWhenIntercepting() {
        // Null and already recycled bitmaps are refused outright.
        assertFalse(controller.maskFromBitmap(null, true, null, null));
        Bitmap recycled = bitmap(Color.RED);
        recycled.recycle();
        assertFalse(controller.maskFromBitmap(recycled, true, null, null));

        // A blank bitmap is refused either way, but it is recycled only when interception hands it
        // to the controller.
        Bitmap kept = bitmap(Color.TRANSPARENT);
        assertFalse(controller.maskFromBitmap(kept, false, null, null));
        assertFalse(kept.isRecycled());
        Bitmap owned = bitmap(Color.TRANSPARENT);
        assertFalse(controller.maskFromBitmap(owned, true, null, null));
        assertTrue(owned.isRecycled());
        assertNull(controller.activeSession);

        // After release even a drawable bitmap is refused and recycled, and it leaves no
        // placeholder.
        controller.release();
        Bitmap late = bitmap(Color.RED);
        assertFalse(controller.maskFromBitmap(late, true, null, null));
        assertTrue(late.isRecycled());
        assertTrue(placeholders().isEmpty());
    }

    @Test
    public void highlightPicksLastMatchAndSlotsFollowIt() {
        // Four views end up with 40×20 bottom params: same shares this instance, equal has an
        // equal copy, and the slot is re-added last with equal params; the top-gravity child does
        // not match.
        FrameLayout.LayoutParams target = new FrameLayout.LayoutParams(40, 20, Gravity.BOTTOM);
        View same = new View(context);
        container.addView(same, target);
        View equal = new View(context);
        container.addView(equal, new FrameLayout.LayoutParams(40, 20, Gravity.BOTTOM));
        container.addView(new View(context), new FrameLayout.LayoutParams(40, 20, Gravity.TOP));
        container.removeView(slot);
        container.addView(slot, new FrameLayout.LayoutParams(40, 20, Gravity.BOTTOM));
        controller.maskFromBitmap(bitmap(Color.RED), false, null, null);

        // Matching is by value and the last non-slot match wins, so equal is chosen over same and
        // the slot is skipped; only the chosen view is hidden.
        assertTrue(controller.highlightMatchingChild(target));
        assertSame(equal, controller.activeHighlight.target);
        assertEquals(View.INVISIBLE, equal.getVisibility());
        assertEquals(View.VISIBLE, same.getVisibility());

        // Laying equal out at left 5, top 7, right 55, bottom 37 and running one pre-draw copies x
        // 5, y 7 and size 50×30 onto the slot.
        equal.layout(5, 7, 55, 37);
        container.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(5f, slot.getX(), 0f);
        assertEquals(7f, slot.getY(), 0f);
        assertEquals(50, slot.getLayoutParams().width);
        assertEquals(30, slot.getLayoutParams().height);

        // Params that match no child give false.
        assertFalse(controller.highlightMatchingChild(new FrameLayout.LayoutParams(1, 1)));
    }

    @Test
    public void releaseStopsTrackerAndRestoresHiddenViews() {
        View child = new View(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40, 20);
        container.addView(child, lp);
        controller.maskFromBitmap(bitmap(Color.RED), false, null, null);
        // Sets up an active highlight on child, so release has a tracker and a hidden view to
        // undo.
        controller.highlightMatchingChild(lp);

        controller.release();
        assertNull(controller.activeHighlight);
        assertNull(controller.activeSession);
        assertEquals(View.VISIBLE, child.getVisibility());
        // Moving the child after release and running a pre-draw leaves the slot at x 0, so the
        // tracker no longer runs; a new highlight is refused too.
        child.layout(9, 9, 19, 19);
        container.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(0f, slot.getX(), 0f);
        assertFalse(controller.highlightMatchingChild(lp));
    }
}
