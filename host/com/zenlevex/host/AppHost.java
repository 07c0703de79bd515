/*
 * Runs the app's launcher activity under Robolectric and drives it from lines read on standard
 * input, keeping one ActivityController as the current screen. Each "tap" or "wait" line advances
 * the main looper. follow then moves the screen to a newly started activity, or clears it when the
 * top one finishes, and show prints every visible text of the screen and its open dialog. tap and
 * show both gather texts through the recursive texts walk, and click turns a matched text into a
 * list item click or a performClick. When input ends, snapshot draws the screen and any open
 * dialog to PNG files.
 */
package com.zenlevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the phone does, at the manifest's launcher activity, and lets its user act on
 * it from standard input: "tap TEXT" clicks the visible view that shows TEXT (the open dialog
 * first), "wait SECONDS" lets that much of the app's time pass. A tap takes one second of it.
 * After each line the texts of the top screen and its open dialog are printed; at the end of input
 * PNGs of both are written under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * The controller of the activity on top. It becomes null only when follow sees the top finish
     * without starting another, and that ends run.
     */
    private ActivityController<? extends Activity> screen;

    @Test
    public void run() throws Exception {
        Phone.bluetoothOn();
        Context app = RuntimeEnvironment.getApplication();
        // open reads the activity class from this intent's component, so the manifest must declare
        // a launcher activity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        // One second of main-looper time lets work posted during setup run before the first print.
        Phone.run(Duration.ofSeconds(1));
        show();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            line = line.trim();
            // Blank lines are skipped without an echo and without any time passing.
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("tap ")) {
                // For example, "tap  OK " is trimmed to "tap  OK", substring(4) gives "  OK", and
                // trim gives the label "OK".
                tap(line.substring(4).trim());
                Phone.run(Duration.ofSeconds(1));
            } else if (line.startsWith("wait ")) {
                // The argument is decimal seconds truncated to milliseconds: "wait 2.5" gives 2500
                // ms and "wait 0.0004" gives 0 ms. A non-number throws NumberFormatException and
                // ends run.
                Phone.run(Duration.ofMillis((long) (Double.parseDouble(line.substring(5).trim()) * 1000)));
            } else {
                System.out.println("  (say \"tap TEXT\" or \"wait SECONDS\")");
            }
            // follow runs after every line, unrecognised ones included, so an activity that
            // finished or started another during a wait is noticed.
            follow();
            if (screen == null) {
                System.out.println("(the app has closed)");
                return;
            }
            show();
        }
        // Reached only when input ends; the closed-app path returns earlier without writing
        // pictures.
        snapshot(screen.get().getWindow().getDecorView(), "screen.png");
        Dialog dialog = openDialog();
        if (dialog != null) {
            snapshot(dialog.getWindow().getDecorView(), "dialog.png");
        }
    }

    /**
     * Loads the activity class named by the intent's explicit component and takes it through setup
     * (create, start, resume), replacing screen. The controller it replaces is left for follow to
     * tear down.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(activity, intent).setup();
    }

    /** Follows the app from screen to screen: a started activity comes on top, a finished one goes. */
    private void follow() throws ClassNotFoundException {
        Activity top = screen.get();
        Intent next = shadowOf(top).getNextStartedActivity();
        // Kept because open overwrites screen while the old activity may still need teardown.
        ActivityController<? extends Activity> previous = screen;
        // Each call takes at most one started intent from the old top. The new activity becomes
        // the screen whether or not the old one finishes.
        if (next != null) {
            open(next);
        } else if (top.isFinishing()) {
            screen = null;
        }
        // Only a finishing activity is paused, stopped and destroyed; one that merely started
        // another is left in its resumed state.
        if (top.isFinishing()) {
            previous.pause().stop().destroy();
        }
        // A zero-length run executes main-looper tasks already due, so callbacks posted by the
        // teardown or by the new activity run before show prints.
        Phone.run(Duration.ZERO);
    }

    /**
     * Only the most recently created dialog is checked: if it was dismissed, this returns null
     * even when an earlier dialog still shows.
     */
    private static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void show() {
        System.out.println("[" + screen.get().getClass().getSimpleName() + "]");
        for (TextView text : texts(screen.get().getWindow().getDecorView())) {
            System.out.println("  " + oneLine(text.getText()));
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("[dialog " + dialog.getClass().getSimpleName() + "]");
            for (TextView text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + oneLine(text.getText()));
            }
        }
    }

    /**
     * Each newline and the whitespace around it become " / ", so "Name:\n  Key" prints as "Name: /
     * Key". Lines longer than 120 characters are cut to 120 with an ellipsis.
     */
    private static String oneLine(CharSequence text) {
        String line = text.toString().replaceAll("\\s*\\n\\s*", " / ").trim();
        return line.length() > 120 ? line.substring(0, 120) + "…" : line;
    }

    /**
     * Depth-first in child order, which is both the print order and the order tap matches in.
     * isShown is false when the view or any ancestor is hidden, so a hidden subtree contributes
     * nothing. Only TextViews with non-empty text are kept, Buttons among them.
     */
    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (!view.isShown()) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(texts(group.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Clicks the first collected TextView that has a line equal to the label after trimming.
     * Matching is whole-line and case-sensitive. Dialog texts come first, so a label shown on both
     * the dialog and the screen hits the dialog.
     */
    private void tap(String label) {
        Dialog dialog = openDialog();
        List<TextView> candidates = new ArrayList<>();
        if (dialog != null) {
            candidates.addAll(texts(dialog.getWindow().getDecorView()));
        }
        candidates.addAll(texts(screen.get().getWindow().getDecorView()));
        for (TextView text : candidates) {
            // Splitting on newlines lets a multi-line view match on any one of its lines, the same
            // lines oneLine joins with " / ".
            for (String line : text.getText().toString().split("\n")) {
                if (line.trim().equals(label)) {
                    click(text);
                    return;
                }
            }
        }
        System.out.println("  (nothing shows \"" + label + "\")");
    }

    /** A list row is clicked as its list's item; anything else through its first clickable view. */
    private static void click(View view) {
        // Walks up from the view through its View parents; the first ancestor whose parent is an
        // AdapterView is that list's row. RecyclerView is not an AdapterView, so its rows fall
        // through to the second loop.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                // The row's adapter position and its item id are passed to performItemClick, which
                // invokes the list's OnItemClickListener if one is set.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Otherwise the nearest clickable view, the view itself included, gets the click. If none
        // is clickable, nothing happens and nothing is printed.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /**
     * Uses the view's laid-out size; a zero width or height makes createBitmap throw
     * IllegalArgumentException. FileOutputStream does not create directories, so target/ must
     * already exist under the working directory.
     */
    private static void snapshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/" + name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(wrote " + file + ")");
    }
}
