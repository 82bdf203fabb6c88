/*
 * Keeps tracked views drawn above their siblings while keeping the clipping their ancestors would
 * apply. On each pre-draw of root it puts back entries that stopped being visible and lifts new
 * eligible views out of their parents into a ClipFrameLayout under root, leaving a FixedSizeView
 * in their place. It then places each host over its placeholder, builds its clip path from the
 * view's transform and each ancestor's clip bounds, child clipping, padding and outline, and
 * raises its Z above the other children of root. Attach and detach move the pre-draw listener
 * between observers; detach and release put every view back.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 把被追踪的 view 移到 root 下的 {@link ClipFrameLayout} 中，原位置放 {@link FixedSizeView} 占位。
 *
 * <p>每次 pre-draw 时按占位 view 的位置、变换与祖先裁剪同步裁剪宿主的位置、裁剪路径和 Z；
 * view 不再可见时把它放回占位 view 的位置。</p>
 */
public final class ViewClipTracker implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener {

    /**
     * Parent of the clip hosts; views are only handled when their ancestor chain reaches it.
     */
    public final ViewGroup root;
    /**
     * Run at the end of every pre-draw pass once released is not set.
     */
    public final Runnable frameCallback;
    /**
     * Keyed by tracked view; insertion order fixes the order entries are processed in.
     */
    public final LinkedHashMap<View, TrackedView> entries = new LinkedHashMap<>();
    public ViewTreeObserver observer;
    /**
     * Once set, onPreDraw returns at once and the frame draws normally.
     */
    public boolean released;

    public ViewClipTracker(@NonNull ViewGroup root, @NonNull Runnable frameCallback) {
        this.root = root;
        this.frameCallback = frameCallback;
        root.addOnAttachStateChangeListener(this);
        // The observer is fetched again on every attach, because a detached view's
        // ViewTreeObserver is not the one that serves the window. A detached root registers only
        // on attach, since its floating observer is merged into the window's then.
        observer = root.getViewTreeObserver();
        if (observer.isAlive() && root.isAttachedToWindow()) {
            observer.addOnPreDrawListener(this);
        }
    }

    /** 返回 view 的 outline 路径；outline 无法表示为圆角矩形时返回 {@code null}。 */
    @Nullable
    public static Path buildOutlinePath(@NonNull View view) {
        // An empty path means no outline clip and callers skip it, while null means the outline is
        // not a plain or rounded rectangle.
        Path path = new Path();
        ViewOutlineProvider provider = view.getOutlineProvider();
        if (provider == null) return path;
        // For this provider the path comes from the view's full size and the provider's radius,
        // without asking for an Outline.
        if (provider instanceof RoundRectOutlineProvider) {
            float radius = ((RoundRectOutlineProvider) provider).radius;
            path.addRoundRect(new RectF(0, 0, view.getWidth(), view.getHeight()),
                    radius, radius, Path.Direction.CW);
            return path;
        }
        Outline outline = new Outline();
        provider.getOutline(view, outline);
        if (outline.isEmpty()) return path;
        Rect outlineRect = new Rect();
        // getRect fails for outlines that are not a rectangle or rounded rectangle, and that is
        // reported as null.
        if (!outline.getRect(outlineRect)) return null;
        path.addRoundRect(new RectF(outlineRect), outline.getRadius(), outline.getRadius(), Path.Direction.CW);
        return path;
    }

