/*
 * Shows a date dialog limited to today through three months ahead, acting as its own listener, and
 * writes the chosen date into either the from-date or the to-date views of the host activity. The
 * fragment's type picks the pair. Each pair gets a readable label in its EditText and a
 * zero-padded "yyyy-MM-dd" string in its TextView.
 */
package com.bridero.services;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Picks the view pair that onDateSet fills: 1 for the from-date views, 2 for the to-date
     * views; any other value, including the 0 left by the no-argument constructor, makes onDateSet
     * change nothing.
     */
    public int pickerType;

    public DatePickerFragment(){

    }
    // 1 = from,
    // 2 = to
    @SuppressLint("ValidFragment")
    DatePickerFragment(int type){
        pickerType = type;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        Calendar c = Calendar.getInstance();
        Calendar cMax = Calendar.getInstance();

        c.add(Calendar.DATE, 0);
        // Calendar clamps the day when the target month is shorter, e.g. opened on 30 Nov the last
        // selectable day is the end of February.
        cMax.add(Calendar.MONTH, 3);

        int year = c.get(Calendar.YEAR);
        // Calendar months are 0-based (January is 0), which DatePickerDialog also expects, so no
        // conversion is needed here.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        Log.d("maniid", String.valueOf(pickerType));

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);



        // selectable range: today up to three months ahead
        dialog.getDatePicker().setMinDate(c.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(cMax.getTimeInMillis());
        dialog.show();

        return dialog;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        EditText butt;
        TextView x;

        if(pickerType == 1) {
            butt = (EditText) getActivity().findViewById(R.id.fromdate_editText);
            x = (TextView) getActivity().findViewById(R.id.fromdate_textview);

            // The month arrives 0-based, hence +1, and nothing is padded: 2024, 2, 5 gives
            // "2024-3-5". Lenient parsing still accepts it, and formatting back yields
            // "2024-03-05" for the TextView and "Tue, Mar 5" for the EditText in an English
            // locale.
            String xx = year+"-"+(month+1)+"-"+day;
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(xx);
                String dayOfTheWeek = new SimpleDateFormat("EEE, MMM d").format(date);
                butt.setText(dayOfTheWeek);
                String dd = new SimpleDateFormat("yyyy-MM-dd").format(date);
                x.setText(dd);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if(pickerType == 2) {
            // Same steps as the first branch, aimed at the to-date views.
            butt = (EditText) getActivity().findViewById(R.id.todate_editText);
            x = (TextView) getActivity().findViewById(R.id.todate_textview);

            String xx = year+"-"+(month+1)+"-"+day;
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse(xx);
                String dayOfTheWeek = new SimpleDateFormat("EEE, MMM d").format(date);
                butt.setText(dayOfTheWeek);
                String dd = new SimpleDateFormat("yyyy-MM-dd").format(date);
                x.setText(dd);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
}
