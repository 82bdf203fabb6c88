/*
 * Tests ViewListHolder's three lists: how each input list is cleaned, how collectAll joins them
 * and how two holders are compared.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewListHolderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final View a = new View(context);
    private final View b = new View(context);
    private final View c = new View(context);

    private static ArrayList<View> list(View... views) {
        return new ArrayList<>(Arrays.asList(views));
    }

    @Test
    public void listsAreCleanedJoinedAndComparedInOrder() {
        // Nulls and repeats are dropped in order, so a, null, b, a becomes a, b, and a null list
        // becomes empty.
        ViewListHolder holder = new ViewListHolder(list(a, null, b, a), null, list(c, b));

        assertEquals(Arrays.asList(a, b), holder.primaryViews);
        assertTrue(holder.secondaryViews.isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> holder.tertiaryViews.add(a));
        // Joining skips views already seen, so c, b adds only c.
        assertEquals(Arrays.asList(a, b, c), holder.collectAll());

        // Comparison is on the joined order: a, b then c, b, c also joins to a, b, c and matches,
        // while b, a does not, nor does null.
        assertTrue(holder.sameViewsAs(new ViewListHolder(list(a, b), list(), list(c, b, c))));
        assertFalse(holder.sameViewsAs(new ViewListHolder(list(b, a), null, list(c, b))));
        assertFalse(holder.sameViewsAs(null));
    }
}
