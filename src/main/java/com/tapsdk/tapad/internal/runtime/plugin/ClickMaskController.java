/*
 * Owns the mask state of one overlay container: at most one active mask session, built from a
 * bitmap with visible pixels, and at most one highlight tracker following a matched child.
 * maskFromBitmap and release go through replaceSession, which tears down the old session and moves
 * slot listener registration to the new one. highlightMatchingChild hides the matched child when
 * the session holds a restorer for a slot container, and remembers it in savedVisibilities.
 * release stops tracking, ends the session and restores those views; afterwards both entry points
 * return false.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 管理 overlay 容器上的掩码 session（{@link MaskSession}）与高亮追踪器（{@link HighlightTracker}）。
 *
 * <p>{@link #release()} 之后控制器保持惰性。</p>
 */
public final class ClickMaskController {

    /** 被设为 INVISIBLE 的 view 的原始 {@code visibility}，release 时恢复。 */
    public final IdentityHashMap<View, Integer> savedVisibilities = new IdentityHashMap<>();
    public final FrameLayout container;
    /**
     * Never null after construction; the constructor creates an empty set when given none.
     */
    public final ProviderAttributionSlots slots;
    /**
     * Current mask session or null; only replaceSession assigns it, so slot listener registration
     * follows it.
     */
    public MaskSession activeSession;

    /** 跟随目标 view 的高亮追踪器，{@code null} 表示无活跃追踪。 */
    public HighlightTracker activeHighlight;

    /**
     * Set once by release and never cleared; highlightMatchingChild and maskFromBitmap check it
     * first.
     */
    public boolean released;

    /**
     * @param container 承接掩码的 overlay 容器
     * @param slots 槽位集合，为 {@code null} 时使用新建的空集合
     */
    public ClickMaskController(@NonNull FrameLayout container,
                               @Nullable ProviderAttributionSlots slots) {
        this.container = container;
        this.slots = slots == null ? new ProviderAttributionSlots() : slots;
    }

    /**
     * 通过 layout params 在 container 子节点中匹配目标元素（多个匹配时取最后一个），
     * 若当前 session 有已登记的槽位则隐藏该元素，并创建 {@link HighlightTracker} 跟随它。
     *
     * @return 是否成功匹配并创建了追踪器
     */
    public boolean highlightMatchingChild(@Nullable FrameLayout.LayoutParams targetLp) {
        if (released || targetLp == null) return false;

        // 槽位容器不参与匹配。
        View target = null;
        // Every child is checked and a later match overwrites an earlier one, so the last matching
        // child in drawing order wins.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof ViewGroup && slots.contains((ViewGroup) child)) continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean exact = (lp == targetLp);
            // A child matches by holding the same params object, or by FrameLayout params with
            // equal size, gravity and margins; two separate 100x40 CENTER params with no margins
            // match.
            boolean loose = !exact
                    && (lp instanceof FrameLayout.LayoutParams)
                    && sameLayoutParams((FrameLayout.LayoutParams) lp, targetLp);
            if (exact || loose) {
                target = child;
            }
        }
        if (released || target == null) return false;

        // The target is hidden only when the session has a restorer for at least one container in
        // its controller's slot snapshot; the break does this at most once per call.
        if (activeSession != null) {
            for (ViewGroup view : activeSession.controller.slots.snapshot()) {
                if (!activeSession.restorers.containsKey(view)) continue;
                // Views hidden by earlier calls are set INVISIBLE again, so one made visible by
                // other code since then is hidden once more.
                for (View saved : savedVisibilities.keySet()) {
                    saved.setVisibility(View.INVISIBLE);
                }
                // Only the first visibility seen is kept, so a target hidden twice is restored to
                // its state before the first hide, not to INVISIBLE.
                if (!savedVisibilities.containsKey(target)) {
                    savedVisibilities.put(target, target.getVisibility());
                }
                target.setVisibility(View.INVISIBLE);
                break;
            }
        }

