/*
 * Keeps an ordered list of slot ViewGroups with no repeats, plus a list of listeners. Adding a
 * slot notifies every listener in registration order, and adding a listener replays every held
 * slot to it. A listener therefore sees each slot once, whether it registered before or after the
 * slot arrived.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 掩码显示的槽位：调用方放进控制器 container 中的 ViewGroup，按加入顺序保存。
 */
public final class ProviderAttributionSlots {

    /** 槽位加入时收到通知。 */
    public interface Listener {
        void onSlotAdded(@NonNull ViewGroup slot);
    }

    private final ArrayList<ViewGroup> slots = new ArrayList<>();
    private final ArrayList<Listener> listeners = new ArrayList<>();

    /** A slot already held is not added or announced again. */
    public void add(@NonNull ViewGroup slot) {
        if (contains(slot)) return;
        slots.add(slot);
        for (Listener listener : listeners) {
            listener.onSlotAdded(slot);
        }
    }

    public boolean contains(@NonNull ViewGroup slot) {
        // ArrayList.contains uses equals, which for views that do not override it is identity, so
        // only the same object counts as held.
        return slots.contains(slot);
    }

    /** 按加入顺序的副本。 */
    @NonNull
    public List<ViewGroup> snapshot() {
        // A copy, so a caller iterating it is unaffected by slots added meanwhile.
        return new ArrayList<>(slots);
    }

    /** The new listener is told at once of every slot already held. */
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
        for (ViewGroup slot : slots) {
            listener.onSlotAdded(slot);
        }
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }
}
