/*
 * Offers a theme chooser as a dialog preference: twenty image buttons each map to a theme number 1
 * to 20. A tap stores the number at once, refreshes the preference icon through ThemeHelper, and
 * cancels the dialog. onBindDialogView reloads the stored number and creates the helper, so
 * onClick and onDialogClosed depend on it having run first.
 */
package com.bridero.services;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ColorPreference extends DialogPreference implements View.OnClickListener {

	/**
	 * The stored theme is kept if the dialog closes positively without any button tapped; with
	 * none stored, theme 9.
	 */
	private int selectedTheme = 9;
	/**
	 * Created anew on each dialog bind and used only to pick the preference icon.
	 */
	private ThemeHelper themeHelper;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.theme_layout);
		this.setDialogIcon(null);
	}

	@Override
	protected void onBindDialogView(View v) {

		themeHelper = new ThemeHelper(getContext());
		// The current field value is the default, so a first bind with nothing stored yields 9.
		selectedTheme = getPersistedInt(selectedTheme);

		ImageView t1 = (ImageView) v.findViewById(R.id.theme1_imagebutton);
		t1.setOnClickListener(this);

		ImageView t2 = (ImageView) v.findViewById(R.id.theme2_imagebutton);
		t2.setOnClickListener(this);

		ImageView t3 = (ImageView) v.findViewById(R.id.theme3_imagebutton);
		t3.setOnClickListener(this);

		ImageView t4 = (ImageView) v.findViewById(R.id.theme4_imagebutton);
		t4.setOnClickListener(this);

		ImageView t5 = (ImageView) v.findViewById(R.id.theme5_imagebutton);
		t5.setOnClickListener(this);

		ImageView t6 = (ImageView) v.findViewById(R.id.theme6_imagebutton);
		t6.setOnClickListener(this);

		ImageView t7 = (ImageView) v.findViewById(R.id.theme7_imagebutton);
		t7.setOnClickListener(this);

		ImageView t8 = (ImageView) v.findViewById(R.id.theme8_imagebutton);
		t8.setOnClickListener(this);

		ImageView t9 = (ImageView) v.findViewById(R.id.theme9_imagebutton);
		t9.setOnClickListener(this);

		ImageView t10 = (ImageView) v
				.findViewById(R.id.theme10_imagebutton);
		t10.setOnClickListener(this);

		ImageView t11 = (ImageView) v
				.findViewById(R.id.theme11_imagebutton);
		t11.setOnClickListener(this);

		ImageView t12 = (ImageView) v
				.findViewById(R.id.theme12_imagebutton);
		t12.setOnClickListener(this);

		ImageView t13 = (ImageView) v
				.findViewById(R.id.theme13_imagebutton);
		t13.setOnClickListener(this);

		ImageView t14 = (ImageView) v
				.findViewById(R.id.theme14_imagebutton);
		t14.setOnClickListener(this);

		ImageView t15 = (ImageView) v
				.findViewById(R.id.theme15_imagebutton);
		t15.setOnClickListener(this);

		ImageView t16 = (ImageView) v
				.findViewById(R.id.theme16_imagebutton);
		t16.setOnClickListener(this);

		ImageView t17 = (ImageView) v
				.findViewById(R.id.theme17_imagebutton);
		t17.setOnClickListener(this);

		ImageView t18 = (ImageView) v
				.findViewById(R.id.theme18_imagebutton);
		t18.setOnClickListener(this);
		
		ImageView t19 = (ImageView) v
				.findViewById(R.id.theme19_imagebutton);
		t19.setOnClickListener(this);
		
		ImageView t20 = (ImageView) v
				.findViewById(R.id.theme20_imagebutton);
		t20.setOnClickListener(this);

		// Listeners are attached before the base bind runs.
		super.onBindDialogView(v);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only a positive close persists; a canceled or negative close leaves the stored value as
		// it is.
		if (positiveResult) {
			persistInt(selectedTheme);
			setIcon(themeHelper.getPrimaryColor());
		}
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to its own number; a view with any other id leaves selectedTheme
		// unchanged, and that value is still persisted below.
		switch (v.getId()) {
		case R.id.theme1_imagebutton:
			selectedTheme = 1;
			break;
		case R.id.theme2_imagebutton:
			selectedTheme = 2;
			break;
		case R.id.theme3_imagebutton:
			selectedTheme = 3;
			break;
		case R.id.theme4_imagebutton:
			selectedTheme = 4;
			break;
		case R.id.theme5_imagebutton:
			selectedTheme = 5;
			break;
		case R.id.theme6_imagebutton:
			selectedTheme = 6;
			break;
		case R.id.theme7_imagebutton:
			selectedTheme = 7;
			break;
		case R.id.theme8_imagebutton:
			selectedTheme = 8;
			break;
		case R.id.theme9_imagebutton:
			selectedTheme = 9;
			break;
		case R.id.theme10_imagebutton:
			selectedTheme = 10;
			break;
		case R.id.theme11_imagebutton:
			selectedTheme = 11;
			break;
		case R.id.theme12_imagebutton:
			selectedTheme = 12;
			break;
		case R.id.theme13_imagebutton:
			selectedTheme = 13;
			break;
		case R.id.theme14_imagebutton:
			selectedTheme = 14;
			break;
		case R.id.theme15_imagebutton:
			selectedTheme = 15;
			break;
		case R.id.theme16_imagebutton:
			selectedTheme = 16;
			break;
		case R.id.theme17_imagebutton:
			selectedTheme = 17;
			break;
		case R.id.theme18_imagebutton:
			selectedTheme = 18;
			break;
			
		case R.id.theme19_imagebutton:
			selectedTheme = 19;
			break;
			
		case R.id.theme20_imagebutton:
			selectedTheme = 20;
			break;
		}
		// The number is stored before the icon is refreshed, so the icon lookup runs after the new
		// value is saved.
		persistInt(selectedTheme);
		setIcon(themeHelper.getPrimaryColor());
		// Canceling rather than confirming means the choice is already saved here, not in
		// onDialogClosed.
		getDialog().cancel();
	}
}
