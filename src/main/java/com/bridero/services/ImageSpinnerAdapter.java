package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter that adapts images and texts as a combination in spinner.
 * Also used for some material changes in colors
 */
final class ImageSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * the adapter texts
     */
    private final String[] items;
    /**
     * image array for adapter
     */
    private final TypedArray images;
    /**
     * the context
     */
    private final Activity activity;
    /**
     * dark theme instance
     */
    private final boolean darkTheme;
    /**
     * this flag provides styling per type
     */
    private String spinnerType = "";

    public ImageSpinnerAdapter(Activity context, String[] strings, TypedArray resourceId, String type) {
        super(context, R.layout.spinneritems_withimages, strings);
        this.items = strings;
        this.images = resourceId;
        this.activity = context;
        this.spinnerType = type;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        darkTheme = prefs.getBoolean("pref_darktheme", false);
    }
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        return buildItemView(position, prnt);
    }
    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return buildItemView(pos, prnt);
    }
    @SuppressLint("ResourceAsColor")
    private View buildItemView(int pos, ViewGroup prnt) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.spinneritems_withimages, prnt, false);
        TextView sTv = layout.findViewById(R.id.textView);
        ImageView imgv = layout.findViewById(R.id.spinnerimage);
        try {
            if (spinnerType.equals("main_menu") && !darkTheme) {
                // tint the menu icons for the light theme
                int color = androidx.core.content.ContextCompat.getColor(activity, R.color.material_darkbg);
                imgv.setColorFilter(color);
            } else if (spinnerType.equals("dispute_spinner")) {
                //disputes dont have image and need a clean spinner so we remove them from here
                imgv.setVisibility(View.GONE);
            }
            //special cases for static data that does not have image assosciated
            if (items[0].equals("Select Circle")) {
                //circle too should not have images
                imgv.setVisibility(View.GONE);
            }
            if (pos == 0) {
                //the default selector should not have image
                imgv.setVisibility(View.GONE);
                //its color is retained as gray for a dummy item
                sTv.setTextColor(androidx.core.content.ContextCompat.getColor(activity, R.color.Gray));
            }
            sTv.setText(items[pos]);
            if (spinnerType.equals("bank")) {
                // remove image space already allocated for fetching proper spinner record
                imgv.setImageResource(0);
            } else {
                try {
                    imgv.setImageResource(images.getResourceId(pos, -1));
                } catch (Exception e) {
                    imgv.setImageResource(R.drawable.dummy_normal);
                    Log.i("no image", "using dummy");
                }
            }
        } catch (Exception e) {
            Log.e("crash ", "custom spinner " + e.toString());
            e.printStackTrace();
        }
        return layout;
    }
}
