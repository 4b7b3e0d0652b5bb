/*
 * Starts the player activity named by the screen system property, or a default screen, runs the
 * services it started, idles the main looper and prints the view tree of its content area. It
 * asserts nothing and only writes to standard output.
 */
package com.cymelin.belmirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts a player screen in Robolectric, runs the services it starts and prints what it shows:
 * mvn -B -q test -Dtest=StartApp [-Dscreen=Audioplayer_...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audioplayer_1580153671_9d91a041fd");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.cymelin.belmirs." + screen);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        new AppHost().runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen + " shows:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    /**
     * TextViews print as their quoted text, and buttons too, since the TextView check comes first;
     * groups print their simple class name and then their children two spaces deeper; any other
     * view prints nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + "\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            System.out.println(indent + view.getClass().getSimpleName());
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
