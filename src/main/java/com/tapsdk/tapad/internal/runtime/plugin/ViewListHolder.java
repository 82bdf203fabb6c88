/*
 * Holds three view lists, each copied once with nulls and duplicates removed and wrapped as
 * unmodifiable, and offers their de-duplicated concatenation and an order-sensitive comparison.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 三组 view 列表，各自去空、去重并不可变。
 */
public final class ViewListHolder {

    public final List<View> primaryViews;
    public final List<View> secondaryViews;
    public final List<View> tertiaryViews;

    public ViewListHolder(
            @Nullable ArrayList<View> primaryViews,
            @Nullable ArrayList<View> secondaryViews,
            @Nullable ArrayList<View> tertiaryViews) {
        // A null or empty argument becomes the empty list, so no field is ever null.
        this.primaryViews = (primaryViews == null || primaryViews.isEmpty())
                ? Collections.<View>emptyList()
                : toUniqueNonNullList(primaryViews);
        this.secondaryViews = (secondaryViews == null || secondaryViews.isEmpty())
                ? Collections.<View>emptyList()
                : toUniqueNonNullList(secondaryViews);
        this.tertiaryViews = (tertiaryViews == null || tertiaryViews.isEmpty())
                ? Collections.<View>emptyList()
                : toUniqueNonNullList(tertiaryViews);
    }

    @NonNull
    public List<View> collectAll() {
        ArrayList<View> result = new ArrayList<>();
        addNonNullViews(result, primaryViews);
        addNonNullViews(result, secondaryViews);
        addNonNullViews(result, tertiaryViews);
        // A view in more than one list keeps only its first place: primary [a, b] and tertiary [b,
        // c] give [a, b, c].
        return result.isEmpty() ? Collections.<View>emptyList() : Collections.unmodifiableList(result);
    }

    public boolean sameViewsAs(@Nullable ViewListHolder other) {
        if (other == null) return false;
        // Lists are compared element by element in order, so the same views in another order do
        // not count as the same.
        return primaryViews.equals(other.primaryViews)
                && secondaryViews.equals(other.secondaryViews)
                && tertiaryViews.equals(other.tertiaryViews);
    }

    /** 去空、去重后的不可变副本；结果为空时返回空列表。 */
    private static List<View> toUniqueNonNullList(@NonNull List<View> views) {
        ArrayList<View> result = new ArrayList<>();
        addNonNullViews(result, views);
        return result.isEmpty() ? Collections.<View>emptyList() : Collections.unmodifiableList(result);
    }

    public static void addNonNullViews(
            @NonNull ArrayList<View> result,
            @Nullable List<View> views) {
        if (views == null) return;
        for (View v : views) {
            // contains uses equals and the first occurrence wins; each add scans the whole result
            // so far.
            if (v != null && !result.contains(v)) {
                result.add(v);
            }
        }
    }
}