    public void restoreEntry(@NonNull TrackedView entry) {
        FixedSizeView placeholder = entry.placeholder;
        // Entries never lifted, or already restored, are left alone.
        if (placeholder == null) return;
        if (entry.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) entry.view.getParent()).removeView(entry.view);
        }
        root.removeView(entry.clipHost);
        entry.clipHost = null;

        // The view goes back to the placeholder's index; if the placeholder is no longer in the
        // original parent the index is -1 and the view is appended.
        int index = entry.originalParent.indexOfChild(placeholder);
        entry.originalParent.removeView(placeholder);
        entry.view.setTranslationZ(entry.originalTranslationZ);
        entry.originalParent.addView(entry.view,
                index >= 0 ? index : entry.originalParent.getChildCount(),
                entry.originalLayoutParams);
        // Clearing these marks the entry as not lifted, so a later pre-draw may lift it again.
        entry.placeholder = null;
        entry.originalParent = null;
        entry.originalLayoutParams = null;
    }

    @Override
    public final boolean onPreDraw() {
        // After release the draw goes ahead untouched.
        if (released) return true;

        boolean unstableFrame = false;
        // First pass: put back lifted views whose placeholder is no longer effectively visible or
        // which are themselves not VISIBLE; any such change makes this frame unstable.
        for (TrackedView entry : entries.values()) {
            if (entry.placeholder != null
                    && (!isEffectivelyVisible(entry.placeholder)
                    || entry.view.getVisibility() != View.VISIBLE)) {
                restoreEntry(entry);
                unstableFrame = true;
            }
        }

        // For each entry, the child of root that contains it (through the placeholder once lifted)
        // is collected, so the siblings that hold tracked views do not raise the Z bound.
        ArrayList<View> managedDrawTargets = new ArrayList<>();
        for (TrackedView entry : entries.values()) {
            View drawTarget = entry.placeholder != null ? entry.placeholder : entry.view;
            while (drawTarget.getParent() instanceof View && drawTarget.getParent() != root) {
                drawTarget = (View) drawTarget.getParent();
            }
            if (drawTarget.getParent() == root) {
                managedDrawTargets.add(drawTarget);
            }
        }
        // siblingMax is the highest Z among the remaining children of root; with none it stays 0.
        float siblingMax = 0f;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            boolean managed = false;
            for (TrackedView entry : entries.values()) {
                if (entry.clipHost == child) {
                    managed = true;
                    break;
                }
            }
            if (!managed && !managedDrawTargets.contains(child)) {
                siblingMax = Math.max(siblingMax, child.getZ());
            }
        }

        int[] rootLocationInWindow = new int[2];
        root.getLocationInWindow(rootLocationInWindow);
        // Second pass: lift eligible views, then sync every lifted entry's host.
        nextView:
        for (TrackedView entry : entries.values()) {
            View view = entry.view;
            FixedSizeView placeholder = entry.placeholder;
            if (placeholder == null) {
                // A view is lifted only when effectively visible, not already a direct child of
                // root, and laid out with a positive size.
                if (!isEffectivelyVisible(view)) continue;
                if (view.getParent() == root) continue;
                if (view.getWidth() <= 0 || view.getHeight() <= 0) continue;
                // 祖先已被追踪时不单独处理
                for (android.view.ViewParent trackedAncestor = view.getParent();
                        trackedAncestor instanceof View;
                        trackedAncestor = trackedAncestor.getParent()) {
                    // A view under another tracked view moves with that ancestor, so it is not
                    // lifted on its own.
                    if (entries.containsKey(trackedAncestor)) continue nextView;
                }

                // Parent, params and translationZ are saved before removal so restoreEntry can
                // reverse each step.
                entry.originalParent = (ViewGroup) view.getParent();
                entry.originalLayoutParams = view.getLayoutParams();
                entry.originalTranslationZ = view.getTranslationZ();
                int index = entry.originalParent.indexOfChild(view);
                int width = view.getWidth();
                int height = view.getHeight();
                // The placeholder keeps the view's current size and takes the same index and
                // params, so siblings keep their layout.
                placeholder = new FixedSizeView(view.getContext(), width, height);
                placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                entry.placeholder = placeholder;
                int left = view.getLeft();
                int top = view.getTop();
                entry.originalParent.removeView(view);
                entry.originalParent.addView(placeholder, index, entry.originalLayoutParams);
                // Laying the placeholder out by hand at the view's old bounds gives it a valid
                // position and size in this same pass, before the next layout.
                placeholder.layout(left, top, left + width, top + height);
                entry.clipHost = new ClipFrameLayout(view);
                // Host and view start at the view's size; margins are set by the sync step below.
                entry.clipHost.addView(view, new FrameLayout.LayoutParams(width, height));
                root.addView(entry.clipHost, new FrameLayout.LayoutParams(width, height));
                // The structure changed, so returning false below cancels this draw and a new
                // traversal follows.
                unstableFrame = true;
            }

            int[] placeholderLocationInWindow = new int[2];
            placeholder.getLocationInWindow(placeholderLocationInWindow);
            ClipFrameLayout clipHost = entry.clipHost;
            FrameLayout.LayoutParams clipHostLayoutParams = (FrameLayout.LayoutParams) clipHost.getLayoutParams();
            int layoutWidth = placeholder.getWidth();
            int layoutHeight = placeholder.getHeight();
            // Worked case: a 100x50 placeholder with the view scaled 1.2 about its centre maps to
            // (-10, -5, 110, 55), giving offsets -10 and -5 and a 120x60 host placed 10 px left of
            // and 5 px above the placeholder.
            RectF transformedBounds = new RectF(0, 0, layoutWidth, layoutHeight);
            view.getMatrix().mapRect(transformedBounds);
            entry.offsetX = (int) Math.floor(transformedBounds.left);
            entry.offsetY = (int) Math.floor(transformedBounds.top);
            int clipLeftInRoot = placeholderLocationInWindow[0] - rootLocationInWindow[0] + entry.offsetX;
            int clipTopInRoot = placeholderLocationInWindow[1] - rootLocationInWindow[1] + entry.offsetY;
            // The near edge is floored and the far edge ceiled, so the host covers every partly
            // covered pixel.
            int clipWidth = (int) Math.ceil(transformedBounds.right) - entry.offsetX;
            int clipHeight = (int) Math.ceil(transformedBounds.bottom) - entry.offsetY;
            // The cast holds because the view was added to the host with FrameLayout params.
            FrameLayout.LayoutParams viewLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // Params are written and the host re-measured only when something moved or resized, so
            // an unchanged frame requests no layout.
            if (clipHostLayoutParams.leftMargin != clipLeftInRoot
                    || clipHostLayoutParams.topMargin != clipTopInRoot
                    || clipHostLayoutParams.width != clipWidth
                    || clipHostLayoutParams.height != clipHeight
                    || viewLayoutParams.leftMargin != -entry.offsetX
                    || viewLayoutParams.topMargin != -entry.offsetY
                    || viewLayoutParams.width != layoutWidth
                    || viewLayoutParams.height != layoutHeight) {
                clipHostLayoutParams.leftMargin = clipLeftInRoot;
                clipHostLayoutParams.topMargin = clipTopInRoot;
                clipHostLayoutParams.width = clipWidth;
                clipHostLayoutParams.height = clipHeight;
                clipHost.setLayoutParams(clipHostLayoutParams);
                viewLayoutParams.width = layoutWidth;
                viewLayoutParams.height = layoutHeight;
                // Negative offsets inside the host cancel the host's shift, so the view's
                // untransformed box stays over the placeholder.
                viewLayoutParams.leftMargin = -entry.offsetX;
                viewLayoutParams.topMargin = -entry.offsetY;
                view.setLayoutParams(viewLayoutParams);
                // Measuring and laying out the host directly applies the new bounds in this pass
                // rather than at the next layout.
                clipHost.measure(View.MeasureSpec.makeMeasureSpec(clipWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(clipHeight, View.MeasureSpec.EXACTLY));
                clipHost.layout(clipLeftInRoot, clipTopInRoot,
                        clipLeftInRoot + clipWidth, clipTopInRoot + clipHeight);
            }

            // The clip starts as the placeholder's box under the view's transform, moved into host
            // coordinates by subtracting the offsets.
            Path clipPath = new Path();
            clipPath.addRect(0, 0, entry.placeholder.getWidth(), entry.placeholder.getHeight(), Path.Direction.CW);
            clipPath.transform(view.getMatrix());
            clipPath.offset(-entry.offsetX, -entry.offsetY);
            int[] placeholderWindowPosition = new int[2];
            entry.placeholder.getLocationInWindow(placeholderWindowPosition);
            // This is the host's origin in window coordinates, used to move each ancestor's
            // rectangles into host coordinates.
            placeholderWindowPosition[0] += entry.offsetX;
            placeholderWindowPosition[1] += entry.offsetY;
            int[] ancestorWindowPosition = new int[2];
            // 与占位 view 到 root 之间各祖先的裁剪求交
            for (android.view.ViewParent clippingAncestor = entry.placeholder.getParent();
                    clippingAncestor instanceof View && clippingAncestor != root;
                    clippingAncestor = clippingAncestor.getParent()) {
                View ancestor = (View) clippingAncestor;
                ancestor.getLocationInWindow(ancestorWindowPosition);
                float ancestorOffsetX = ancestorWindowPosition[0] - placeholderWindowPosition[0];
                float ancestorOffsetY = ancestorWindowPosition[1] - placeholderWindowPosition[1];
                Rect ancestorClipBounds = ancestor.getClipBounds();
                if (ancestorClipBounds != null) {
                    RectF ancestorClip = new RectF(ancestorClipBounds);
                    ancestorClip.offset(ancestorOffsetX, ancestorOffsetY);
                    Path ancestorClipPath = new Path();
                    ancestorClipPath.addRect(ancestorClip, Path.Direction.CW);
                    clipPath.op(ancestorClipPath, Path.Op.INTERSECT);
                }
                if (ancestor instanceof ViewGroup) {
                    ViewGroup ancestorGroup = (ViewGroup) ancestor;
                    // An ancestor that clips its children limits the view to that ancestor's
                    // bounds.
                    if (ancestorGroup.getClipChildren()) {
                        RectF ancestorChildrenClip = new RectF(
                                0,
                                0,
                                ancestorGroup.getWidth(),
                                ancestorGroup.getHeight());
                        ancestorChildrenClip.offset(ancestorOffsetX, ancestorOffsetY);
                        Path ancestorChildrenClipPath = new Path();
                        ancestorChildrenClipPath.addRect(ancestorChildrenClip, Path.Direction.CW);
                        clipPath.op(ancestorChildrenClipPath, Path.Op.INTERSECT);
                    }
                    // The padding clip is only added when some padding is non-zero.
                    if (ancestorGroup.getClipToPadding()
                            && (ancestorGroup.getPaddingLeft() != 0
                            || ancestorGroup.getPaddingTop() != 0
                            || ancestorGroup.getPaddingRight() != 0
                            || ancestorGroup.getPaddingBottom() != 0)) {
                        RectF ancestorPaddingClip = new RectF(
                                ancestorGroup.getPaddingLeft(),
                                ancestorGroup.getPaddingTop(),
                                ancestorGroup.getWidth() - ancestorGroup.getPaddingRight(),
                                ancestorGroup.getHeight() - ancestorGroup.getPaddingBottom());
                        ancestorPaddingClip.offset(ancestorOffsetX, ancestorOffsetY);
                        Path ancestorPaddingPath = new Path();
                        ancestorPaddingPath.addRect(ancestorPaddingClip, Path.Direction.CW);
                        clipPath.op(ancestorPaddingPath, Path.Op.INTERSECT);
                    }
                }
                // An empty outline path adds no clip.
                if (ancestor.getClipToOutline()) {
                    Path ancestorOutline = buildOutlinePath(ancestor);
                    if (ancestorOutline == null) {
                        // 无法表示的 outline：清空裁剪路径，不绘制内容。
                        clipPath.reset();
                    } else if (!ancestorOutline.isEmpty()) {
                        ancestorOutline.offset(ancestorOffsetX, ancestorOffsetY);
                        clipPath.op(ancestorOutline, Path.Op.INTERSECT);
                    }
                }
            }
            entry.clipHost.clipPath.set(clipPath);
            Region nextRegion = new Region();
            // The touch region is the clip path rasterised within the host's bounds; the host is
            // invalidated only when that region changes.
            nextRegion.setPath(clipPath, new Region(0, 0, clipWidth, clipHeight));
            if (!entry.clipHost.clipRegion.equals(nextRegion)) {
                entry.clipHost.clipRegion.set(nextRegion);
                entry.clipHost.invalidate();
            }
            // 裁剪宿主的 Z 不低于原 view 的 Z，且高于 root 中其他非托管子 view。
            float baseClipZ = entry.originalTranslationZ;
            // For example translationZ 0, elevation 2 and siblingMax 4 give max(2, 5) = 5.
            float nextClipZ = Math.max(baseClipZ + view.getElevation(), siblingMax + 1f);
            if (entry.clipHost.getTranslationZ() != nextClipZ) {
                entry.clipHost.setTranslationZ(nextClipZ);
            }
        }
        // The callback runs on unstable frames too, after all hosts are synced.
        frameCallback.run();
        // 本帧发生结构变化时跳过绘制
        return !unstableFrame;
    }

    @Override
    public final void onViewAttachedToWindow(@NonNull View view) {
        // Unhooks from the observer held before, then takes root's current one.
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = root.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnPreDrawListener(this);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(@NonNull View view) {
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
        // Views are put back but kept in entries, so a pre-draw after reattach lifts them again.
        for (TrackedView entry : entries.values()) {
            restoreEntry(entry);
        }
    }

    public boolean isEffectivelyVisible(@NonNull View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        android.view.ViewParent ancestor = view.getParent();
        // Every ancestor up to root must be VISIBLE, fully opaque, untransformed and free of an
        // outline clip that cannot be rebuilt, because a host under root does not inherit these
        // from them.
        while (ancestor instanceof View && ancestor != root) {
            View ancestorView = (View) ancestor;
            if (ancestorView.getVisibility() != View.VISIBLE
                    || ancestorView.getAlpha() != 1f
                    || !ancestorView.getMatrix().isIdentity()) return false;
            if (ancestorView.getClipToOutline() && buildOutlinePath(ancestorView) == null) return false;
            ancestor = ancestorView.getParent();
        }
        // A chain that ends before reaching root means the view is not under root at all.
        return ancestor == root && root.isShown();
    }

    public final void release() {
        released = true;
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
        root.removeOnAttachStateChangeListener(this);
        // Unlike detach, entries are dropped afterwards, and released keeps any later pre-draw
        // from acting.
        for (TrackedView entry : entries.values()) {
            restoreEntry(entry);
        }
        entries.clear();
    }
}
