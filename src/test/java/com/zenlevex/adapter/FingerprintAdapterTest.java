/*
 * Checks that FingerprintAdapter shows each bean's name and reports taps by bean id. Two beans,
 * with ids 3 and 7, are placed in a RecyclerView inside a Robolectric activity. The layout is run,
 * and the name and clear views of the rows are then clicked.
 */
package com.zenlevex.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenlevex.R;
import com.zenlevex.entity.FingerprintBean;
import com.zenlevex.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Fingerprints listed by name; taps report the bean's id, not the row. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintAdapterTest {

    @Test
    public void rowsShowNamesAndTapsReportTheBeanIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FingerprintAdapter adapter = new FingerprintAdapter(activity,
                Arrays.asList(new FingerprintBean(3, "Right thumb"), new FingerprintBean(7, "Left index")));
        List<String> clicks = new ArrayList<>();
        // The listener records the click type and the index it receives as one string, so the
        // order of clicks and their values can be compared at once.
        adapter.setOnItemClickListener((view, type, index) -> clicks.add(type + " " + index));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The row assertions below need the RecyclerView laid out, which happens while Phone.run
        // drives the activity.
        Phone.run(Duration.ofSeconds(1));

        assertEquals(2, list.getChildCount());
        TextView secondName = list.getChildAt(1).findViewById(R.id.id_tv_fingername);
        assertEquals("Left index", secondName.getText().toString());
        secondName.performClick();
        list.getChildAt(0).findViewById(R.id.id_img_fingerclear).performClick();
        // Row 1 holds the bean with id 7 and row 0 the bean with id 3, so "NAME 7" and "CLEAR 3"
        // show that the reported index is the bean id, not the row position.
        assertEquals(Arrays.asList("NAME 7", "CLEAR 3"), clicks);
    }
}
