package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** When the ad fails to load, the splash opens the main activity and finishes. */
    @Test
    public void failedAdOpensMainActivity() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The cancelled 15 second timeout opens it no second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
