/*
 * A view that asks for a fixed pixel size and adds no drawing of its own, holding the place of a
 * view moved elsewhere.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.view.View;

import androidx.annotation.Px;

/**
 * 固定尺寸的占位 View。
 *
 * <p>在真实 view 移出原父容器期间占据其原位置，保持布局尺寸。</p>
 */
public final class FixedSizeView extends View {

    @Px public final int fixedWidth;

    @Px public final int fixedHeight;

    public FixedSizeView(Context context, @Px int width, @Px int height) {
        super(context);
        fixedWidth = width;
        fixedHeight = height;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the fixed size unless the parent's spec limits it: fixed 100 with
        // AT_MOST 80 gives 80, EXACTLY 120 gives 120, UNSPECIFIED gives 100.
        int width = resolveSize(fixedWidth, widthMeasureSpec);
        int height = resolveSize(fixedHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
