/*
 * Builds a screen of audio effect controls over the shared AudioEffects object: bass boost,
 * virtualizer and loudness sliders, a reverb preset spinner, an equalizer preset spinner and one
 * vertical slider per equalizer band built at runtime. Each control writes to its effect as soon
 * as it changes, and the on/off switch turns the effects on or off and enables or disables every
 * control to match. Band sliders carry their band index as view id and count 100-millibel steps
 * above the equalizer's minimum level. Settings are saved on every pause, and the effects are
 * released on destroy if they were left off.
 */
package com.fenvivan.dockandshare;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.equalizer.EqualizerCurveView;
import com.fenvivan.dockandshare.CustomViews.equalizer.VerticalSeekBar;
import com.fenvivan.dockandshare.media.AudioEffects;
import com.fenvivan.dockandshare.media.ErrorReporter;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Activity for the equalizer settings.
 */
public class EqualizerActivity extends BaseActivity
	implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
	private Toolbar toolbar;
	AudioEffects effects;
	
	private SwitchCompat eqSwitch;
	private SeekBar bassBoostBar;
	private TextView bassBoostPct;
	private SeekBar virtualizerBar;
	private TextView virtualizerPct;
	private SeekBar loudnessBar;
	private TextView loudnessPct;
	private Spinner reverbSpinner;
	ArrayAdapter<CharSequence> reverbAdapter;
	private Spinner presetSpinner;
	ArrayAdapter<String> presetAdapter;
	/**
	 * Collects every band label and slider so setControlsEnabled can toggle them together with the
	 * fixed controls.
	 */
	private ArrayList<View> bandViews;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		effects = AudioEffects.getInstance(getApplicationContext());
		// Effects are created when they are not already running, so the screen has objects to read
		// values from; onDestroy releases them again if they stay off.
		if(!effects.isEnabled()) {
			effects.initEffects();
		}
		
		setContentView(R.layout.activity_equalizer);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.equalizer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set the volume control for media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // EQ ON/OFF switch
		eqSwitch = (SwitchCompat) findViewById(R.id.swEqOnOff);
        eqSwitch.setOnCheckedChangeListener(this);
        
        // Bass boost bar
        bassBoostBar = (SeekBar) findViewById(R.id.sbBassBoost);
        // 0..1000 is the per-mille strength range used by the Android BassBoost and Virtualizer
        // effects.
        bassBoostBar.setMax(1000);
        // Without the effect the bar stays at 0, and setControlsEnabled later disables it.
        if(effects.getBassBoost() != null)
        	try {
				bassBoostBar.setProgress(effects.getBassBoost().getRoundedStrength());
			} catch (Exception e) {
				e.printStackTrace();
			}
        // The listener is attached after the initial setProgress, so restoring the saved strength
        // does not write it back to the effect.
        bassBoostBar.setOnSeekBarChangeListener(this);
        bassBoostPct = (TextView) findViewById(R.id.tvBassBoostPct);
        updatePercentText(bassBoostBar, bassBoostPct);
        
        // Virtualizer effect
        virtualizerBar = (SeekBar) findViewById(R.id.sbVirtualizer);
        virtualizerBar.setMax(1000);
        if(effects.getVirtualizer() != null)
        	try {
				virtualizerBar.setProgress(effects.getVirtualizer().getRoundedStrength());
			} catch (Exception e) {
				e.printStackTrace();
			}
        virtualizerBar.setOnSeekBarChangeListener(this);
        virtualizerPct = (TextView) findViewById(R.id.tvVirtualizerPct);
        updatePercentText(virtualizerBar, virtualizerPct);
        
        // Loudness
        loudnessBar = (SeekBar) findViewById(R.id.sbLoudness);
        loudnessBar.setMax(1000);
        if(effects.isSupported() && effects.getLoudnessEffect() != null)
        	try {
				// The stored loudness is truncated to an int and shown directly as slider
				// progress.
				loudnessBar.setProgress((int)effects.getLoudness());
			} catch (Exception e) {
				e.printStackTrace();
			}
        loudnessBar.setOnSeekBarChangeListener(this);
        loudnessPct = (TextView) findViewById(R.id.tvLoudnessPct);
        updatePercentText(loudnessBar, loudnessPct);
        
        // Preset reverb
        reverbSpinner = (Spinner) findViewById(R.id.spReverberation);
		reverbAdapter = ArrayAdapter.createFromResource(this, R.array.preset_reverb_options, android.R.layout.simple_spinner_item);
		reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reverbSpinner.setAdapter(reverbAdapter);
		// The listener is attached before the selection is restored, so the restored preset may be
		// reported back through onItemSelected and reapplied unchanged.
		reverbSpinner.setOnItemSelectedListener(this);
        if(effects.getPresetReverb() != null)
        	try {
				// The spinner position is used directly as the reverb preset number, so the order
				// of preset_reverb_options must follow the PresetReverb preset numbering.
				reverbSpinner.setSelection(effects.getPresetReverb().getPreset());
			} catch (Exception e) {
				e.printStackTrace();
			}

        // Custom Equalizer
        presetSpinner = (Spinner) findViewById(R.id.spEqualizerPresets);
        bandViews = new ArrayList<View>();
        if(effects.getEqualizer() != null) {
        	Equalizer eq = effects.getEqualizer();
            // Stays 0 if the query throws, which skips the preset spinner but still builds the
            // band sliders.
            short numberOfPresets = 0;
            try {
    			numberOfPresets = eq.getNumberOfPresets();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            if(numberOfPresets > 0) {
                // One extra slot holds the custom entry; with 10 presets the array has 11 entries
                // and index 10 is custom.
                String[] presetList = new String[numberOfPresets + 1];
                for(short i = 0; i < numberOfPresets; i++)
                    presetList[i] = eq.getPresetName(i);
                presetList[numberOfPresets] = getString(R.string.custom);
                presetAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, presetList);
    			presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                presetSpinner.setAdapter(presetAdapter);
                // A current preset outside 0..n-1, such as a negative value after bands were set
                // by hand, selects the custom entry.
                if(eq.getCurrentPreset() >= 0 && eq.getCurrentPreset() < numberOfPresets)
                	presetSpinner.setSelection(eq.getCurrentPreset());
                else
                	presetSpinner.setSelection(numberOfPresets);
                presetSpinner.setOnItemSelectedListener(this);
            }
            buildBandSliders();
        }
        
        // setChecked calls onCheckedChanged only when the state actually changes, so
        // setControlsEnabled is also called directly to cover a switch that already matches.
        eqSwitch.setChecked(effects.isEnabled());
        setControlsEnabled(effects.isEnabled());
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Up always leads to MainActivity; if this screen was started in another task, a fresh
		// back stack is built instead of navigating within the current one.
		Intent upIntent = new Intent(this, MainActivity.class);
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			TaskStackBuilder.create(this)
					.addNextIntentWithParentStack(upIntent)
					.startActivities();
		} else {
			NavUtils.navigateUpTo(this, upIntent);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps changes even if the process is killed while the screen is in
		// the background.
		effects.saveSettings();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released only when off; onCreate calls initEffects to recreate them the next time this
		// screen opens.
		if(!effects.isEnabled())
			effects.release();
	}

	@SuppressLint("NewApi")
	private void setControlsEnabled(boolean enable) {
		// Each control is enabled only when the master switch is on and its effect exists;
		// loudness additionally needs isSupported.
		bassBoostBar.setEnabled(enable && effects.getBassBoost() != null);
		virtualizerBar.setEnabled(enable && effects.getVirtualizer() != null);
		loudnessBar.setEnabled(effects.isSupported() && enable && effects.getLoudnessEffect() != null);
		reverbSpinner.setEnabled(enable && effects.getPresetReverb() != null);
		presetSpinner.setEnabled(enable && effects.getEqualizer() != null);
		for(View v : bandViews)
			v.setEnabled(enable && effects.getEqualizer() != null);
	}
	
	private void updatePercentText(SeekBar bar, TextView tv) {
		// For example, progress 250 of max 1000 gives 0.25, shown as 25% in the current locale's
		// percent format.
		tv.setText(NumberFormat.getPercentInstance().format((double)bar.getProgress() / (double)bar.getMax()));
	}
	
	@SuppressLint("NewApi")
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar == virtualizerBar) {
			try {
				effects.getVirtualizer().setStrength((short) progress);
			} catch (Exception e) {
				ErrorReporter.logException(e);
			}
			updatePercentText(seekBar, virtualizerPct);
		} else if(seekBar == bassBoostBar) {
			try {
				effects.getBassBoost().setStrength((short) progress);
			} catch (Exception e) {
				ErrorReporter.logException(e);
			}
			updatePercentText(seekBar, bassBoostPct);
		} else if(seekBar == loudnessBar) {
			// Without a loudness effect the percent label is not refreshed either.
			if(effects.getLoudnessEffect() != null) {
				effects.setLoudness(progress);
				updatePercentText(seekBar, loudnessPct);
			}
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView == eqSwitch) {
			effects.setEnabled(isChecked);
			setControlsEnabled(isChecked);
		}
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(parent == reverbSpinner) {
			if(effects.getPresetReverb() != null)
				try {
					effects.getPresetReverb().setPreset((short) position);
				} catch (Exception e) {
					ErrorReporter.logException(e);
				}
		} else if(parent == presetSpinner) {
			if(effects.getEqualizer() != null)
				if(effects.getEqualizer().getNumberOfPresets() > position) {
					try {
						effects.getEqualizer().usePreset((short) position);
						short bands = effects.getEqualizer().getNumberOfBands();
						// findViewById(i) finds the band slider because buildBandSliders gave each
						// slider its band index as id; the setProgress calls reach the band
						// listeners with fromUser false, which only refreshes their dB labels.
						for(short i = 0; i < bands; i++) {
							SeekBar bar = (SeekBar) findViewById(i);
							bar.setProgress(levelToProgress(effects.getEqualizer().getBandLevel(i)));
						}
					} catch (Exception e) {
						ErrorReporter.logException(e);
					}
				}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	private void buildBandSliders() {
		final LinearLayout layoutEQ = (LinearLayout) findViewById(R.id.layoutEQ);
		short bands = effects.getEqualizer().getNumberOfBands();
		short minLevel = effects.getEqualizer().getBandLevelRange()[0];
		short maxLevel = effects.getEqualizer().getBandLevelRange()[1];
		for (short i = 0; i < bands; i++) {
			// These ids only need to differ between the two labels of one column, where the
			// RelativeLayout BELOW and ABOVE rules of the slider container refer to them.
			int lblTopId = ("tvTop" + i).hashCode();
			int lblBottomId = ("tvBottom" + i).hashCode();
			
			LayoutParams params;
			
			RelativeLayout bandColumn = new RelativeLayout(this);
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			bandColumn.setLayoutParams(params);
			bandColumn.setGravity(Gravity.CENTER_HORIZONTAL);
			
			final TextView viewTop = new TextView(this);
			viewTop.setId(lblTopId);
			RelativeLayout.LayoutParams rParamsTop = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rParamsTop.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			viewTop.setLayoutParams(rParamsTop);
			viewTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_xsmall));
			// Starts at the minimum level: progressToLevel(0) is the minimum in millibels, and
			// dividing by 100 gives decibels, e.g. -1500 becomes -15. The slider's setProgress
			// below then shows the real level whenever it differs from 0.
			viewTop.setText(String.format(getString(R.string.equalizer_band_decibels), progressToLevel(0) / 100));
			bandColumn.addView(viewTop);
			bandViews.add(viewTop);
			
			TextView viewBottom = new TextView(this);
			viewBottom.setId(lblBottomId);
			RelativeLayout.LayoutParams rParamsBottom = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rParamsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			viewBottom.setLayoutParams(rParamsBottom);
			// Center frequencies are in milliHertz; the integer division gives Hz before the float
			// conversion, e.g. 14000000 becomes 14000 Hz and is shown as 14 kHz.
			float centerFreq = effects.getEqualizer().getCenterFreq(i) / 1000;
			if(centerFreq >= 1000)
			    viewBottom.setText(String.format(getString(R.string.equalizer_center_freq_kilohertz), centerFreq/1000));
			else
			    viewBottom.setText(String.format(getString(R.string.equalizer_center_freq_hertz), centerFreq));
			viewBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_xsmall));
			bandColumn.addView(viewBottom);
			bandViews.add(viewBottom);
			
			// Container for the band slider, between the top and bottom labels
			EqualizerCurveView layoutResponse = new EqualizerCurveView(this);
			RelativeLayout.LayoutParams layoutResponseParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			layoutResponseParams.addRule(RelativeLayout.BELOW, lblTopId);
			layoutResponseParams.addRule(RelativeLayout.ABOVE, lblBottomId);
			layoutResponse.setLayoutParams(layoutResponseParams);
			bandColumn.addView(layoutResponse);
			
			// Make band slider
			VerticalSeekBar bar = new VerticalSeekBar(this);
			// The band index as id lets the band listener and onItemSelected map a slider back to
			// its band.
			bar.setId(i);
			bar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Converts 5 dp to pixels, rounded to the nearest pixel.
			final int seekBarPadding = (int)(5 * getResources().getDisplayMetrics().density + 0.5);
			bar.setPadding(bar.getPaddingLeft(), seekBarPadding, bar.getPaddingRight(), seekBarPadding);
			// One step per 100 millibels; a range of -1500..1500 gives a max of 30.
			bar.setMax((maxLevel - minLevel) / 100);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if(effects.getEqualizer() != null) {
						final short band = (short)seekBar.getId();
						final short level = progressToLevel(progress);
						viewTop.setText(String.format(getString(R.string.equalizer_band_decibels), level / 100));
						if(fromUser) {
							// Dragging a band moves the preset spinner to the custom entry, whose
							// index equals the preset count, and onItemSelected then leaves the
							// band levels unchanged.
							presetSpinner.setSelection(effects.getEqualizer().getNumberOfPresets());
							try {
								effects.getEqualizer().setBandLevel(band, level);
							} catch (Exception e) {
								ErrorReporter.logException(e);
							}
						}
					}
				}
			});
			// The listener is already attached, so this call updates the top label to the real
			// level with fromUser false and writes nothing to the equalizer.
			bar.setProgress(levelToProgress(effects.getEqualizer().getBandLevel(i)));
			layoutResponse.addView(bar);
			bandViews.add(bar);
			
			layoutEQ.addView(bandColumn);
		}
		
		// Resize band widths so it fits nicely
		layoutEQ.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener on the first layout makes the resize run once; the two
				// calls split on the API level where the correctly spelled method appeared.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					layoutEQ.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					layoutEQ.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				// Every column gets an equal share of the width; the integer division leaves any
				// remainder pixels unused.
				final int width = layoutEQ.getWidth() / layoutEQ.getChildCount();
				for(int i = 0; i < layoutEQ.getChildCount(); i++) {
					ViewGroup.LayoutParams params = layoutEQ.getChildAt(i).getLayoutParams();
					params.width = width;
					layoutEQ.getChildAt(i).setLayoutParams(params);
				}

				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					int[] loc = new int[2];
					layoutEQ.getLocationOnScreen(loc);
					// In portrait, any space left between the bottom of the band area and the
					// bottom of the screen is added to its height; this requires the band layout's
					// parent to use RelativeLayout parameters.
					int remaining = getResources().getDisplayMetrics().heightPixels - (loc[1] + layoutEQ.getHeight());
					if(remaining > 0) {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutEQ.getLayoutParams();
						params.height += remaining;
						layoutEQ.setLayoutParams(params);
					}
				}
			}
		});
	}

	/**
	 * With a minimum of -1500 millibels, progress 15 gives 15*100 - 1500 = 0; without an equalizer
	 * the offset is 0.
	 */
	private short progressToLevel(int progress) {
		return (short)((progress*100) + (effects.getEqualizer() != null ? effects.getEqualizer().getBandLevelRange()[0] : 0));
	}

	/**
	 * Inverse of progressToLevel: level 300 with a minimum of -1500 gives (300 + 1500) / 100 = 18;
	 * levels not on a 100-millibel step are truncated.
	 */
	private int levelToProgress(short level) {
		return (level - (effects.getEqualizer() != null ? effects.getEqualizer().getBandLevelRange()[0] : 0)) / 100;
	}

	@Override
	protected int getScreenId() {
		return 4;
	}
}
