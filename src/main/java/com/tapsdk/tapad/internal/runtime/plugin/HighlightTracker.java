/*
 * Keeps every mask slot lying over one target view. start() registers this object as a pre-draw
 * listener on the controller's container. From then on, each onPreDraw copies the target's current
 * x, y, width and height onto all slots, read from a fresh snapshot so slots added later are
 * covered too. stop() unregisters it, and it skips removal once the container's observer is no
 * longer alive.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

/**
 * 每次 pre-draw 时把控制器的各槽位放到目标 view 的当前位置与尺寸上。
 */
public final class HighlightTracker implements ViewTreeObserver.OnPreDrawListener {

    public final ClickMaskController controller;
    public final View target;

    public HighlightTracker(@NonNull ClickMaskController controller, @NonNull View target) {
        this.controller = controller;
        this.target = target;
    }

    public void start() {
        controller.container.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /** Removing a listener that is not registered does nothing, so a second stop() is harmless. */
    public void stop() {
        ViewTreeObserver observer = controller.container.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
    }

    @Override
    public boolean onPreDraw() {
        // Values are written only when they differ, so an unchanged frame requests no layout.
        for (ViewGroup slot : controller.slots.snapshot()) {
            if (slot.getX() != target.getX()) slot.setX(target.getX());
            if (slot.getY() != target.getY()) slot.setY(target.getY());
            ViewGroup.LayoutParams lp = slot.getLayoutParams();
            if (lp.width != target.getWidth() || lp.height != target.getHeight()) {
                lp.width = target.getWidth();
                lp.height = target.getHeight();
                slot.setLayoutParams(lp);
            }
        }
        // Returning true lets the frame draw. For example, a target laid out at left 5, top 7,
        // right 55, bottom 37 leaves every slot at x 5, y 7, sized 50 by 30.
        return true;
    }
}
