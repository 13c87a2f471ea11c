/*
 * Checks two widgets under Robolectric. A 1600 pixel list gains columns from
 * ColumnGridLayoutManager only when the screen qualifiers make the layout adaptive. Binding
 * CustomCheckboxPreference lets its title wrap, and binding a view with no title doesn't throw.
 */
package com.valnetor.tariq.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * The column count of a 1600 pixels wide RecyclerView that starts with 2 columns.
     */
    private static int columnsOnWideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // Layout params fix the list at 1600 pixels whatever the screen size.
        activity.setContentView(list, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout pass so that the list has its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, list.getWidth());
        // Attached again, as when a page is recreated, the list keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h720dp-land-mdpi")
    public void adaptiveScreenGetsColumnsByWidth() {
        // Landscape makes the layout adaptive, so the 1600 pixel list goes from 2 to 3 columns.
        assertEquals(3, columnsOnWideList());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void narrowScreenKeepsColumns() {
        // At 360dp in portrait the layout isn't adaptive, so the list keeps its 2 columns despite
        // its width.
        assertEquals(2, columnsOnWideList());
    }

    @Test
    public void checkboxTitleWraps() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        // The support preference layout's title starts out single-line.
        View item = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = item.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());

        // A FrameLayout has no title view, and binding it must still not throw.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new FrameLayout(context)));
    }
}
