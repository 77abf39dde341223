/*
 * Checks that a circular ImageRequest for a device icon, which has no placeholder drawable, clears
 * the ImageView rather than leaving the previous picture when there is no art. The first request
 * resolves asynchronously and is awaited with TestHost.idleUntil. The second runs after
 * AlbumArtCache has recorded a placeholder under the icon's bitmap id, so the view is checked
 * right after execute with no idling.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.fenvivan.dockandshare.Caching.AlbumArtCache;
import com.fenvivan.dockandshare.Models.MediaSource.DeviceIcon;
import com.fenvivan.dockandshare.TestHost;
import com.fenvivan.dockandshare.device.LocalMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageRequestTest {
    @Test
    public void circularImageWithNoArtAndNoFallbackClearsTheView() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocalMediaSource device = new LocalMediaSource(app);
        DeviceIcon icon = new DeviceIcon(device); // device icons have no placeholder
        ImageView view = new ImageView(app);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        new ImageRequest.Builder(view, icon).setSize(40, 40).setCircular(true).setAnimate(false).execute();
        // The old picture goes.
        assertTrue(TestHost.idleUntil(() -> !(view.getDrawable() instanceof ColorDrawable)));

        // Once the source has cached that it has no art, the view is cleared at once.
        AlbumArtCache.getInstance(app).putBitmap(icon.getBitmapId(), 4, device.getId(), AlbumArt.createPlaceholder(), 0, 0);
        // The red drawable is put back so the next assertion can tell whether the request changed
        // the view.
        view.setImageDrawable(new ColorDrawable(Color.RED));
        new ImageRequest.Builder(view, icon).setSize(40, 40).setCircular(true).setAnimate(false).execute();
        // No looper idling here: the clear must already have happened inside execute.
        assertFalse(view.getDrawable() instanceof ColorDrawable);
    }
}
