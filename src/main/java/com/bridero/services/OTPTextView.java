package com.bridero.services;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The field Auth_Activity's one-time password is typed or filled into. */
public class OTPTextView extends AppCompatEditText {
    public OTPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
