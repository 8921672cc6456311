/*
 * Reads the hotel search arguments, fills in defaults for missing ones, works out the night count
 * and shows a summary. On "Continue" it repacks the values under HotelBookFragment's key names,
 * adds empty hotel fields and shows that fragment over this one. The fields set in onCreateView
 * are the only state onClick relies on, so the click must come after the view is created.
 */
package com.bridero.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Summary of a hotel search: city, dates, nights, rooms and guests, taken from the arguments set by
 * HotelSearchFragment ("city", "from_date", "to_date" as yyyy-MM-dd, "rooms", "adult", "child",
 * "total"; the visitor screens set only the last four). "Continue" opens HotelBookFragment with
 * these values under the keys it reads.
 */
public class GuestSummaryFragment extends Fragment implements View.OnClickListener {

    private String city, fromDate, toDate, rooms, adult, child, total, nights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_summary, container, false);
        // Missing arguments are treated as an empty bundle, so every value falls back to the
        // defaults below.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        city = args.getString("city", "");
        fromDate = args.getString("from_date", "");
        toDate = args.getString("to_date", "");
        // Defaults are 1 room, 1 adult, 0 children and 1 guest in total, matching what the visitor
        // screens pass when they omit city and dates.
        rooms = args.getString("rooms", "1");
        adult = args.getString("adult", "1");
        child = args.getString("child", "0");
        total = args.getString("total", "1");
        // The visitor screens give no dates, so the night count becomes "1".
        nights = countNights(fromDate, toDate);

        ((TextView) view.findViewById(R.id.summary_city_text)).setText(city);
        ((TextView) view.findViewById(R.id.summary_dates_text)).setText(fromDate + " - " + toDate);
        ((TextView) view.findViewById(R.id.summary_nights_text)).setText(nights + ("1".equals(nights) ? " night" : " nights"));
        ((TextView) view.findViewById(R.id.summary_rooms_text)).setText(rooms + ("1".equals(rooms) ? " room" : " rooms"));
        ((TextView) view.findViewById(R.id.summary_guests_text)).setText("Adults " + adult + ", children " + child + ", total " + total);
        Button continueButton = view.findViewById(R.id.summary_continue_button);
        continueButton.setOnClickListener(this);
        return view;
    }

    /**
     * Whole days between the two yyyy-MM-dd dates; "1" when either date is missing or unreadable.
     */
    static String countNights(String from, String to) {
        try {
            // Parsed in UTC so the gap between two midnights is always a whole multiple of 24
            // hours, never shifted by a daylight-saving change.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date start = format.parse(from);
            Date end = format.parse(to);
            // Dates two days apart give 2. The same day gives 0, and an end before the start gives
            // a negative number; both are raised to 1 by the max.
            long days = TimeUnit.MILLISECONDS.toDays(end.getTime() - start.getTime());
            return String.valueOf(Math.max(days, 1));
        } catch (ParseException | NullPointerException e) {
            return "1";
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.summary_continue_button) {
            return;
        }
        Bundle bundle = new Bundle();
        // The keys differ from the argument keys read above (for example "city" becomes
        // "city_String" and "total" becomes "total_members") because these are the names
        // HotelBookFragment reads.
        bundle.putString("city_String", city);
        bundle.putString("fromdate", fromDate);
        bundle.putString("todate", toDate);
        bundle.putString("number_of_nights", nights);
        bundle.putString("rooms", rooms);
        bundle.putString("adult", adult);
        bundle.putString("child", child);
        bundle.putString("total_members", total);
        // No hotel has been chosen on this screen, so the hotel fields are empty and the rating 0.
        bundle.putString("hotel_id", "");
        bundle.putString("hotelName", "");
        bundle.putString("addresss", "");
        bundle.putString("star_rating", "0");
        bundle.putString("booking_code", "");
        bundle.putString("roomtype_code", "");
        bundle.putString("booking_amount", "");
        bundle.putString("request", "");

        HotelBookFragment bookFragment = new HotelBookFragment();
        bookFragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // add plus hide keeps this fragment alive beneath the new one, and the back stack entry
        // makes Back undo both steps and show the summary again.
        transaction.add(R.id.fragment_container, bookFragment, "hotel_book");
        transaction.hide(this);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
