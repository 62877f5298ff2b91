/*
 * Collects views of one type by walking an activity's window from its decor view, finds a text
 * view by its exact text, and settles work passed between an io executor and Robolectric's main
 * looper so tests can check the screen afterwards.
 */
package com.belnovia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Finds the code-built views as the driver sees them, and waits for an activity's io thread. */
final class Views {
    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    static <T extends TextView> T withText(Activity activity, Class<T> type, String text) {
        // Returns the first match in depth-first order, with each parent ahead of its children;
        // the text must match exactly, and on failure the message lists every text view's text.
        for (T view : all(activity, type)) if (text.equals(view.getText().toString())) return view;
        throw new AssertionError("no view shows " + text + " in " + texts(activity));
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : all(activity, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** Runs the io thread's queue and the main looper until neither has work left. */
    static void drain(ExecutorService io) throws Exception {
        for (int i = 0; i < 3; i++) {
            // Each of the three rounds blocks until an empty task has run on io, then runs the
            // main looper's due tasks, so work handed back more than three times may still be
            // pending.
            io.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (!(view instanceof ViewGroup)) return;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    private Views() {}
}
