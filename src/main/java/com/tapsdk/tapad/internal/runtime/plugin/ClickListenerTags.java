/*
 * Stores a click listener in a view tag and builds a combined listener that runs the tagged
 * listener of the clicked view first and then the overlay listener. tagClickListener has to run on
 * the overlay view before wrapClickListener for any wrapping to happen.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.R;

/**
 * 在 view 的 tag 上保存原始点击回调；包装后的回调先调用 tag 中的回调，再调用覆盖层回调。
 */
public abstract class ClickListenerTags {

    /**
     * Replaces any listener stored earlier under the same tag key.
     */
    public static void tagClickListener(@NonNull View targetView,
                                        @NonNull View.OnClickListener clickListener) {
        targetView.setTag(R.id.tapad_dirichlet_provider_click_source_tag, clickListener);
    }

    @Nullable
    public static View.OnClickListener wrapClickListener(@NonNull View overlayView,
                                                         @Nullable View.OnClickListener overlayListener) {
        if (overlayListener == null) return null;
        // Whether to wrap is decided once, from the overlay view's tag at this moment; with no tag
        // the overlay listener is returned unchanged, and tagging later has no effect on it.
        if (overlayView.getTag(R.id.tapad_dirichlet_provider_click_source_tag) == null) {
            return overlayListener;
        }
        return view -> {
            // The tag is read again from the clicked view on every click, so the listener stored
            // at click time runs, and a tag that is not an OnClickListener is skipped.
            Object sourceListener = view.getTag(R.id.tapad_dirichlet_provider_click_source_tag);
            if (sourceListener instanceof View.OnClickListener) {
                ((View.OnClickListener) sourceListener).onClick(view);
            }
            overlayListener.onClick(view);
        };
    }
}