        // The old tracker is stopped before the new one starts, so only one tracker follows a
        // view.
        if (activeHighlight != null) {
            activeHighlight.stop();
            activeHighlight = null;
        }
        activeHighlight = new HighlightTracker(this, target);
        activeHighlight.start();
        return true;
    }

    /**
     * 释放控制器：停止高亮追踪、清理当前 session，并恢复被隐藏 view 的原 visibility。
     */
    public void release() {
        // Calls after the first do nothing.
        if (released) return;
        released = true;
        if (activeHighlight != null) {
            activeHighlight.stop();
            activeHighlight = null;
        }
        // The session is torn down through the same path as a normal replacement.
        replaceSession(null);
        // Each view gets back the visibility it had before its first hide.
        for (Map.Entry<View, Integer> entry : savedVisibilities.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        savedVisibilities.clear();
    }

    /**
     * 检测 Bitmap 存在非透明像素后再把它登记为新的掩码 session；
     * 未登记且 {@code triggerInterception} 为 true 时回收 Bitmap。
     */
    public boolean maskFromBitmap(@Nullable Bitmap sourceBitmap,
                                  boolean triggerInterception,
                                  @Nullable View triggerView,
                                  @Nullable View.OnClickListener clickListener) {
        if (!released && sourceBitmap != null && !sourceBitmap.isRecycled()) {
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            if (width > 0 && height > 0) {
                // Reads all pixels into one ARGB array; a 300x200 bitmap gives 60,000 entries.
                int[] pixels = new int[width * height];
                sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // Scanning stops at the first pixel with non-zero alpha; a bitmap whose every
                // pixel has alpha 0 creates no session.
                for (int pixel : pixels) {
                    if (Color.alpha(pixel) == 0) continue;

                    // A new mask stops and drops the current highlight tracker before the session
                    // is swapped.
                    if (activeHighlight != null) {
                        activeHighlight.stop();
                        activeHighlight = null;
                    }
                    replaceSession(new MaskSession(this, sourceBitmap, triggerInterception, triggerView, clickListener));
                    return true;
                }
            }
        }
        // Reached when released, or when the bitmap is null, recycled, zero-sized or fully
        // transparent; with triggerInterception the bitmap is recycled here, since no session was
        // created from it.
        if (triggerInterception
                && sourceBitmap != null
                && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        return false;
    }

    /**
     * 替换当前 session。旧 session 依次执行：
     *
     * <ol>
     *   <li>从槽位监听列表移除</li>
     *   <li>清理各容器子 view（PlaceholderView 直接移除，其余记录过的 view 恢复原 visibility）</li>
     *   <li>在每个容器上运行其 ViewRestorer</li>
     *   <li>清空记录并按需回收 Bitmap</li>
     * </ol>
     *
     * <p>新 session（非 {@code null} 时）注册至槽位监听列表。</p>
     */
    public void replaceSession(@Nullable MaskSession newSession) {
        MaskSession oldSession = activeSession;
        if (oldSession != null) {
            slots.removeListener(oldSession); // 第一步：旧 session 停止接收槽位通知

            // 第二步：清理旧容器的所有子 view
            for (Map.Entry<ViewGroup, ViewRestorer> entry : oldSession.restorers.entrySet()) {
                ViewGroup viewGroup = entry.getKey();
                // Children are walked from the last index down, so removeViewAt does not shift the
                // indices still to be visited.
                for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                    View child = viewGroup.getChildAt(i);
                    if (child instanceof PlaceholderView) {
                        // Placeholder → 直接移除
                        viewGroup.removeViewAt(i);
                    } else if (oldSession.originalVisibilities.containsKey(child)) {
                        // 记录过的 view → 恢复原 visibility
                        child.setVisibility(oldSession.originalVisibilities.get(child));
                    }
                }

                // 第三步：ViewRestorer 恢复
                entry.getValue().restore(viewGroup);
            }

            // 第四步：清空记录并按需回收 bitmap
            oldSession.restorers.clear();
            oldSession.originalVisibilities.clear();
            if (oldSession.recycleBitmap && !oldSession.bitmap.isRecycled()) {
                oldSession.bitmap.recycle();
            }
        }

        // Assigned even when null, so a teardown-only call leaves activeSession null.
        activeSession = newSession;

        if (newSession != null) {
            // 注册新 session
            slots.addListener(newSession);
        }
    }

    private static boolean sameLayoutParams(@NonNull FrameLayout.LayoutParams existing,
                                            @NonNull FrameLayout.LayoutParams incoming) {
        // 只比较尺寸、gravity 和 margin。
        return existing.width == incoming.width
                && existing.height == incoming.height
                && existing.gravity == incoming.gravity
                && existing.leftMargin == incoming.leftMargin
                && existing.topMargin == incoming.topMargin
                && existing.rightMargin == incoming.rightMargin
                && existing.bottomMargin == incoming.bottomMargin;
    }
}
