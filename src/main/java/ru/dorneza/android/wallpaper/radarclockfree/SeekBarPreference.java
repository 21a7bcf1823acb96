/*
 * Keeps an integer preference whose slider progress is the offset from the minimum. The
 * constructor reads the bounds, and the framework then sets value_ from the stored value or the
 * XML default. onBindDialogView shows the bounds and places the bar, each bar move rewrites the
 * current-value label, and a positive close stores min plus progress. The dialog must be bound
 * before it closes, since closing reads seekBar_.
 */
package ru.dorneza.android.wallpaper.radarclockfree;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Integer preference edited in a dialog with a slider between the minValue and maxValue
 * attributes. OK saves the value as an int under the key; Cancel saves nothing.
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * Bounds from the minValue and maxValue attributes, 0 and 100 when absent.
	 */
	private int min_value_;
	private int max_value_;
	/**
	 * Last accepted value; it starts at the minimum and changes only in onSetInitialValue or on an
	 * accepted OK.
	 */
	private int value_;

	/**
	 * Both views stay null until onBindDialogView runs; onProgressChanged and onDialogClosed rely
	 * on that binding.
	 */
	private SeekBar seekBar_ = null;
	private TextView currentValue_ = null;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ru_dorneza_android_wallpaper_radarclockfree_SeekBarPreference);
		min_value_ = a.getInt(
				R.styleable.ru_dorneza_android_wallpaper_radarclockfree_SeekBarPreference_minValue, 0);
		max_value_ = a.getInt(
				R.styleable.ru_dorneza_android_wallpaper_radarclockfree_SeekBarPreference_maxValue, 100);
		a.recycle();
		// Starting at the minimum makes getPersistedInt fall back to it when nothing is stored
		// yet.
		value_ = min_value_;
		setDialogLayoutResource(R.layout.dialog_slider);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, min_value_);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value_ = restoreValue ? getPersistedInt(value_) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		((TextView) view.findViewById(R.id.min_value)).setText(Integer.toString(min_value_));
		((TextView) view.findViewById(R.id.max_value)).setText(Integer.toString(max_value_));
		currentValue_ = view.findViewById(R.id.current_value);
		seekBar_ = view.findViewById(R.id.seek_bar);
		// Progress runs from 0 to max - min; with bounds 1 and 60 it runs from 0 to 59.
		seekBar_.setMax(max_value_ - min_value_);
		seekBar_.setOnSeekBarChangeListener(this);
		// The bar clamps the progress, so a value outside min..max shows as the nearest bound.
		seekBar_.setProgress(value_ - min_value_);
		// setProgress reports no change when progress stays the same, for example value_ equal to
		// min giving 0, so the label is filled here directly.
		onProgressChanged(seekBar_, seekBar_.getProgress(), false);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Turns the offset back into a value: min 1 and progress 9 give 10.
			int value = min_value_ + seekBar_.getProgress();
			// A listener that returns false leaves both value_ and the stored int unchanged.
			if (callChangeListener(value)) {
				value_ = value;
				persistInt(value);
			}
		}
	}

	// OnSeekBarChangeListener
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label shows the real value, not the bar offset.
		currentValue_.setText(Integer.toString(min_value_ + progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
