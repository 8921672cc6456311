/*
 * Lists, adds and deletes a user's saved payment cards through the PayU merchant post service.
 * onCreateView decrypts the merchant credentials from shared preferences, then either binds the
 * cards already held in BrideroAnalytics.pendingItems or starts a CardRequestTask that fetches
 * them and rebinds that list. The floating button opens an add-card dialog: its text watchers
 * format the number, guess the issuer and look up card details, and its add button validates the
 * input and copies it into fields that CardRequestTask reads on a worker thread. Tapping a listed
 * card stores its token and opens a context menu whose delete item runs the same task. Request
 * outcomes come back through the shared status, message and resultKey fields, which onPostExecute
 * reads on the UI thread.
 */
package com.bridero.services;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implements View.OnClickListener so that both the floating add button and the dialog's no-expiry
 * checkbox land in the same onClick, which dispatches on the view id.
 */
public final class ManageCardsFragment extends Fragment implements View.OnClickListener {
    /**
     * Hidden unless issuer detection shows it; when checked it hides the expiry field and fills in
     * a fixed expiry text.
     */
    CheckBox noExpiryCheckbox;
    /**
     * Written by the card-info lookup on its worker thread and read in that lookup's
     * onPostExecute; while it is still null, onPostExecute throws, and the catch only logs it.
     */
    org.json.JSONObject response;
    ImageView cardTypeImage;
    TextInputLayout expiryLayout;
    private boolean darkTheme = false;
    private NetworkChecker networkChecker;
    /**
     * Text length recorded just before each expiry edit, so that the slash is added only when
     * typing forward and not when backspacing from three characters to two.
     */
    private int previousExpiryLength = 0;

    /**
     * The add-card dialog; kept so that a successful save can cancel it from CardRequestTask,
     * whose own dialog field shadows this one.
     */
    private Dialog dialog;
    /**
     * Assigned in onCreateView; holds the login id, the encrypted credential entries and
     * card_store_flag, which a successful save sets to "1".
     */
    private SharedPreferences prefs;

    private TextInputLayout cardNoLayout;

    private TextView cardNoText;

    private TextView cardAliasText;

    /*Required payu input*/
    String hashInput = "";
    /**
     * Shared by the card-info lookup and CardRequestTask; each request sets it just before
     * building hashInput, because the hash covers the command name.
     */
    String command = "";

    /*Results of the last server request*/
    private String resultKey = "";
    /**
     * Written by performRequest on the worker thread and read by onPostExecute on the UI thread;
     * the save and delete branches reset status and message before each request.
     */
    private String message = "";
    private String status = "";
    /**
     * Must be set before calling execute, because onPreExecute reads it to build the progress
     * dialog.
     */
    private String progressMessage = "";
    /*Card data for storage and deletion*/
    private String cardNumber = "";
    /**
     * Set by the last card tapped in the list; the delete menu action copies it into
     * cardReference.
     */
    String cardToken = "";
    /*Decrypted merchant credentials*/
    String merchantKey = "";
    String hashSalt = "";
    private String checkValue = "";
    /*Parameters for saving cards*/
    private String cardReference = "";
    private String cardCategoryParam = "";
    private String cardTypeParam = "";
    private String cleanLoginId = "";
    private String expiryMonthParam = "";
    private String expiryYearParam = "";
    /*Entered expiry month and year*/
    private String expiryMonth = "";
    private String expiryYear = "";
    /*Validation string for Card info*/
    private String cardNoError = "";
    private String expiryError = "";
    private RecyclerView cardsRecycler;
    /**
     * cardType is first set from the number prefix by PayuUtils.getIssuer and can be replaced by
     * the server lookup; cardCategory comes only from that lookup, so it stays empty if the lookup
     * has not returned.
     */
    String cardCategory = "";
    String cardType = "";

