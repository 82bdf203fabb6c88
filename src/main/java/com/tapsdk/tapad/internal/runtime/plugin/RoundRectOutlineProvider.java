/*
 * Gives a view a rounded-rectangle outline matching its full current size, which clipToOutline can
 * then use to clip the view.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

/**
 * 覆盖 view 整个尺寸的圆角矩形 outline。
 */
public final class RoundRectOutlineProvider extends ViewOutlineProvider {

    public final float radius;

    public RoundRectOutlineProvider(float radius) {
        this.radius = radius;
    }

    @Override
    public void getOutline(@NonNull View view, @NonNull Outline outline) {
        // The radius is in pixels, and the view's size is read afresh at every outline query.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
