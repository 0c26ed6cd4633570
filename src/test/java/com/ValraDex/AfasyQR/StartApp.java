/*
 * Builds each of the two podcast list screens under Robolectric, prints its title and the entries
 * of its episode list, and checks that each list has at least one entry.
 */
package com.ValraDex.AfasyQR;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: launches both podcasts' list screens and prints what each
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launchesBothPodcasts() {
        AppHost host = new AppHost();
        // Both classes are typed as Podcast28952, so the second is a subclass and is read through
        // the same episode_list id.
        for (Class<? extends Podcast28952> screen : new Class[]{Podcast28952.class, Podcast13721.class}) {
            Podcast28952 activity = Robolectric.buildActivity(screen).setup().get();
            host.run();
            ListView list = (ListView) activity.findViewById(R.id.episode_list);
            System.out.println(activity.getTitle());
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            assertTrue(list.getCount() > 0);
        }
    }
}
