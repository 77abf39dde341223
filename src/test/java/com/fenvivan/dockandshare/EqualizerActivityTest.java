/*
 * Opens EqualizerActivity over an AudioEffects whose equalizer exists before the screen is built.
 * It then checks that the on/off switch enables the effects and the controls, and that pausing the
 * screen stores the enabled flag in shared preferences.
 */
package com.fenvivan.dockandshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;

import com.fenvivan.dockandshare.media.AudioEffects;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    /** Each test starts with a new AudioEffects. */
    @Before
    public void newAudioEffects() throws Exception {
        TestHost.newAudioEffects();
    }

    /** The switch turns the effects and their controls on, one slider a band, and leaving the screen saves it. */
    @Test
    public void switchTurnsEffectsOnAndLeavingSavesIt() {
        AudioEffects effects = AudioEffects.getInstance(RuntimeEnvironment.getApplication());
        // Effects are created before the activity, so the screen finds an equalizer with bands to
        // build its sliders from.
        effects.initEffects();
        // Robolectric's equalizer reports band levels only once they are set: the device's part.
        Equalizer equalizer = effects.getEqualizer();
        for (short band = 0; band < equalizer.getNumberOfBands(); band++)
            equalizer.setBandLevel(band, (short) 0);
        ActivityController<EqualizerActivity> controller = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity activity = controller.get();
        SwitchCompat eqSwitch = (SwitchCompat) activity.findViewById(R.id.swEqOnOff);
        ViewGroup bands = (ViewGroup) activity.findViewById(R.id.layoutEQ);

        // The starting state is off, with the bass boost control disabled until the switch is
        // turned on.
        assertFalse(effects.isEnabled());
        assertEquals(equalizer.getNumberOfBands(), bands.getChildCount());
        assertFalse(activity.findViewById(R.id.sbBassBoost).isEnabled());

        eqSwitch.performClick();
        assertTrue(effects.isEnabled());
        assertTrue(activity.findViewById(R.id.sbBassBoost).isEnabled());
        // Id 0: the test expects the first band's control to carry its band number as its id.
        assertTrue(activity.findViewById(0).isEnabled());

        // Pausing is what saves; the default false in the read means a true result proves the flag
        // was written.
        controller.pause();
        assertTrue(activity.getSharedPreferences("DSCastAudioEffects", Context.MODE_PRIVATE).getBoolean("Enabled", false));
    }
}
