/*
 * Mutable per-view record that is filled while the view is lifted into a clip host and cleared
 * when it is put back.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Px;

/**
 * 一个被追踪 view 的状态：占位 view、裁剪宿主、原父容器与布局参数、原 translationZ 以及变换后的偏移。
 */
public final class TrackedView {
    @NonNull public final View view;

    /**
     * Non-null exactly while the view is lifted; restoreEntry treats null as nothing to restore.
     */
    public FixedSizeView placeholder;
    public ViewGroup originalParent;
    public ViewGroup.LayoutParams originalLayoutParams;
    public float originalTranslationZ;
    public ClipFrameLayout clipHost;
    /**
     * Floored top-left of the view's transformed bounds relative to its layout box, e.g. -10 for a
     * 100 px wide view scaled 1.2 about its centre.
     */
    @Px public int offsetX;
    @Px public int offsetY;

    public TrackedView(@NonNull View view) {
        this.view = view;
    }

}
