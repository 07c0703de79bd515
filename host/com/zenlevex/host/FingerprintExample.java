/*
 * Shows FingerprintAdapter in use: three FingerprintBean rows are bound into a RecyclerView inside
 * a bare activity, and each row's name text is printed. A click on row 0's name view and on row
 * 1's clear image view then reaches the listener, which prints the type and index the adapter
 * passed.
 */
package com.zenlevex.host;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlevex.R;
import com.zenlevex.adapter.FingerprintAdapter;
import com.zenlevex.entity.FingerprintBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * FingerprintAdapter as its caller uses it, in a RecyclerView: the rows by name, then a tap on a
 * name and a tap on a clear image, with what the listener got.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FingerprintAdapter adapter = new FingerprintAdapter(activity, Arrays.asList(
                new FingerprintBean(3, "Right thumb"), new FingerprintBean(7, "Left index"), new FingerprintBean(9, "Left thumb")));
        // What type and index carry is decided by FingerprintAdapter; the listener only prints
        // them.
        adapter.setOnItemClickListener((view, type, index) -> System.out.println("listener: " + type + " id " + index));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Until the looper runs, the RecyclerView has not laid out or bound rows, so it has no
        // children for the loop below.
        Phone.run(Duration.ofSeconds(1));

        // getChildCount counts rows laid out on screen, not adapter items.
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println("row " + row + ": " + ((TextView) list.getChildAt(row).findViewById(R.id.id_tv_fingername)).getText());
        }
        View first = list.getChildAt(0);
        System.out.println("tap the name of row 0");
        // performClick reaches the adapter's listener only through a click listener that the
        // adapter sets on this view.
        first.findViewById(R.id.id_tv_fingername).performClick();
        System.out.println("tap the clear image of row 1");
        list.getChildAt(1).findViewById(R.id.id_img_fingerclear).performClick();
    }
}
