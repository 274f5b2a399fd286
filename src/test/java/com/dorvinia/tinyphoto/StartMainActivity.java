/*
 * Robolectric test that takes MainActivity through create, start and resume, prints its visible
 * view tree with any text, and checks that the pick label appears. print walks the hierarchy depth
 * first, indenting each level by two more spaces.
 */
package com.dorvinia.tinyphoto;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvinia.tinyphoto.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher screen under Robolectric and prints what it shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    @Test
    public void showsMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        print(activity.getWindow().getDecorView(), "", screen);
        System.out.println(screen);
        // Fails when the layout or string resource no longer puts that label on screen.
        assertTrue(screen.toString().contains("Pick photos"));
    }

    private static void print(View view, String indent, StringBuilder out) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
