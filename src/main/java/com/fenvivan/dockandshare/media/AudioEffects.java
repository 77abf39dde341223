/*
 * Keeps one shared set of Android audio effects (virtualizer, bass boost, equalizer, preset reverb
 * and, from KitKat, a loudness enhancer) tied to the playback controller's audio session, stores
 * their settings in shared preferences and tells listeners when the enabled flag changes.
 * getInstance holds the single instance through a weak reference and revives a released one. It
 * does this either by broadcasting an open-session intent when SettingsActivity.isEqualizerOn is
 * true, or by forcing applyEnabled, which rebuilds the effects through initEffects. Effects are
 * created lazily by initEffects from saved properties, switched together by applyEnabled and freed
 * by release. saveSettings writes back the strings that initEffects later parses.
 */
package com.fenvivan.dockandshare.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import com.fenvivan.dockandshare.SettingsActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class AudioEffects {
	private static final String KEY_ENABLED = "Enabled";
	private static final String KEY_VIRTUALIZER = "Virtualizer";
	private static final String KEY_BASS_BOOST = "BassBoost";
	private static final String KEY_EQUALIZER = "Equalizer";
	private static final String KEY_PRESET_REVERB = "PresetReverb";
	private static final String KEY_LOUDNESS = "Loudness";
	private static final String PREFERENCES_NAME = "DSCastAudioEffects";

	/**
	 * Weak, so the instance can be collected once no caller holds it; getInstance then constructs
	 * a fresh one, which reloads the saved enabled flag.
	 */
	private static WeakReference<AudioEffects> instance;

	public static interface StateListener {
		void onEnabledChanged(boolean enabled);
	}

	/**
	 * enabled is the state applyEnabled last applied; released is set by release and cleared only
	 * at the end of initEffects.
	 */
	private boolean enabled = false;
	private boolean released = false;

	private Virtualizer virtualizer;
	private BassBoost bassBoost;
	private Equalizer equalizer;
	private PresetReverb presetReverb;
	private AudioEffect loudnessEffect;

    private Context context;
	/**
	 * Listeners are weak keys, so registering does not keep them alive; the Boolean value is
	 * always true and never read.
	 */
	private final Map<StateListener, Boolean> listeners = Collections.synchronizedMap(new WeakHashMap<StateListener, Boolean>());

	// prevent external instantiation
	private AudioEffects(Context context) {
		this.context = context;
		// context must be assigned first because getPreferences reads it. A saved enabled flag
		// goes through setEnabled(true), which builds the effects and notifies listeners.
		if (getPreferences().getBoolean(KEY_ENABLED, false)) {
			setEnabled(true);
		} else if (SettingsActivity.isEqualizerOn(context)){
	        openSession(context);
		}
	}

	public static synchronized AudioEffects getInstance(Context context) {
		if (instance == null || instance.get() == null) {
			instance = new WeakReference<AudioEffects>(new AudioEffects(context));
		}

		AudioEffects ae = instance.get();

		// With the equalizer setting on, only the broadcast is sent, so local effects stay freed
		// and released stays true. Otherwise a forced applyEnabled runs initEffects, which clears
		// released. A released instance that is not enabled is returned as it is.
		if (ae.isReleased()) {
            if (SettingsActivity.isEqualizerOn(context)) {
                openSession(context);
            } else {
                if (ae.isEnabled()) ae.applyEnabled(true, true);
            }
        }

		return ae;
	}
    
    public static boolean hasControlPanel(Context context) {
        // True only when some installed activity resolves the platform's audio effect control
        // panel action.
        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
    public static void openControlPanel(Activity activity) {
        if (hasControlPanel(activity)) {
            Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
            // Passing the playback session id lets the panel act on this app's audio; 45822 is
            // just the request code the activity later receives.
            intent.putExtra("android.media.extra.AUDIO_SESSION", MediaPlaybackController.getInstance().getAudioSessionId());
            intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC);
            intent.putExtra("android.media.extra.PACKAGE_NAME", activity.getPackageName());
            activity.startActivityForResult(intent, 45822);
        }
    }
    /**
     * Sends the close counterpart of openSession with the same package name and session id.
     */
    public static void closeSession(Context context) {
        Intent intent = new Intent("android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.PACKAGE_NAME", context.getPackageName());
        intent.putExtra("android.media.extra.AUDIO_SESSION", MediaPlaybackController.getInstance().getAudioSessionId());
        context.sendBroadcast(intent);
    }
    public static void openSession(Context context) {
        Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.PACKAGE_NAME", context.getPackageName());
        intent.putExtra("android.media.extra.AUDIO_SESSION", MediaPlaybackController.getInstance().getAudioSessionId());
        intent.putExtra("android.media.extra.CONTENT_TYPE", AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
    }
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public synchronized void setEnabled(boolean enabled) {
		applyEnabled(enabled, false);
	}

	/**
	 * force skips the unchanged-state check so effects are rebuilt and re-enabled after release
	 * even though enabled is already true. Forced calls never notify listeners. Disabling does not
	 * free effects; they stay allocated but switched off.
	 */
	private synchronized void applyEnabled(boolean enabled, boolean force) {
		if (force || enabled != this.enabled) {
			this.enabled = enabled;

			if (this.enabled) {
				initEffects();
			}

			setEffectEnabled(virtualizer, enabled);
			setEffectEnabled(bassBoost, enabled);
			setEffectEnabled(equalizer, enabled);
			setEffectEnabled(presetReverb, enabled);

			// The loudness effect only exists on KitKat or later.
			if (isSupported()) {
				setEffectEnabled(loudnessEffect, enabled);
			}

			if (!force) notifyListeners();
		}
	}

	/**
	 * Each effect is freed and nulled so a later initEffects creates new ones; the enabled flag is
	 * kept so getInstance can restore it.
	 */
	public synchronized void release() {
		released = true;
		if (virtualizer != null) {
			virtualizer.release();
			virtualizer = null;
		}

		if (bassBoost != null) {
			bassBoost.release();
			bassBoost = null;
		}

		if (equalizer != null) {
			equalizer.release();
			equalizer = null;
		}

		if (presetReverb != null) {
			presetReverb.release();
			presetReverb = null;
		}

		if (isSupported() && loudnessEffect != null) {
			loudnessEffect.release();
			loudnessEffect = null;
		}
        
        if (SettingsActivity.isEqualizerOn(context)) {
            closeSession(context);
        }
	}

	public synchronized boolean isReleased() {
		return released;
	}

	/**
	 * Each value is applied in its own edit. Properties are stored as Settings.toString strings
	 * that initEffects parses back with the matching Settings(String) constructor. A failure on
	 * one effect is logged and the others are still saved. Loudness is always written, as 0 when
	 * no enhancer exists.
	 */
	public synchronized void saveSettings() {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putBoolean(KEY_ENABLED, isEnabled()).apply();

		if (virtualizer != null) {
			try {
				prefs.edit().putString(KEY_VIRTUALIZER, virtualizer.getProperties().toString()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bassBoost != null) {
			try {
				prefs.edit().putString(KEY_BASS_BOOST, bassBoost.getProperties().toString()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (equalizer != null) {
			try {
				prefs.edit().putString(KEY_EQUALIZER, equalizer.getProperties().toString()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (presetReverb != null) {
			try {
				prefs.edit().putString(KEY_PRESET_REVERB, presetReverb.getProperties().toString()).apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		prefs.edit().putFloat(KEY_LOUDNESS, getLoudness()).apply();
	}

	public boolean isSupported() {
		// LoudnessEnhancer was added in API 19 (KitKat), so this gates every use of
		// loudnessEffect.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public Virtualizer getVirtualizer() {
		return virtualizer;
	}

	public BassBoost getBassBoost() {
		return bassBoost;
	}

	public Equalizer getEqualizer() {
		return equalizer;
	}

	public PresetReverb getPresetReverb() {
		return presetReverb;
	}

	public AudioEffect getLoudnessEffect() {
		return loudnessEffect;
	}

	/**
	 * gain is the LoudnessEnhancer target gain in millibels; the call is ignored when no enhancer
	 * exists.
	 */
	public synchronized void setLoudness(int gain) {
		if (loudnessEffect != null && isSupported()) {
			try {
				((LoudnessEnhancer) loudnessEffect).setTargetGain(gain);
			} catch (Exception e) {
				ErrorReporter.logException(e);
			}
		}
	}

	/**
	 * Returns 0 when there is no enhancer, the API is too old or the read fails; it is float
	 * because saveSettings stores it with putFloat.
	 */
	public synchronized float getLoudness() {
		float gain = 0;

		if (loudnessEffect != null && isSupported()) {
			try {
				gain = ((LoudnessEnhancer) loudnessEffect).getTargetGain();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return gain;
	}

	public void addListener(StateListener listener) {
		listeners.put(listener, true);
	}

	public void removeListener(StateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Skips effects whose construction failed (null) and effects already in the requested state.
	 * An IllegalStateException, for instance from an effect that was already freed, is logged
	 * rather than thrown.
	 */
	private void setEffectEnabled(AudioEffect effect, boolean enabled) {
		if (effect != null && effect.getEnabled() != enabled) {
            try {
                effect.setEnabled(enabled);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
		}
	}

	/**
	 * Each effect is built only while its field is null, so repeated calls keep existing
	 * instances. Each has its own try, so one failure leaves only that field null. If construction
	 * succeeds but restoring settings throws, the effect is kept with its defaults. Reverb is
	 * attached to session 0, the others to the playback session.
	 */
	public synchronized void initEffects() {
		int sessionId = MediaPlaybackController.getInstance().getAudioSessionId();
		SharedPreferences prefs = getPreferences();

		if (presetReverb == null) {
			try {
				presetReverb = new PresetReverb(0, 0);

				String propStr = prefs.getString(KEY_PRESET_REVERB, null);
				if (propStr != null) {
					presetReverb.setProperties(new PresetReverb.Settings(propStr));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (virtualizer == null) {
			try {
				virtualizer = new Virtualizer(0, sessionId);

				String propStr = prefs.getString(KEY_VIRTUALIZER, null);
				if (propStr != null) {
					virtualizer.setProperties(new Virtualizer.Settings(propStr));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (bassBoost == null) {
			try {
				bassBoost = new BassBoost(0, sessionId);

				String propStr = prefs.getString(KEY_BASS_BOOST, null);
				if (propStr != null) {
					bassBoost.setProperties(new BassBoost.Settings(propStr));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (equalizer == null) {
			try {
				equalizer = new Equalizer(0, sessionId);

				String propStr = prefs.getString(KEY_EQUALIZER, null);
				if (propStr != null) {
					Equalizer.Settings settings = new Equalizer.Settings(propStr);
					// A stored preset is used only if it is within this device's preset count.
					// Example: with 5 presets, curPreset 7 falls through to restoring each band
					// level. If more bands are stored than the device has, setBandLevel throws and
					// the remaining bands are skipped.
					if ((settings.curPreset >= 0) && (settings.curPreset < equalizer.getNumberOfPresets())) {
						equalizer.usePreset(settings.curPreset);
					} else {
						for (short i = 0; i < settings.numBands; i++) {
							equalizer.setBandLevel(i, settings.bandLevels[i]);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (isSupported() && loudnessEffect == null) {
			try {
				LoudnessEnhancer loudnessEnhancer = new LoudnessEnhancer(sessionId);
				// The gain was saved as a float, so it is read as a float and cast back to int; it
				// defaults to 0.
				loudnessEnhancer.setTargetGain((int) prefs.getFloat(KEY_LOUDNESS, 0));
				loudnessEffect = loudnessEnhancer;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Cleared even if some effects failed to build.
		released = false;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The flag is read before submitting, so every listener gets the state at the time of the
	 * change. The serial executor delivers notifications in order. Iteration holds the map's lock,
	 * as a synchronized map's views require.
	 */
	private void notifyListeners() {
		if (listeners.size() > 0) {
			final boolean enabled = isEnabled();

			Threads.getSerialExecutor().submit(new Runnable() {
				@Override
				public void run() {
					synchronized (listeners) {
						for (StateListener listener : listeners.keySet()) {
							if (listener != null) {
								listener.onEnabledChanged(enabled);
							}
						}
					}
				}
			});
		}
	}
}
