/*
 * A plain view that draws its bitmap scaled into its own bounds and holds no other state.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * 在槽位中显示掩码 Bitmap 的 view，Bitmap 拉伸铺满自身边界。
 *
 * <p>只由 {@link MaskSession} 加入槽位，由 {@link ClickMaskController#replaceSession} 移除。</p>
 */
public final class PlaceholderView extends View {

    public final Bitmap bitmap;

    public PlaceholderView(@NonNull Context context, @NonNull Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // A null source rectangle draws the whole bitmap, so a 2×2 bitmap in a 40×20 view is
        // stretched to 40×20, ignoring aspect ratio.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }
}
