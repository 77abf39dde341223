/*
 * Checks that AudioEffects settings outlive release: a test sets effects, calls saveSettings and
 * release, and getInstance on the same context must then build new effects carrying the saved
 * values. The @Before method nulls the singleton through TestHost. Because of that, each test
 * starts from a fresh instance and not from one the other test left behind.
 */
package com.fenvivan.dockandshare.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.audiofx.PresetReverb;


import com.fenvivan.dockandshare.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsTest {

    /** Each test starts with a new AudioEffects. */
    @Before
    public void newAudioEffects() throws Exception {
        // Without this, getInstance would return whatever instance an earlier test in the same
        // process had built.
        TestHost.newAudioEffects();
    }

    /** Saved effect settings come back when the released effects are built again. */
    @Test
    public void savedSettingsAreRestoredAfterRelease() {
        Context context = RuntimeEnvironment.getApplication();
        AudioEffects effects = AudioEffects.getInstance(context);
        effects.setEnabled(true);
        PresetReverb reverb = effects.getPresetReverb();
        reverb.setPreset(PresetReverb.PRESET_LARGEHALL);
        effects.getBassBoost().setStrength((short) 600);
        effects.saveSettings();
        effects.release();

        AudioEffects again = AudioEffects.getInstance(context);
        assertTrue(again.isEnabled());
        // Shows the reverb was built again after release rather than the old object being kept.
        assertNotSame(reverb, again.getPresetReverb());
        assertEquals(PresetReverb.PRESET_LARGEHALL, again.getPresetReverb().getPreset());
        assertEquals(600, again.getBassBoost().getRoundedStrength());
    }

    /** The loudness gain, saved as a float, comes back as the enhancer's target gain. */
    @Test
    public void loudnessIsRestored() {
        Context context = RuntimeEnvironment.getApplication();
        AudioEffects effects = AudioEffects.getInstance(context);
        effects.initEffects();
        // Set as an int and read back as a float, compared with a tolerance of 0.
        effects.setLoudness(1200);
        effects.getVirtualizer().setStrength((short) 700);
        effects.saveSettings();
        effects.release();

        AudioEffects again = AudioEffects.getInstance(context);
        again.initEffects();
        assertEquals(1200f, again.getLoudness(), 0f);
        assertEquals(700, again.getVirtualizer().getRoundedStrength());
    }
}
