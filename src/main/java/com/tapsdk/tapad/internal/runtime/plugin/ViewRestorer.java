/*
 * One-method callback; MaskSession stores one per slot to undo its visibility change.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

/**
 * 把 session 改动过的槽位容器恢复原状。
 */
public interface ViewRestorer {

    void restore(@NonNull ViewGroup viewGroup);
}