    /**
     * Sets up the toolbar as the action bar with up navigation, loads the credentials and chooses
     * how the list gets its data. All work after the NetworkChecker sits in one try block, so any
     * failure is only logged and the view is still returned, possibly with no adapter.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View rootView = inflater.inflate(R.layout.managecards_layout, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.managecards_toolbar);
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setTitle(R.string.title_managecards);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Context con = getActivity();

        // Kept for the add button, which saves only when isOnline reports a connection.
        networkChecker = new NetworkChecker(con);

        try {

            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The login id is used both as the key alias for decryption and, stripped to letters
            // and digits, as var5 when saving a card.
            String loginid = prefs.getString("loginid", "");
            darkTheme = prefs.getBoolean("pref_darktheme", false);
            // A separate try keeps a decryption failure from stopping the list setup below.
            try {
                KeyStoreCipher cipher = new KeyStoreCipher(getActivity());
                merchantKey = cipher.decryptWithAlias(loginid, prefs.getString("check1", ""));
                hashSalt = cipher.decryptWithAlias(loginid, prefs.getString("check2", ""));
                checkValue = cipher.decryptWithAlias(loginid, prefs.getString("check3", ""));
            } catch (Exception e) {
                Log.e("fatal", "error in managecards checksum");
                e.printStackTrace();
            }

            TextView emptyCardsText = (TextView) rootView.findViewById(R.id.emptycards_textview);
            // Hidden by default and shown only when card_store_flag is not "1", in which case no
            // fetch is attempted.
            emptyCardsText.setVisibility(View.GONE);
            cardsRecycler = (RecyclerView) rootView.findViewById(R.id.managecards_recyclerview);
            cardsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
            cardsRecycler.setItemAnimator(new DefaultItemAnimator());

            FloatingActionButton floatbutton = (FloatingActionButton) rootView.findViewById(R.id.add_floatbutton);
            floatbutton.setOnClickListener(this);

            if (prefs.getString("card_store_flag", "").equals("1")) {
                // A non-empty cached list is shown without any network call; for example, on a
                // first visit with an empty list the task runs and shows the fetch-card progress
                // text.
                if (BrideroAnalytics.pendingItems.isEmpty()) {
                    progressMessage = getString(R.string.async_fetch_card);
                    new CardRequestTask().execute("get_user_cards");
                } else {
                    // The adapter keeps this list object itself, so it sees whatever the list
                    // holds when it binds rows.
                    ArrayList<HashMap<String, String>> cards = BrideroAnalytics.pendingItems;
                    CardsAdapter cardadapter = new CardsAdapter(cards);
                    cardsRecycler.setAdapter(cardadapter);
                }
            } else {
                emptyCardsText.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Log.e("fatal", "error on manage cards fragment" + e);
        }
        return rootView;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, "Delete Card");
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Any exception still returns true, which marks the menu event as handled.
        try {
            switch (item.getTitle().toString()) {
                case "Delete Card":
                    progressMessage = getString(R.string.async_delete_card);
                    // The delete request sends cardReference as var2, so the token from the last
                    // tapped card is copied here, overwriting any alias left from a save.
                    cardReference = cardToken;
                    new CardRequestTask().execute("delete_user_card");
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    //Triggered on click events
    @Override
    public final void onClick(View item) {
        // Each press of the add button inflates a new dialog layout and points the view fields at
        // it, so the watchers and the validation always work on the newest dialog.
        switch (item.getId()) {
            case R.id.add_floatbutton:
                try {
                    View layout = LayoutInflater.from(getActivity()).inflate(R.layout.addcard_layout, null);
                    cardNoLayout = (TextInputLayout) layout.findViewById(R.id.cardno_autotext_layout);
                    expiryLayout = (TextInputLayout) layout.findViewById(R.id.expiry_autotext_layout);
                    cardNoText = (TextView) layout.findViewById(R.id.cardno_text);
                    cardTypeImage = (ImageView) layout.findViewById(R.id.cardtype_image);
                    noExpiryCheckbox = (CheckBox) layout.findViewById(R.id.noexpiry_checkbox);
                    // The fragment itself listens, so checkbox clicks reach the noexpiry_checkbox
                    // case below.
                    noExpiryCheckbox.setOnClickListener(this);
                    noExpiryCheckbox.setVisibility(View.GONE);
                    cardAliasText = (TextView) layout.findViewById(R.id.card_alias_text);
                    Button addbutton = (Button) layout.findViewById(R.id.add_button);
                    //format the card number in groups of four while typing
                    cardNoText.addTextChangedListener(new TextWatcher() {

                        // Works in two passes on the Editable. The first pass removes every dash
                        // that is not at index 4, 9, 14 and so on, and any dash that ends the
                        // text. The second pass inserts a dash at each of those indexes that holds
                        // a digit. Each delete or insert runs the watchers again, and in the next
                        // round the dashes are already in place, so nothing changes.
                        public void afterTextChanged(Editable s) {

                            int i = 0;
                            while (i < s.length())
                            {
                                if ('-' == s.charAt(i))
                                {
                                    // A dash at index i is kept only when i+1 is a multiple of 5
                                    // and it is not the last character; after a delete, continue
                                    // skips i++ because the next character has moved into index i.
                                    int next = i + 1;
                                    if (next % 5 != 0 || next == s.length())
                                    {
                                        s.delete(i, next);
                                        continue;
                                    }
                                }
                                i++;
                            }

                            // The loop reads the length on every pass because inserts make the
                            // text longer. For example, "12345678" gets a dash at index 4 and
                            // becomes "1234-5678"; j then moves to 9, which equals the length, so
                            // the loop stops.
                            for(int j = 4; j < s.length(); j += 5)
                            {
                                if("0123456789".indexOf(s.charAt(j)) >= 0)
                                    s.insert(j, "-");
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        // Branches on the offset of the change. An edit at offset 0 resets the
                        // form, an edit at offset 2 (the third digit) guesses the issuer from the
                        // prefix, and with the dash formatting an edit at offset 7 is the seventh
                        // digit, which starts the server lookup.
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (start == 0) {
                                noExpiryCheckbox.setVisibility(View.GONE);
                                cardNoLayout.setErrorEnabled(false);
                                cardNoLayout.setError(null);
                                expiryLayout.setVisibility(View.VISIBLE);
                                cardTypeImage.setImageResource(R.drawable.creditcards);
                                // 23 characters allows 19 digits plus the 4 dashes the formatter
                                // inserts at indexes 4, 9, 14 and 19.
                                cardNoText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(23)});
                                return;
                            } else if (start == 2) {
                                com.payu.india.Payu.PayuUtils cardrecognizer = new com.payu.india.Payu.PayuUtils();
                                cardType = cardrecognizer.getIssuer(s.toString());
                                /*Chnage card type/issuer imageview*/
                                Log.i("card issuer is", cardType);
                                // Issuer codes not listed here leave the generic image in place;
                                // only some codes change the visibility of the checkbox or of the
                                // expiry field.
                                switch (cardType) {
                                    case "AME":
                                        cardTypeImage.setImageResource(R.drawable.cards_americanexpress);
                                        break;
                                    case "VISA":
                                        cardTypeImage.setImageResource(R.drawable.cards_visa);
                                        break;
                                    case "MAST":
                                        cardTypeImage.setImageResource(R.drawable.cards_mastercard);
                                        break;
                                    case "MAES":
                                        cardTypeImage.setImageResource(R.drawable.cards_maestro);
                                        noExpiryCheckbox.setVisibility(View.VISIBLE);
                                        break;
                                    case "SMAE":
                                        cardTypeImage.setImageResource(R.drawable.cards_maestro);
                                        // Setting this text runs the expiry watcher, but none of
                                        // its length branches match, and the fixed value passes
                                        // the month and year checks when the card is saved.
                                        expiryLayout.getEditText().setText("10/2020");
                                        expiryLayout.setVisibility(View.GONE);
                                        break;
                                    case "RUPAY":
                                        cardTypeImage.setImageResource(R.drawable.cards_rupay);
                                        noExpiryCheckbox.setVisibility(View.GONE);
                                        break;
                                    case "DINR":
                                        cardTypeImage.setImageResource(R.drawable.cards_diners);
                                        break;
                                }
                            } else if (start == 7) {
                                //look up the card details for the entered number
                                final String cardNumber = s.toString().replace("-", "");
                                new AsyncTask<String, Void, Object>() {
                                    @Override
                                    protected Object doInBackground(String... params) {
                                        return fetchCardInfo();
                                    }

                                    // Runs on the background thread and always returns null; the
                                    // parsed reply is handed over only through the response field.
                                    private Object fetchCardInfo() {
                                        try {
                                            Document post;
                                            command = "check_isDomestic";
                                            // The hash is the SHA-512 hex of
                                            // key|command|value|salt. Here the value is the card
                                            // number, while the save and delete requests put
                                            // checkValue in that position.
                                            hashInput = merchantKey + "|" + command + "|" + cardNumber + "|" + hashSalt;
                                            post = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                                    .data("key", merchantKey)
                                                    .data("command", command)
                                                    .data("hash", hashHex("SHA-512", hashInput))
                                                    .data("var1", cardNumber)
                                                    .timeout(30 * 1000)
                                                    .post();
                                            response = new org.json.JSONObject(post.text());
                                            Log.e("output is", response.toString());
                                        } catch (Exception e) {
                                            Log.e("error", "opening db");
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        try {
                                            // The server's cardType replaces the prefix guess only
                                            // when it is not "Unknown" (in any letter case); the
                                            // switch below then sets the image again from
                                            // whichever code is kept.
                                            cardCategory = response.getString("cardCategory");
                                            if (!response.getString("cardType").equalsIgnoreCase("Unknown"))
                                                cardType = response.getString("cardType");

                                            /*Chnage card type/issuer imageview*/
                                            Log.i("card issuer is", cardType);
                                            switch (cardType) {
                                                case "AME":
                                                    cardTypeImage.setImageResource(R.drawable.cards_americanexpress);
                                                    break;
                                                case "VISA":
                                                    cardTypeImage.setImageResource(R.drawable.cards_visa);
                                                    break;
                                                case "MAST":
                                                    cardTypeImage.setImageResource(R.drawable.cards_mastercard);
                                                    break;
                                                case "MAES":
                                                    cardTypeImage.setImageResource(R.drawable.cards_maestro);
                                                    noExpiryCheckbox.setVisibility(View.VISIBLE);
                                                    break;
                                                case "SMAE":
                                                    cardTypeImage.setImageResource(R.drawable.cards_maestro);
                                                    expiryLayout.getEditText().setText("10/2020");
                                                    expiryLayout.setVisibility(View.GONE);
                                                    break;
                                                case "RUPAY":
                                                    cardTypeImage.setImageResource(R.drawable.cards_rupay);
                                                    noExpiryCheckbox.setVisibility(View.GONE);
                                                    break;
                                                case "DINR":
                                                    cardTypeImage.setImageResource(R.drawable.cards_diners);
                                                    break;
                                            }

                                        } catch (Exception e) {
                                            Log.e("error", "cannot get version name");
                                            e.printStackTrace();
                                        }
                                    }
                                }.execute();
                            }
                        }
                    });


                    //add change listener to expiry field
                    expiryLayout.getEditText().addTextChangedListener(new TextWatcher() {

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Runs before the edit is applied, so this holds the old length, which
                            // the slash logic in onTextChanged compares against.
                            previousExpiryLength = expiryLayout.getEditText().getText().length();
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                // Any edit clears a shown expiry error, so the error only reflects
                                // the last press of the add button.
                                if (expiryLayout.isErrorEnabled()) {
                                    expiryLayout.setError(null);
                                    expiryLayout.setErrorEnabled(false);
                                }

                                // When the expiry field is emptied, focus moves back to the card
                                // number field.
                                if (expiryLayout.getEditText().getText().toString().length() == 0) {
                                    cardNoLayout.getEditText().requestFocus();
                                } else if (expiryLayout.getEditText().getText().length() == 2 && previousExpiryLength != 3) {
                                    expiryLayout.getEditText().setText(expiryLayout.getEditText().getText().toString() + "/");
                                    expiryLayout.getEditText().setSelection(3);
                                } else if (expiryLayout.getEditText().getText().length() == 5) {
                                }

                            } catch (Exception e) {
                                Log.e("crash", "error on cardno text change");
                            }
                        }

                        public void afterTextChanged(Editable s) {

                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setView(layout);

                    // The dialog is stored in a field so that CardRequestTask can cancel it after
                    // a successful save.
                    dialog = builder.create();

                    dialog.setCancelable(true);
                    addbutton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                //verify inputs
                                com.payu.india.Payu.PayuUtils validator = new com.payu.india.Payu.PayuUtils();

                                // The dash-free number must pass both PayuUtils checks,
                                // validateCardNumber and the Luhn check, to clear the error.
                                if (validator.validateCardNumber(cardNoText.getText().toString().replaceAll("-", "").trim()) &&
                                        validator.luhn(cardNoText.getText().toString().replaceAll("-", "").trim())) {
                                    /*all checksums passed */
                                    cardNoLayout.setErrorEnabled(false);
                                    cardNoLayout.setError(null);
                                    cardNoError = "";
                                } else {
                                    /*Checksums Failed*/
                                    cardNoError = getString(R.string.error_invalidcard);
                                    cardNoLayout.setErrorEnabled(true);
                                    cardNoLayout.setError(cardNoError);

                                }


                                // At least five characters are needed for a month, a slash and a
                                // year; longer text is split on "/" into month and year.
                                if (expiryLayout.getEditText().getText().toString().length() < 5) {
                                    expiryError = getString(R.string.error_invalidmonth);
                                    expiryLayout.setError(expiryError);
                                } else {
                                    String expmonth = expiryLayout.getEditText().getText().toString();
                                    String[] expiry = expmonth.split("/");
                                    expiryMonth = expiry[0];
                                    expiryYear = expiry[1];
                                    // A four-digit year keeps only its last two digits, so both
                                    // two-digit and four-digit years go through the same range
                                    // check.
                                    if (expiryYear.length() == 4) {
                                        expiryYear = expiryYear.substring(2);
                                    }
                                    // Fails when the month is above 12 or the two-digit year is
                                    // outside 15 to 35; for example, a year of "40" sets the
                                    // invalid-month error.
                                    if (Integer.parseInt(expiry[0]) > 12 || Integer.parseInt(expiryYear) < 15
                                            || Integer.parseInt(expiryYear) > 35) {
                                        expiryError = getString(R.string.error_invalidmonth);
                                        expiryLayout.setError(expiryError);
                                    } else {

                                        expiryError = "";
                                        expiryLayout.setError(null);
                                    }
                                }


                                if (cardNoError.equals("") && expiryError.equals("")) {
                                    /*Validations are done hide keyboard*/
                                    try {
                                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputMethodManager.hideSoftInputFromWindow(cardNoLayout.getWindowToken(), 0);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    /*Do process for card storage*/
                                    if (networkChecker.isOnline()) {
                                        // Copies the inputs into the fields performRequest reads,
                                        // on the UI thread before the task starts, so later edits
                                        // in the dialog cannot change a request already in
                                        // progress.
                                        cardReference = cardAliasText.getText().toString().trim();
                                        cardCategoryParam = cardCategory;
                                        // A category of "CC" is also sent as the card type; any
                                        // other category sends the issuer code instead.
                                        if (cardCategory.equals("CC")) {
                                            cardTypeParam = cardCategory;
                                        } else {
                                            cardTypeParam = cardType;
                                        }
                                        // Only letters and digits of the login id are sent, so
                                        // "user_01" becomes "user01".
                                        cleanLoginId = prefs.getString("loginid", "").replaceAll("[^a-zA-Z0-9]", "");
                                        cardNumber = cardNoText.getText().toString().replaceAll("-", "").trim();
                                        // For the two codes that show or hide the expiry field, a
                                        // checked no-expiry box sends a fixed month and year pair;
                                        // every other case sends the entered month and adds "20"
                                        // in front of the two-digit year.
                                        if (cardType.equals("MAES") || cardType.equals("SMAE")) {
                                            if (noExpiryCheckbox.isChecked()) {
                                                expiryMonthParam = "10";
                                                expiryYearParam = "2020";
                                            } else {
                                                expiryMonthParam = expiryMonth;
                                                expiryYearParam = "20" + expiryYear;
                                            }
                                        } else {
                                            expiryMonthParam = expiryMonth;
                                            expiryYearParam = "20" + expiryYear;
                                        }
                                        /*Save the card on the server*/
                                        progressMessage = getString(R.string.async_savecard);
                                        new CardRequestTask().execute("save_user_card");
                                    } else {
                                        /*No network available*/
                                        Toast.makeText(getActivity(), getString(R.string.msg_norecords), Toast.LENGTH_SHORT).show();
                                    }


                                } else {
                                    Log.e("else errot ", cardNoError + expiryError);
                                }

                            } catch (Exception e) {
                                Log.e("error", "error in pay_button select\n" + e.toString());
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    Log.e("crash", "error on mpin_create");
                    e.printStackTrace();
                }
                break;
            case R.id.noexpiry_checkbox:
                // Checking the box fills a fixed expiry so that validation passes while the field
                // is hidden; unchecking it clears the text, and the expiry watcher then moves
                // focus back to the card number field.
                if(noExpiryCheckbox.isChecked()){
                    expiryLayout.setVisibility(View.GONE);
                    expiryLayout.getEditText().setText("10/2020");
                } else{
                    expiryLayout.setVisibility(View.VISIBLE);
                    expiryLayout.getEditText().setText("");
                }
                break;
        }
    }

    /*Hex digest of the given string with the given algorithm*/
    static String hashHex(String algorithm, String input) {
        // The input is hashed as bytes in the platform's default charset, and each digest byte is
        // written as two lowercase hex digits; SHA-512 gives 64 bytes, so 128 characters. An
        // unknown algorithm name returns an empty string.
        byte[] bytes = input.getBytes();
        StringBuilder hexString = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.reset();
            digest.update(bytes);
            bytes = digest.digest();
            for (byte aByte : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" and not
                // a sign-extended "ffffffff"; a single digit such as "a" is padded to "0a".
                String hex = Integer.toHexString(0xff & aByte);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException ignored) {
        }
        return hexString.toString();
    }

    /*Async task that runs card requests against the PayU service*/
    final class CardRequestTask extends AsyncTask {
        /**
         * This progress dialog shadows the fragment's add-card dialog field, which is why the
         * outer one is reached through ManageCardsFragment.this.
         */
        ProgressDialog dialog;

        @Override
        protected final Object doInBackground(Object[] param) {
            Object[] taskP = (Object[]) param;
            String action = (String) taskP[0];
            String res = performRequest(action);
            return res;
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            dialog.dismiss();
            // The result is the resultKey that performRequest returned, so this value and the
            // resultKey field hold the same string.
            String actionKey = (String) result;
            if (actionKey.equals("save_user_card_executed")) {
                try {
                    // A status of "1" from the server closes the add dialog, fetches the list
                    // again and sets card_store_flag. The toast shows the server's msg, or the
                    // failure text set before the request if the call threw before msg was read.
                    if (status.trim().equals("1")) {
                        ManageCardsFragment.this.dialog.cancel();
                        progressMessage = "Fetching card data";
                        new CardRequestTask().execute("get_user_cards");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("card_store_flag", "1");
                        editor.commit();
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("crash", "error on save card execute");
                }
            } else if (resultKey.equals("get_user_cards_executed")) {
                try {
                    // Rebinds the list from pendingItems after every fetch, including one whose
                    // request threw and was only logged.
                    ArrayList<HashMap<String, String>> cards = BrideroAnalytics.pendingItems;
                    CardsAdapter cardadapter = new CardsAdapter(cards);
                    cardsRecycler.setAdapter(cardadapter);

                } catch (Exception e) {
                    Log.e("error", "error on get cds post execute" + e);
                    Toast.makeText(getActivity(), R.string.msg_card_unavailable, Toast.LENGTH_SHORT).show();
                }
            } else if (resultKey.equals("delete_user_card_executed")) {
                // Only a status of "1" fetches the list again; the toast appears either way.
                if (status.trim().equals("1")) {
                    progressMessage = getString(R.string.async_fetch_card);
                    new CardRequestTask().execute("get_user_cards");
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] p) {
            super.onProgressUpdate((Integer[]) p);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            //set progress dialog
            dialog = ProgressDialog.show(ManageCardsFragment.this.getActivity(), "", progressMessage);
        }

        /**
         * Runs on the worker thread. It maps the action name to a state number, performs that
         * request and returns resultKey. An unknown action changes nothing and returns the
         * resultKey left from the previous run.
         */
        private String performRequest(String action) {
            int state = -1;
            switch (action) {
                case "save_user_card":
                    state = 0;
                    break;
                case "get_user_cards":
                    state = 1;
                    break;
                case "delete_user_card":
                    state = 2;
                    break;
                case "edit_user_card":
                    state = 3;
                    break;
                default:
                    break;
            }
            switch (state) {
                case 0:
                    // Resetting status first means a request that throws leaves status empty, so
                    // onPostExecute skips the success steps and shows this default message.
                    status = "";
                    message = "Card could not be saved";
                    try {
                        command = ((String) action).trim();
                        // The hash covers the key, the command, checkValue and the salt, joined
                        // with "|" in this order, matching the field order the service receives.
                        hashInput = merchantKey + "|" + command + "|" + checkValue + "|" + hashSalt;
                        Document post = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", merchantKey)
                                .data("command", command)
                                .data("hash", hashHex("SHA-512", hashInput))
                                .data("var1", checkValue)
                                .data("var2", cardReference)
                                .data("var3", cardCategoryParam)
                                .data("var4", cardTypeParam)
                                .data("var5", cleanLoginId)
                                .data("var6", cardNumber)
                                .data("var7", expiryMonthParam)
                                .data("var8", expiryYearParam)
                                .timeout(60 * 1000)
                                .post();
                        org.json.JSONObject response = new org.json.JSONObject(post.text());
                        status = response.getString("status");
                        message = response.getString("msg");
                        //notify the app server that a card was stored
                        org.json.JSONObject serverData = new org.json.JSONObject();
                        serverData.put("loginid", prefs.getString("loginid", ""));
                        serverData.put("type", "save");
                        ApiClient.getInstance(getActivity()).requestJson("Data/UpdateCardstore", serverData.toString());
                        resultKey = "save_user_card_executed";
                    } catch (Exception e) {
                        Log.e("IOexcep", e.toString());
                        resultKey = "save_user_card_executed";
                    }
                    break;
                case 1:
                    //card operation to fetch cards from the server
                    try {
                        // The fetched cards are read from BrideroAnalytics.pendingItems in
                        // onPostExecute, not from any value returned here.
                        new PayuFetcher(getActivity()).fetchSavedCards();
                        resultKey = "get_user_cards_executed";
                    } catch (Exception e) {
                        Log.e("crashhhhh", e.toString());
                        e.printStackTrace();
                        resultKey = "get_user_cards_executed";
                    }
                    break;
                case 2:
                    //card operation to delete the selected card from the server.
                    status = "";
                    message = "Card could not be deleted";
                    try {
                        command = ((String) action).trim();
                        hashInput = merchantKey + "|" + command + "|" + checkValue + "|" + hashSalt;
                        Document post = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", merchantKey)
                                .data("command", command)
                                .data("hash", hashHex("SHA-512", hashInput))
                                .data("var1", checkValue)
                                .data("var2", cardReference)
                                .timeout(50 * 1000).post();
                        org.json.JSONObject response = new org.json.JSONObject(post.text());
                        status = response.getString("status");
                        message = response.getString("msg");
                        //fetch remaining cards and notify the app server when none are left
                        command = "get_user_cards";
                        hashInput = merchantKey + "|" + command + "|" + checkValue + "|" + hashSalt;
                        post = Jsoup.connect("https://info.payu.in/merchant/postservice?form=2")
                                .data("key", merchantKey)
                                .data("command", command)
                                .data("hash", hashHex("SHA-512", hashInput))
                                .data("var1", checkValue)
                                .timeout(20 * 1000).post();
                        response = new org.json.JSONObject(post.text());
                        if(response.getString("status").equals("0")){
                            org.json.JSONObject serverData = new org.json.JSONObject();
                            serverData.put("loginid", prefs.getString("loginid", ""));
                            serverData.put("type", "remove");
                            ApiClient.getInstance(getActivity()).requestJson("Data/UpdateCardstore", serverData.toString());
                        }

                        // resultKey is set only after both requests; if either one throws, the
                        // catch sets the same key so onPostExecute still shows the toast.
                        resultKey = "delete_user_card_executed";
                    } catch (Exception e) {
                        Log.e("IOexcep", e.toString());
                        resultKey = "delete_user_card_executed";
                    }
                    break;
                case 3:
                    try {
                        // This branch only sets the result key; onPostExecute has no case for it,
                        // so only the progress dialog is dismissed.
                        resultKey = "edit_user_card_executed";
                    } catch (Exception e) {
                        Log.e("IOexcep", e.toString());
                        resultKey = "edit_user_card_executed";
                    }
                    resultKey = "edit_user_card_executed";
                    break;
                default:
                    break;
            }
            return resultKey;
        }
    }

    /*Adapter class to create recycler item*/
    public final class CardsAdapter extends RecyclerView.Adapter {

        /**
         * The list passed to the constructor, kept as the same object, so getItemCount follows
         * whatever it holds when the view asks.
         */
        final ArrayList<HashMap<String, String>> cards;

        CardsAdapter(ArrayList<HashMap<String, String>> status) {
            cards = status;
        }

        @Override
        public final ManageCardsFragment.CardsAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cardview_cards, parent, false);
            return new ManageCardsFragment.CardsAdapter.CardViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder h, final int position) {
            CardViewHolder holder = (CardViewHolder) h;
            /*Load data into the item layout*/
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(holder.itemView);
            holder.nameLabel.setText(cards.get(position).get("card_name"));
            holder.numberLabel.setText(cards.get(position).get("card_no"));
            holder.validityLabel.setText(cards.get(position).get("card_validity"));
            // card_type must hold a drawable resource id written as decimal digits; any other text
            // throws NumberFormatException here.
            holder.cardImage.setImageResource(Integer.parseInt(cards.get(position).get("card_type")));
            /*Codeto make child view of recyclerview to accept context menu*/
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // position is the final value captured when the row was bound, so the
                        // token read here is the one for the row as it was at that bind.
                        cardToken = cards.get(position).get("card_token");
                        registerForContextMenu(v);
                        v.setLongClickable(false);
                        getActivity().openContextMenu(v);
                    } catch (Exception e) {
                        Log.e("crash", "error on main fragment");
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            // Counts the maps in the shared list; an empty list shows no rows.
            return cards.size();
        }

        /**
         * Looks up the row's views once so that onBindViewHolder only sets their contents.
         */
        public final class CardViewHolder extends RecyclerView.ViewHolder {
            final CardView cardView;
            final TextView validityLabel;
            final TextView nameLabel;
            final TextView numberLabel;
            final ImageView cardImage;

            CardViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(R.id.cardview_managecards);
                validityLabel = (TextView) itemView.findViewById(R.id.card_validity_label);
                nameLabel = (TextView) itemView.findViewById(R.id.card_name_label);
                numberLabel = (TextView) itemView.findViewById(R.id.card_no_label);
                cardImage = (ImageView) itemView.findViewById(R.id.card_imageview);
            }
        }
    }

}
