/*
 * Shows the user's stored loyalty points and lets them pick how many to spend as a discount, using
 * a seek bar owned by the hosting OffersActivity2. onCreateView reads the point balance from
 * default shared preferences. It then enables or disables the bar based on that balance and the
 * activity's payment amount, and attaches a listener. While the thumb moves, the listener snaps
 * the choice to whole hundreds and writes offerAmount live. On release it writes offerType and
 * offerValue back to the activity. The host must be an OffersActivity2 whose amount and
 * discountDescView are ready before this view is created.
 */
package com.bridero.services;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class LoyaltyFragment extends Fragment {

    private SharedPreferences prefs;


    /**
     * Holds the snapped selection as text; onStopTrackingTouch reads this text, not the bar's
     * progress, to decide the offer.
     */
    TextView selectedPointsText;
    TextView availablePointsText;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers1, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        availablePointsText = (TextView) view.findViewById(R.id.avpoints_text);
        ((OffersActivity2) getActivity()).discountSeekBar = (SeekBar) view.findViewById(R.id.lty_seekbar);
        selectedPointsText = (TextView) view.findViewById(R.id.selectedpoints_text);

        Log.i("new ", "in on create");

        try {
            // Points are stored as a string, and a missing key reads as 0. A non-numeric value
            // throws and jumps to the catch, so the bar never gets a listener.
            int availablePoints = Integer.parseInt(prefs.getString("loyalty_points", "0"));
            availablePointsText.setText(String.valueOf(availablePoints));
            int max;

            // The bar is disabled when there are no points or the payment amount is 30 or less.
            // For example, amount "30.00" disables it and "30.01" enables it. In this branch the
            // bar's max is not set.
            if (availablePoints == 0 || Double.parseDouble(((OffersActivity2) getActivity()).amount) <= 30
            ) {
                ((OffersActivity2) getActivity()).discountSeekBar.setEnabled(false);
                if (availablePoints == 0) {
                    ((OffersActivity2) getActivity()).discountDescView.setText("Insufficient loyalty points !!");
                } else {
                    ((OffersActivity2) getActivity()).discountDescView.setText("Loyalty points available only for " +
                            "payments above \u20B9 30" + " !!");
                }

            } else {
                ((OffersActivity2) getActivity()).discountSeekBar.setEnabled(true);
                // cap the selectable points at 1000
                if (availablePoints >= 1000) {
                    // For example, 1500 points gives a max of 1000. With 450 points the max is
                    // 450, but since selections snap to hundreds the highest reachable value is
                    // 400.
                    max = 1000;
                    ((OffersActivity2) getActivity()).discountSeekBar.setMax(max);

                } else {
                    max = availablePoints;
                    ((OffersActivity2) getActivity()).discountSeekBar.setMax(max);

                }

            }

            ((OffersActivity2) getActivity()).discountSeekBar.setProgress(0);

            ((OffersActivity2) getActivity()).discountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A selection of "0" clears the loyalty offer and asks the activity to reset
                    // its discount; any other value becomes the offer value.
                    if (selectedPointsText.getText().equals("0")) {
                        ((OffersActivity2) getActivity()).offerType = "NULL";
                        ((OffersActivity2) getActivity()).offerValue = "0";
                        ((OffersActivity2) getActivity()).resetDiscount();
                    } else {
                        ((OffersActivity2) getActivity()).offerType = "LTY";
                        ((OffersActivity2) getActivity()).offerValue = selectedPointsText.getText().toString().trim();
                        ((OffersActivity2) getActivity()).discountDescView.setText("Discount from " + (selectedPointsText.getText()) + " Loyalty Points ₹" + String.valueOf(((OffersActivity2) getActivity()).offerAmount));
                        ((OffersActivity2) getActivity()).discountDescView.setTextColor(
                                androidx.core.content.ContextCompat.getColor(getActivity(), R.color.green_500)
                        );
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int rounded;
                    // snap the progress down to whole hundreds
                    rounded = Math.round(progress / 100) * 100;
                    seekBar.setProgress(rounded);
                    int valueToUse = rounded;
                    selectedPointsText.setText(String.valueOf(valueToUse));
                    if (valueToUse >= 0) {

                        // show usable amount using this 'valueToUse' value
                        ((OffersActivity2) getActivity()).offerAmount = (valueToUse / 100) * 2;
                        availablePointsText.setText(String.valueOf(availablePoints - valueToUse));
                    }


                }

            });
        } catch (Exception e) {
            // Any failure still returns the inflated view, so the screen appears without a working
            // bar.
            Log.e("crash", "error on lty radio");
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        try {
            Log.i("offer 1 frag", "resume");

        } catch (final Exception e) {
            Log.e("crash", "error on fragment main resume");
            e.printStackTrace();
        }
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


}
