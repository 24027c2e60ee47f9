/*
 * A settings row that stores one int color as this preference's persisted value and shows it as
 * the background of an image view in the row. setColor writes the value and asks for a rebind, and
 * binding reads it back, using black when nothing is stored yet.
 */
package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.privenex.taflib.R;

public class ColorPreference extends Preference {
    public static String TAG = ColorPreference.class.getSimpleName();

    private static int DEFAULT_COLOR = Color.BLACK;


	
	public ColorPreference(Context context) {
		super(context);
		init();
	}

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init() {
        // Every constructor ends here, so each instance uses this layout; onBindViewHolder expects
        // it to hold an ImageView with id color_icon.
        setLayoutResource(R.layout.ruic_preference_color);

	}

	
	public void setColor(int color) {
		persistInt(color);
		// notifyChanged makes the list rebind this row, so onBindViewHolder repaints the swatch
		// with the new color.
		notifyChanged();
	}

	public int getColor() {
		return getPersistedInt(DEFAULT_COLOR);
	}



    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageView colorView = (ImageView)holder.findViewById(R.id.color_icon);
        int color = getColor();
        colorView.setBackgroundColor(color);
    }
 

	
}
