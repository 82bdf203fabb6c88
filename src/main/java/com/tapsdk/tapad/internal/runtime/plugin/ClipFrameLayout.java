/*
 * A FrameLayout whose children are drawn only inside clipPath and get touches only inside
 * clipRegion; both are filled in from outside and read on each draw and touch. A gesture is judged
 * at its DOWN: touchAccepted decides whether later events pass through, and a finger leaving the
 * region ends the gesture for the children with a CANCEL.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * 裁剪宿主布局。
 *
 * <p>按 {@link #clipPath} 裁剪子 view 的绘制，只把落在 {@link #clipRegion} 内的手势交给子 view。</p>
 */
public final class ClipFrameLayout extends FrameLayout {

    public final Path clipPath = new Path();
    public final Region clipRegion = new Region();
    /** 当前手势的 DOWN 是否落在裁剪区域内并被子 view 接收。 */
    public boolean touchAccepted;

    /**
     * Only the content's context is used; the content is not added here. Child and padding
     * clipping are turned off, so drawing is limited by clipPath alone.
     */
    public ClipFrameLayout(@NonNull View content) {
        super(content.getContext());
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final void dispatchDraw(@NonNull Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public final boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Coordinates are floored before the region test, so x = -0.5 tests pixel -1 and falls
        // outside a region starting at 0.
        boolean hit = clipRegion.contains((int) Math.floor(event.getX()), (int) Math.floor(event.getY()));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A DOWN outside the region never reaches the children, and one inside counts only if
            // a child handles it.
            touchAccepted = hit && super.dispatchTouchEvent(event);
            return touchAccepted;
        }
        // Later events of a refused gesture are dropped.
        if (!touchAccepted) return false;

        if (!hit && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            // 手指移出裁剪区域：向子 view 发送 CANCEL 并结束本次手势。
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            touchAccepted = false;
            return true;
        }

        boolean handled = super.dispatchTouchEvent(event);
        // UP and CANCEL end the gesture, so the next DOWN is judged afresh.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchAccepted = false;
        }
        return handled;
    }

}
