package com.bridero.services;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * The accent twin of ColorPreference: the same 20 buttons of theme_layout, whose number (1 to 20)
 * is stored as the accent, shown through ThemeHelper's accent colour.
 */
public class AccentPreference extends DialogPreference implements View.OnClickListener {
    private static final int[] BUTTONS = {R.id.theme1_imagebutton, R.id.theme2_imagebutton, R.id.theme3_imagebutton,
            R.id.theme4_imagebutton, R.id.theme5_imagebutton, R.id.theme6_imagebutton, R.id.theme7_imagebutton,
            R.id.theme8_imagebutton, R.id.theme9_imagebutton, R.id.theme10_imagebutton, R.id.theme11_imagebutton,
            R.id.theme12_imagebutton, R.id.theme13_imagebutton, R.id.theme14_imagebutton, R.id.theme15_imagebutton,
            R.id.theme16_imagebutton, R.id.theme17_imagebutton, R.id.theme18_imagebutton, R.id.theme19_imagebutton,
            R.id.theme20_imagebutton};

    /**
     * The stored accent is kept if no button was tapped; with none stored, accent 8 (cyan),
     * ThemeHelper's default accent.
     */
    private int selectedAccent = 8;

    public AccentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.theme_layout);
        this.setDialogIcon(null);
    }

    @Override
    protected void onBindDialogView(View v) {
        selectedAccent = getPersistedInt(selectedAccent);
        for (int id : BUTTONS) {
            v.findViewById(id).setOnClickListener(this);
        }
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            persistInt(selectedAccent);
            setIcon(new ThemeHelper(getContext()).getAccentColor());
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < BUTTONS.length; i++) {
            if (BUTTONS[i] == v.getId()) {
                selectedAccent = i + 1;
            }
        }
        persistInt(selectedAccent);
        setIcon(new ThemeHelper(getContext()).getAccentColor());
        getDialog().cancel();
    }
}
