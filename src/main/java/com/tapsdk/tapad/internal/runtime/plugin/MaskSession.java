/*
 * Masks each slot as it is announced: as a slots listener, it is told of every slot already held
 * when added, then of each new one. For each slot it records and hides the existing children and
 * adds a full-size PlaceholderView drawing the bitmap. It then forces the slot visible and stores
 * a restorer that puts back the slot's earlier visibility. The recorded child visibilities and the
 * restorers are the state teardown reads; nothing in this class undoes its own changes.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IdentityHashMap;

/**
 * 一个掩码 session：在每个槽位中隐藏原有子 view，并放入显示 Bitmap 的 {@link PlaceholderView}。
 *
 * <p>记录的 visibility 与 {@link ViewRestorer} 由 {@link ClickMaskController#replaceSession} 用来拆除。</p>
 */
public final class MaskSession implements ProviderAttributionSlots.Listener {

    public final ClickMaskController controller;
    public final Bitmap bitmap;
    /** Set when triggerInterception was: the controller then owns the bitmap and recycles it. */
    public final boolean recycleBitmap;
    @Nullable private final View triggerView;
    @Nullable private final View.OnClickListener clickListener;
    /**
     * Keyed by identity, with one restorer per masked slot; a key here also marks a slot as
     * already masked.
     */
    public final IdentityHashMap<ViewGroup, ViewRestorer> restorers = new IdentityHashMap<>();
    public final IdentityHashMap<View, Integer> originalVisibilities = new IdentityHashMap<>();

    public MaskSession(@NonNull ClickMaskController controller,
                       @NonNull Bitmap bitmap,
                       boolean triggerInterception,
                       @Nullable View triggerView,
                       @Nullable View.OnClickListener clickListener) {
        this.controller = controller;
        this.bitmap = bitmap;
        this.recycleBitmap = triggerInterception;
        this.triggerView = triggerView;
        this.clickListener = clickListener;
    }

    @Override
    public void onSlotAdded(@NonNull ViewGroup slot) {
        // A repeated announcement is ignored, because masking again would record INVISIBLE as the
        // children's original visibility.
        if (restorers.containsKey(slot)) return;
        for (int i = 0; i < slot.getChildCount(); i++) {
            View child = slot.getChildAt(i);
            originalVisibilities.put(child, child.getVisibility());
            child.setVisibility(View.INVISIBLE);
        }
        // The children are hidden before the placeholder is added, so the placeholder is never
        // recorded or hidden.
        PlaceholderView placeholder = new PlaceholderView(slot.getContext(), bitmap);
        // A click on the mask runs the trigger view's click first, then clickListener.
        if (triggerView != null) {
            ClickListenerTags.tagClickListener(placeholder, view -> triggerView.performClick());
        }
        placeholder.setOnClickListener(ClickListenerTags.wrapClickListener(placeholder, clickListener));
        slot.addView(placeholder, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Captured before forcing VISIBLE, so a slot that was GONE is shown while masked and the
        // restorer sets it GONE again.
        int slotVisibility = slot.getVisibility();
        slot.setVisibility(View.VISIBLE);
        restorers.put(slot, viewGroup -> viewGroup.setVisibility(slotVisibility));
    }
}
