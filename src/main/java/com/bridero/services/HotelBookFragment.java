/*
 * Shows a hotel booking summary built from the fragment's arguments, collects guest details and
 * posts a booking request. onCreateView copies the arguments into fields, formats dates, nights,
 * price and rating into the views, and wires the pay button. The button checks the four inputs and
 * only starts BookingTask when all pass. The task reads those argument fields, the guest details
 * captured on click and the spinner's gender, builds a JSON tree, converts it to namespaced XML
 * and posts it on a background thread. The text watchers clear a field's error as soon as the user
 * edits it.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HotelBookFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    private TextView hotelNameView,checkinDateView,checkoutDateView,priceRoomView,priceTotalView,nightsView,addressView,checkoutTimeView, checkinTimeView;
    /**
     * Display values read from the arguments; numberOfNights, totalMembers and starRating must be
     * non-null, because onCreateView calls equals or replaceAll on them.
     */
    private String totalMembers,hotelName, address, starRating,numberOfNights,bookingAmount;
    private Button paymentButton;
    private RatingBar ratingBar;
    private Spinner genderSpinner;
    private EditText firstNameInput,lastNameInput,emailInput,mobileInput;
    /**
     * Guest details copied from the inputs on each pay click, so the background task sends the
     * values as they were at that moment; gender comes from the spinner instead.
     */
    String firstName, lastName, email, mobileNumber,request,gender;
    private TextInputLayout firstNameLayout, lastNameLayout,emailLayout ,mobileLayout;
    /**
     * Argument values that go into the booking request unchanged, apart from adults and child,
     * which are split on commas.
     */
    String hotelid,fromdates,todates,city,rooms,booking,adults,child,roomtype_code;
    /**
     * Rupee sign, prefixed to every amount shown on screen.
     */
    String currencySymbol = "\u20B9";
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_hotel_book, container,false);
        hotelNameView = view.findViewById(R.id.hotel_name);
        addressView = view.findViewById(R.id.address);

        ratingBar = view.findViewById(R.id.ratingBar);
        paymentButton = view.findViewById(R.id.payment_button);

        checkinDateView = view.findViewById(R.id.checkin_date);
        checkoutDateView = view.findViewById(R.id.checkout_date);
        checkinTimeView = view.findViewById(R.id.checkin_time);
        checkoutTimeView = view.findViewById(R.id.checkout_time);

        priceRoomView = view.findViewById(R.id.price_room);
        nightsView = view.findViewById(R.id.nights);
        priceTotalView = view.findViewById(R.id.price_total_textview);

        genderSpinner = view.findViewById(R.id.gender_spinner);
        genderSpinner.setOnItemSelectedListener(this);

        firstNameInput = view.findViewById(R.id.firstname2);
        lastNameInput = view.findViewById(R.id.lastname2);
        emailInput = view.findViewById(R.id.email_name2);
        mobileInput = view.findViewById(R.id.mobile_number2);

        firstNameLayout = view.findViewById(R.id.firstname);
        lastNameLayout = view.findViewById(R.id.lastname);
        emailLayout = view.findViewById(R.id.email_name);
        mobileLayout = view.findViewById(R.id.mobile_number);

        // Each layout starts with no error row; the pay click enables it only for a field that
        // fails its check.
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        mobileLayout.setErrorEnabled(false);

        // A key that is absent yields null, so these keys must match the sender's exactly,
        // including "addresss" and "city_String" as spelled here.
        Bundle args = getArguments();
        assert args != null;
        totalMembers = args.getString("total_members");
        hotelid = args.getString("hotel_id");
        hotelName = args.getString("hotelName");
        address = args.getString("addresss");
        starRating = args.getString("star_rating");
        numberOfNights = args.getString("number_of_nights");
        fromdates = args.getString("fromdate");
        todates = args.getString("todate");
        request = args.getString("request");
        rooms = args.getString("rooms");
        booking =args.getString("booking_code");
        adults = args.getString("adult");
        child = args.getString("child");
        roomtype_code = args.getString("roomtype_code");
        bookingAmount = args.getString("booking_amount");
        city = args.getString("city_String");

        // Dates are expected as yyyy-MM-dd with no time part, so each parsed Date is local
        // midnight and the time views show the weekday plus 00:00; a parse failure leaves all four
        // date views unchanged.
        try {
            Date fromdate = new SimpleDateFormat("yyyy-MM-dd").parse(fromdates);
            Date todate = new SimpleDateFormat("yyyy-MM-dd").parse(todates);

            // "MMM d" gives the short month name and the day without a leading zero.
            String datefrom = new SimpleDateFormat("MMM d").format(fromdate);
            String timefrom = new SimpleDateFormat("EEE HH:mm").format(fromdate);

            String dateto = new SimpleDateFormat("MMM d").format(todate);
            String timeto = new SimpleDateFormat("EEE HH:mm").format(todate);

            checkinDateView.setText(datefrom);
            checkinTimeView.setText(timefrom);
            checkoutDateView.setText(dateto);
            checkoutTimeView.setText(timeto);


        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The singular is used only for the exact string "1", so "01" still reads "01 nights".
        if(numberOfNights.equals("1")){
            nightsView.setText(numberOfNights + " night");
        }else{
            nightsView.setText(numberOfNights + " nights");
        }

        // The amount string is shown as received, e.g. bookingAmount "4500" with totalMembers "2"
        // gives "₹4500 for 2 members".
        if(totalMembers.equals("1")){
            priceRoomView.setText(currencySymbol+bookingAmount + " for " + totalMembers + " member");
        }else{
            priceRoomView.setText(currencySymbol+bookingAmount + " for " + totalMembers + " members");
        }
        priceTotalView.setText(currencySymbol+bookingAmount);
        paymentButton.setText("PAY "+currencySymbol+bookingAmount);
        hotelNameView.setText(hotelName);
        addressView.setText(address);

        // Every non-digit is stripped before parsing, e.g. "4-star" becomes "4" and 4.0, but "3.5"
        // becomes "35"; a value with no digits leaves "", and parseFloat throws
        // NumberFormatException.
        Float rating = Float.parseFloat(starRating.replaceAll("[^0-9]",""));
        ratingBar.setRating(rating);

        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{

                    firstName = firstNameInput.getText().toString();
                    lastName = lastNameInput.getText().toString();
                    email = emailInput.getText().toString();
                    mobileNumber = mobileInput.getText().toString();

                    // The mobile check counts characters, so exactly 10 are required; any failure
                    // skips the booking, and each failing field gets its own error below.
                    if (firstName.isEmpty() || lastName.isEmpty() || email.isEmpty() || mobileNumber.isEmpty() || mobileInput.length() != 10){
                        if(firstName.isEmpty()){
                            firstNameLayout.setErrorEnabled(true);
                            firstNameLayout.setError("Enter First Name");
                        }

                        if(lastName.isEmpty()){
                            lastNameLayout.setErrorEnabled(true);
                            lastNameLayout.setError("Enter Last Name");
                        }

                        if(email.isEmpty()){
                            emailLayout.setErrorEnabled(true);
                            emailLayout.setError("Enter Email ID");
                        }

                        // Same rule as the combined check above, so this branch runs whenever the
                        // mobile number caused the failure.
                        if(mobileInput.getText().length() != 10 || mobileNumber.isEmpty()){
                            mobileLayout.setErrorEnabled(true);
                            mobileLayout.setError("Enter Correct Mobile Number");
                        }
                    }else{
                        // A new task is created on each valid click, because an AsyncTask instance
                        // can be executed only once.
                        new BookingTask().execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        firstNameInput.addTextChangedListener(firstNameWatcher);
        lastNameInput.addTextChangedListener(lastNameWatcher);
        emailInput.addTextChangedListener(emailWatcher);
        mobileInput.addTextChangedListener(mobileWatcher);

        return view;

    }

    /**
     * Clears the error on any edit, even if the field is still empty; fields are checked again
     * only on the next pay click.
     */
    TextWatcher firstNameWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            firstNameLayout.setErrorEnabled(false);
            firstNameLayout.setError(null);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher lastNameWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastNameLayout.setErrorEnabled(false);
            lastNameLayout.setError(null);

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher emailWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailLayout.setErrorEnabled(false);
            emailLayout.setError(null);

        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher mobileWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mobileLayout.setErrorEnabled(false);
            mobileLayout.setError(null);

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the displayed text of the chosen item, which the request sends as the customer's
        // title.
        gender = genderSpinner.getSelectedItem().toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * onPreExecute shows a blocking dialog on the UI thread, doInBackground sends the request off
     * it, and onPostExecute dismisses the dialog and reports a failure.
     */
    final class BookingTask extends AsyncTask {

        /**
         * Set once a response body is read, holding the body converted to a JSON string, or the
         * raw body if conversion fails; it stays null if no body was read.
         */
        String result;
        private ProgressDialog progressDialog;
        /**
         * Replaced by the parsed response; the request itself is built in a separate local object
         * of the same name.
         */
        JSONObject root = new JSONObject();

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendBookingRequest();
        }

        @Override
        protected void onPostExecute(Object result) {
            // sendBookingRequest ends by returning null, so this parameter is null and the outcome
            // is judged from the task's result field.
            super.onPostExecute((String) result);
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // getActivity can be null if the fragment has been detached while the request ran, so
            // the toast is skipped then.
            if (BookingTask.this.result == null && getActivity() != null)
                Toast.makeText(getActivity(), "Booking failed. Please try again.", Toast.LENGTH_LONG).show();

        }
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please wait...");
            // Not cancelable, so the back button cannot dismiss the dialog while the request is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
        private String sendBookingRequest(){
            try {
                JSONObject root = new JSONObject();

                root.put("affiliate-txn-id", "123456");
                root.put("nri", "false");
                root.put("hotel-id", hotelid);
                root.put("check-in-date", fromdates);
                root.put("check-out-date", todates);
                root.put("number-of-rooms", rooms);

                // Arrays Of Adults
                JSONArray jsonArray = new JSONArray();

                // E.g. adults "2,1" gives ["2","1"], each kept as a string; re-putting the same
                // array on every pass leaves the full array under the key, and an empty string
                // still yields one empty element.
                String[] adultArray = adults.split(",");
                for (int i = 0; i < adultArray.length; i++) {
                    jsonArray.put(adultArray[i]);
                    root.put("adults-per-room",jsonArray);
                }

                // Arrays Of Children
                JSONArray jsonArray1 = new JSONArray();
                // Children per room follow the same comma split as adults, e.g. "0,1" gives
                // ["0","1"].
                String[] rs_split = child.split(",");
                for(int i = 0; i< rs_split.length; i++){
                    jsonArray1.put(rs_split[i]);
                    root.put("children-per-room",jsonArray1);
                }

                root.put("booking-code", booking);
                root.put("room-type-code", roomtype_code);
                root.put("customer-ip-address", "127.0.0.1");
                root.put("booking-amount", bookingAmount);

                // Name, mobile and email come from the inputs and city from the arguments; the
                // other address fields are fixed values.
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("title", gender);
                jsonObject1.put("first-name", firstName);
                jsonObject1.put("last-name", lastName);
                jsonObject1.put("street-address-1", "Main Road");
                jsonObject1.put("city", city);
                jsonObject1.put("state", "Karnataka");
                jsonObject1.put("country", "India");
                jsonObject1.put("postal-code", "560078");
                jsonObject1.put("mobile", mobileNumber);
                jsonObject1.put("email", email);
                root.put("customer", jsonObject1);

                // Payment block with a fixed payment type and a nested deposit account object.
                JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("payment-type", "DA");

                JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("id", "YOUR_DEPOSIT_ACCOUNT_ID");
                jsonObject3.put("password", "");
                jsonObject2.put("deposit-account-detail", jsonObject3);
                root.put("payment", jsonObject2);

                // Wrapping root under "book-request" makes it the XML document element; org.json
                // writes each array as a repeated tag, e.g. two <adults-per-room> elements for
                // ["2","1"].
                JSONObject xmlObject = new JSONObject();
                xmlObject.put("book-request",root);


                Log.d("BeforeJSON", String.valueOf(xmlObject));
                // Convert to XML and add the namespace to the root element
                String finalRequest = org.json.XML.toString(xmlObject).replaceAll("<book-request>","<book-request xmlns=\"http://www.cleartrip.com/hotel/book-request\">");
                Log.d("AfterJSON",finalRequest);

                // If any step above throws, this assignment is skipped and the request value read
                // from the arguments is what gets posted.
                request = finalRequest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            OkHttpClient client = new OkHttpClient();
            // Connect, read and write each allow 190000 ms, i.e. 190 seconds, before the call
            // fails.
            client = new OkHttpClient.Builder()
                    .connectTimeout(190000, TimeUnit.MILLISECONDS)
                    .readTimeout(190000, TimeUnit.MILLISECONDS)
                    .writeTimeout(190000, TimeUnit.MILLISECONDS)
                    .build();
            // The XML string is sent as the body, declared as application/xml.
            RequestBody body = RequestBody.create(MediaType.parse("application/xml"), request);
            Request requests = new Request.Builder()
                    .url("https://apistaging.cleartrip.com/hotels/1.0/book")
                    .method("POST",body)
                    .addHeader("x-ct-api-key","YOUR_API_KEY")
                    .addHeader("x-ct-sourcetype","API")
                    .addHeader("accept-encoding","application/gzip")
                    .addHeader("Content-Type","application/xml")
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("Postman-Token", "d2f2e7c7-26e0-4252-b14a-c9ba39d0f604")
                    .build();
            Call call = client.newCall(requests);
            // execute blocks until the response arrives, which is acceptable here because
            // doInBackground runs off the UI thread.
            Response response = call.execute();
            try {

                // The body can be read only once, so it is kept in result before conversion; if
                // conversion below fails, result still holds the raw text.
                result = response.body().string();
                Log.d("Aftr_final_output2",result);

                // Converts the XML response back to JSON, so result ends up as a JSON string.
                root = org.json.XML.toJSONObject(result);


                result = String.valueOf(root);


            } catch (Exception ee) {
                ee.printStackTrace();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
            // Every path returns null; callers learn the outcome from the result field rather than
            // the return value.
            return null;
        }
    }
}
