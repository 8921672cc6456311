/*
 * Drives the agent enrollment screen: on creation it asks the server for the user's agent status
 * and, from the reply, shows the business details form, the KYC document form, or a finished
 * message. The enroll button checks whichever form is visible and runs EnrollTask with a matching
 * action string. The task posts through ApiClient off the main thread, keeps the reply in the
 * shared response field, and returns a tag that onPostExecute branches on. The two KYC images come
 * from an image picker, with a storage permission request first on Android 6.0 and later, and
 * their file paths flow through onActivityResult into the KYC upload.
 */
package com.bridero.services;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Registered as the click listener for the enroll, terms and load money buttons and both KYC image
 * views, so those taps all route through onClick by view id.
 */
public final class AgentEnrollFragment extends Fragment implements View.OnClickListener {
    private TextInputLayout nameLayout, addressLayout, cityLayout;
    private SharedPreferences prefs;
    /**
     * userType starts as "USR", and the enroll checks run only while it equals "USR" (ignoring
     * case); a successful status check replaces it from preferences. lastResult is the tag
     * doInBackground returns for onPostExecute.
     */
    private String loginId = "", lastResult = "", unusedK = "", unusedL = "", errorText = "", userType = "USR", unusedN = "";
    /**
     * Shared between the background request and onPostExecute: it holds the latest server reply,
     * or null when the request threw.
     */
    private JSONObject response = null;
    private Spinner locationSpinner, addressProofSpinner, idProofSpinner;
    private ImageView kyc1ImageView, kyc2ImageView;
    private Bitmap kyc1Bitmap, kyc2Bitmap;
    private LinearLayout enrollLayout, enroll2Layout;
    private Button enrollButton, kyc1Button, kyc2Button;
    private KeyStoreCipher localStore;
    /**
     * agentStatus holds the status read from the status reply; onPostExecute treats "PEN", "KYC"
     * and any other value differently.
     */
    private String unusedO = "", unusedP = "", unusedQ ="", pendingAction = "", agentStatus = "NA";
    private Boolean isValid = true;
    /**
     * Null or empty means no image chosen. onActivityResult sets these paths, an oversize pick
     * resets one to null, and the enroll checks treat both null and empty as missing.
     */
    private String addressProofPath = "", idProofPath = "";
    private TextView enrollDoneView;

    public AgentEnrollFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.agent_enroll_layout, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.profile_toolbar);
        // The host must be an AppCompatActivity, because the toolbar is installed as its support
        // action bar; otherwise this cast throws.
        AppCompatActivity act = (AppCompatActivity) getActivity();
        act.setSupportActionBar(toolbar);
        act.getSupportActionBar().setTitle("Agent Enrollment");
        act.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Defaults to "0" when no "key_name" is saved; this value is sent as loginid or mobile
            // in every request.
            loginId = this.prefs.getString("key_name", "0");

            localStore = new KeyStoreCipher(getContext());

            enrollLayout = (LinearLayout) view.findViewById(R.id.enroll_linearlayout);
            // Both forms stay hidden until the status reply decides which one to show, so nothing
            // can be filled in before the status is known.
            enrollLayout.setVisibility(View.GONE);
            enroll2Layout = (LinearLayout) view.findViewById(R.id.enroll2_linearlayout);
            enroll2Layout.setVisibility(View.GONE);
            enrollDoneView = (TextView) view.findViewById(R.id.enrollmentdone_textview);
            nameLayout = (TextInputLayout) view.findViewById(R.id.agent_name_layout);
            addressLayout = (TextInputLayout) view.findViewById(R.id.agent_address_layout);
            cityLayout = (TextInputLayout) view.findViewById(R.id.agent_city_layout);
            locationSpinner = (Spinner) view.findViewById(R.id.location_spinner);
            enrollButton = (Button) view.findViewById(R.id.enroll_button);
            enrollButton.setOnClickListener(this);
            Button btn = (Button) view.findViewById(R.id.terms_button);
            btn.setOnClickListener(this);
            view.findViewById(R.id.loadmoney_button).setOnClickListener(this);
            addressProofSpinner = (Spinner) view.findViewById(R.id.address_proof_spinner);
            idProofSpinner = (Spinner) view.findViewById(R.id.id_proof_spinner);
            kyc1Button = (Button) view.findViewById(R.id.kyc1_button);
            kyc2Button = (Button) view.findViewById(R.id.kyc2_button);
            kyc1ImageView = (ImageView) view.findViewById(R.id.kyc1_imageview);
            kyc1ImageView.setOnClickListener(this);
            kyc2ImageView = (ImageView) view.findViewById(R.id.kyc2_imageview);
            kyc2ImageView.setOnClickListener(this);
            // The status check starts as soon as the views are wired; its onPostExecute reveals
            // one form or the done message.
            pendingAction = "check_agent_status";
            EnrollTask task = new EnrollTask();
            task.execute(pendingAction);

            // Clears an error set by the enroll checks as soon as the user edits the field, so the
            // message does not linger after a correction.
            nameLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (nameLayout.isErrorEnabled()) {
                        nameLayout.setError(null);
                        nameLayout.setErrorEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Same error clearing as for the name field.
            addressLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (addressLayout.isErrorEnabled()) {
                        addressLayout.setError(null);
                        addressLayout.setErrorEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Same error clearing as for the name field.
            cityLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (cityLayout.isErrorEnabled()) {
                        cityLayout.setError(null);
                        cityLayout.setErrorEnabled(false);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } catch (Exception e) {
            // Any failure while wiring views is logged and the view is still returned, possibly
            // with fewer listeners attached.
            Log.e("fatal", "fatal error in history fragment\n" + e.toString());
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Locale.US forces '.' as the decimal separator, so Double.valueOf in onActivityResult can
     * parse the formatted size; a comma separator would make that parse throw.
     */
    DecimalFormat dec = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Bytes per megabyte: 1,048,576.
     */
    final double mb = 1024.0 * 1024.0;
    /**
     * Toast text for the KYC checks and for oversize picks; each failing check overwrites it.
     */
    private String errorMessage = "";
    /**
     * Limit in megabytes, compared after the size is rounded to one decimal place.
     */
    final double MAX_IMAGE_SIZE = 5.0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.test_button:
                break;

            // Opens the wallet with request code 100; onActivityResult returns early for that
            // code.
            case R.id.loadmoney_button:
                Intent intent = new Intent(getActivity(), WalletActivity.class);
                startActivityForResult(intent, 100);
                break;

            case R.id.terms_button:
                try {
                    String tTitle = getString(R.string.title_terms);
                    // Only this TextView's text reaches the dialog, so its width, gravity and line
                    // limit do not affect what is displayed.
                    final TextView message = new TextView(getActivity());
                    message.setWidth(40);
                    message.setGravity(Gravity.CENTER_VERTICAL);
                    message.setGravity(Gravity.RIGHT);
                    message.setMaxLines(1);
                    message.setText(getString(R.string.eula));
                    AlertDialog.Builder ado = new AlertDialog.Builder(getActivity()).setTitle(tTitle).setMessage(message.getText())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    ado.create().show();
                } catch (Exception e) {
                    Log.e("error", "error in terms select\n" + e.toString());
                    e.printStackTrace();
                }
                break;

            // The address proof button and its image share this path: permission request code 1,
            // picker request code 211.
            case R.id.kyc1_button:
            case R.id.kyc1_imageview:
                hideKeyboard();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // When the permission is missing, only the request is sent, and the picker
                    // opens later from onRequestPermissionsResult if it is granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        Intent intent1 = new Intent(android.content.Intent.ACTION_PICK);
                        intent1.setType("image/*");
                        startActivityForResult(intent1, 211);
                    }
                } else {
                    // Below API 23 the permission is granted at install time, so the picker opens
                    // directly.
                    Intent intent2 = new Intent(android.content.Intent.ACTION_PICK);
                    intent2.setType("image/*");
                    startActivityForResult(intent2, 211);
                }
                break;

            // The ID proof mirrors the address proof with permission code 2 and picker code 212.
            case R.id.kyc2_button:
            case R.id.kyc2_imageview:
                hideKeyboard();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        Intent intent3 = new Intent(android.content.Intent.ACTION_PICK);
                        intent3.setType("image/*");
                        startActivityForResult(intent3, 212);
                    }
                } else {
                    Intent intent4 = new Intent(android.content.Intent.ACTION_PICK);
                    intent4.setType("image/*");
                    startActivityForResult(intent4, 212);
                }
                break;

            case R.id.enroll_button:
                hideKeyboard();
                NetworkChecker ncd = new NetworkChecker(getActivity());
                // Reset on every tap so an earlier failure does not block a corrected submission.
                isValid = true;
                // For any other user type the form checks are skipped and the request is sent as
                // long as there is a connection.
                if (userType.equalsIgnoreCase("USR")) {

                    // A visible enrollLayout means the business details form is showing; otherwise
                    // the KYC form is assumed.
                    if (enrollLayout.getVisibility() == View.VISIBLE) {
                        // Trimmed length must be 4 to 19: "Ram" (3) fails, while "  Rama  " trims
                        // to 4 and passes. The error text is the invalid_general string followed
                        // by the field's hint.
                        if (nameLayout.getEditText().getText().toString().trim().length() < 4 ||
                                nameLayout.getEditText().getText().toString().trim().length() > 19) {
                            errorText = getString(R.string.invalid_general) + nameLayout.getHint();
                            nameLayout.setError(errorText);
                            isValid = false;
                        }

                        // Address allows a longer range, 4 to 150 trimmed characters.
                        if (addressLayout.getEditText().getText().toString().trim().length() < 4
                                || addressLayout.getEditText().getText().toString().trim().length() > 150) {
                            errorText = getString(R.string.invalid_general) + addressLayout.getHint();
                            addressLayout.setError(errorText);
                            isValid = false;
                        }

                        if (cityLayout.getEditText().getText().toString().trim().length() < 4 ||
                                cityLayout.getEditText().getText().toString().trim().length() > 19) {
                            errorText = getString(R.string.invalid_general) + cityLayout.getHint();
                            cityLayout.setError(errorText);
                            isValid = false;
                        }

                    } else {
                        // Spinner position 0 never counts as a valid choice. These checks run in
                        // order and each overwrites errorMessage, so the toast shows the last
                        // failing one; with nothing chosen at all the user sees "No image selected
                        // !!".
                        if (addressProofSpinner.getSelectedItemPosition() == 0) {
                            isValid = false;
                            errorMessage = "Please select a valid address proof !!";
                        }

                        if (idProofSpinner.getSelectedItemPosition() == 0) {
                            isValid = false;
                            errorMessage = "Please select a valid id proof !!";
                        }

                        if (addressProofPath == null || addressProofPath.isEmpty()) {
                            isValid = false;
                            errorMessage = "No image selected !!";
                        }

                        if (idProofPath == null || idProofPath.isEmpty()) {
                            isValid = false;
                            errorMessage = "No image selected !!";
                        }
                    }
                }

                if (isValid) {
                    if (ncd.isConnected()) {
                        // The action follows the visible form, matching the cases in
                        // doInBackground.
                        String action = enrollLayout.getVisibility() == View.VISIBLE ? "enroll_merchant" : "enroll_merchant_kyc";
                        EnrollTask task = new EnrollTask();
                        task.execute(action);
                    } else {
                        Toast toast = Toast.makeText(getActivity(),
                                "Please check your internet connectivity!", Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else {
                    Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;


            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Codes 1 and 2 come from the KYC clicks. On a grant this opens the picker the click would
        // have opened; on a denial it shows a toast.
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent3 = new Intent(android.content.Intent.ACTION_PICK);
                intent3.setType("image/*");
                // request code 2 comes from the id proof picker
                startActivityForResult(intent3, requestCode == 2 ? 212 : 211);
            } else {
                Toast.makeText(getActivity(),
                        R.string.permission_toast_label,
                        Toast.LENGTH_LONG).show();
            }
            // Other request codes are ignored.
            return;
        }
    }

    /**
     * Each instance runs one action, taken from its first argument; the string it returns selects
     * the branch in onPostExecute, and the reply itself travels through the response field.
     */
    final class EnrollTask extends AsyncTask<String, Void, String> {
        /**
         * Built when the task is constructed using getActivity(), so the task must be created
         * while the fragment is attached.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot act on the screen until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.async_please_wait));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected String doInBackground(String... strings) {
            String action = strings[0];
            switch (action) {
                case "check_agent_status":
                    try {
                        JSONObject postObj = new JSONObject();
                        postObj.put("loginid", loginId);
                        postObj.put("platform", "ANDROID");
                        try {
                            // The versionName is parsed as a double; a name such as "1.2.3" fails
                            // the parse, and app_version is then left out while the request still
                            // goes ahead.
                            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            double version = Double.parseDouble(pInfo.versionName);
                            postObj.put("app_version", version);
                        } catch (Exception ignored) {
                        }
                        ApiClient request = ApiClient.getInstance(getActivity());
                        response = request.requestJson("Data/GetAgentStatus", postObj.toString());
                        lastResult = "check_agent_status_executed";
                    } catch (Exception e) {
                        // Even on failure the same tag is returned, so onPostExecute still runs
                        // its branch; reading flag from the null response throws and is caught
                        // there.
                        response = null;
                        lastResult = "check_agent_status_executed";
                        e.printStackTrace();
                    }
                    break;

                case "enroll_merchant":
                    try {
                        JSONObject postObj = new JSONObject();
                        postObj.put("mobile", loginId);
                        // The body is built from the trimmed form fields, with the location
                        // spinner's selection sent as "state".
                        postObj.put("bname", nameLayout.getEditText().getText().toString().trim());
                        postObj.put("business_address", addressLayout.getEditText().getText().toString().trim());
                        postObj.put("city", cityLayout.getEditText().getText().toString().trim());
                        postObj.put("state", locationSpinner.getSelectedItem().toString());
                        ApiClient request = ApiClient.getInstance(getActivity());
                        response = request.requestJson("Agent/EnrollAgent", postObj.toString());
                        lastResult = "enroll_merchant_executed";
                    } catch (Exception e) {
                        response = null;
                        lastResult = "enroll_merchant_executed";
                        e.printStackTrace();
                    }
                    break;

                case "enroll_merchant_kyc":
                    try {
                        JSONObject postObj = new JSONObject();
                        postObj.put("mobile", loginId);
                        postObj.put("address_proof_name", addressProofSpinner.getSelectedItem().toString());
                        postObj.put("id_proof_name", idProofSpinner.getSelectedItem().toString());
                        ApiClient request = ApiClient.getInstance(getActivity());
                        // Sends the JSON fields together with both chosen image files as one
                        // multipart request.
                        response = request.requestMultipart("Agent/EnrollAgentKYC", postObj.toString(), addressProofPath, idProofPath);
                        lastResult = "enroll_merchant_kyc_executed";
                    } catch (Exception e) {
                        response = null;
                        lastResult = "enroll_merchant_kyc_executed";
                        e.printStackTrace();
                    }
                    break;
            }
            return lastResult;
        }

        @Override
        protected void onPostExecute(String strings) {
            try {
                super.onPostExecute(strings);
                // Dismissed before branching, so the dialog closes even when parsing the reply
                // fails.
                progressDialog.dismiss();
                Log.d("post result", strings);
                if (strings.equalsIgnoreCase("check_agent_status_executed")) {
                    try {
                        if (response.getInt("flag") == 1) {
                            // The user type comes from saved preferences, not from the reply.
                            userType = prefs.getString("user_type", "USR");
                            Log.i("user type is ", userType);
                            agentStatus = response.getJSONObject("data").getString("agent_status");
                            // A pending status hides both forms and the enroll button and shows
                            // the progress text.
                            if (agentStatus.equals("PEN")) {
                                enrollLayout.setVisibility(View.GONE);
                                enroll2Layout.setVisibility(View.GONE);
                                enrollButton.setVisibility(View.GONE);
                                enrollDoneView.setVisibility(View.VISIBLE);
                                enrollDoneView.setText("Enrollment under progress !!!");
                            } else if (agentStatus.equals("KYC")) {
                                Log.i("inside", "ifff2");
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Upload KYC");
                                enrollLayout.setVisibility(View.GONE);
                                enroll2Layout.setVisibility(View.VISIBLE);
                            } else {
                                enrollLayout.setVisibility(View.GONE);
                                enroll2Layout.setVisibility(View.GONE);
                                enrollButton.setVisibility(View.GONE);
                                enrollDoneView.setVisibility(View.VISIBLE);
                                enrollDoneView.setText("You are already an agent !!!");
                            }
                        } else {
                            Log.i("inside", "else2222");
                            // A flag other than 1 shows the business details form as the first
                            // step.
                            enrollLayout.setVisibility(View.VISIBLE);
                            enroll2Layout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (strings.equals("enroll_merchant_executed")) {
                    try {
                        if (response.getInt("flag") == 1) {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            try {
                                // status_flag 16 records enrolled with KYC still false and leaves
                                // the screen as it is; 210 records the same and also switches to
                                // the KYC form.
                                if (response.getInt("status_flag") == 16) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("enrolled", true);
                                    editor.putBoolean("enrolled_kyc", false);
                                    // commit() writes the preferences synchronously before the
                                    // layout changes.
                                    editor.commit();
                                }
                                if (response.getInt("status_flag") == 210) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("enrolled", true);
                                    editor.putBoolean("enrolled_kyc", false);
                                    editor.commit();
                                    enrollLayout.setVisibility(View.GONE);
                                    enroll2Layout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception s) {
                                s.printStackTrace();
                            }
                        } else {
                            // When the flag is not 1, the server's status_msg is shown as given.
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (strings.equals("enroll_merchant_kyc_executed")) {
                    try {
                        if (response.getInt("flag") == 1) {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                            try {
                                // After a KYC upload both preference flags become true;
                                // status_flag 210 also pops the back stack, closing this screen.
                                if (response.getInt("status_flag") == 16) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("enrolled", true);
                                    editor.putBoolean("enrolled_kyc", true);
                                    editor.commit();
                                }
                                if (response.getInt("status_flag") == 210) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("enrolled", true);
                                    editor.putBoolean("enrolled_kyc", true);
                                    editor.commit();
                                    getFragmentManager().popBackStack();
                                }
                            } catch (Exception s) {
                                s.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getActivity(), response.getString("status_msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // This also covers a null response from a failed request, which is why the
                        // generic failure toast appears here.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "KYC upload failed, please try again !!", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Guards the whole handler, so a failure anywhere in the reply handling only logs.
                Log.e("error", "error on history post execute\n" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            data.getStringExtra("action");
            Log.d("back to enroll frag", "frag" + String.valueOf(requestCode) + String.valueOf(resultCode));
            // Returning from the wallet needs no update here.
            if (requestCode == 100) {
                Log.d("back to frag", "frag reqcode is 100");
                return;
            }

            if (requestCode == 211) {
                if (data == null) return;
                Uri selectedImage = data.getData();
                // The picked content URI is resolved to a file path through the MediaStore DATA
                // column, using the first row of the query.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                addressProofPath = cursor.getString(columnIndex);
                cursor.close();

                File file1 = new File(addressProofPath);
                if (file1.exists()) {
                    // Bytes are divided by 1,048,576, formatted to one decimal and parsed back.
                    // For example, 5,300,000 bytes gives 5.054, which becomes "5.1" and is
                    // rejected; 5,240,000 bytes gives 4.997, which becomes "5.0" and is accepted
                    // because it is not greater than 5.0.
                    double sizeInMb = Double.valueOf(dec.format(Double.parseDouble(String.valueOf(file1.length() / mb))));
                    Log.i("file1 size is ", String.valueOf(sizeInMb));
                    if (sizeInMb > MAX_IMAGE_SIZE) {
                        errorMessage = "Please select address image with size less than "+MAX_IMAGE_SIZE+" mb !!";
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        // Null marks the image as missing, so the enroll checks block submission
                        // until a smaller file is picked.
                        addressProofPath = null;
                        return;
                    }
                    // The preview is decoded from the full file, then shown in the address proof
                    // image view.
                    kyc1Bitmap = BitmapFactory.decodeFile(addressProofPath);
                    kyc1ImageView.setImageBitmap(kyc1Bitmap);
                } else {
                    Toast.makeText(getActivity(), "Invalid file selected !!", Toast.LENGTH_SHORT).show();
                }

            } else if (requestCode == 212) {
                // The ID proof result mirrors the address proof handling, filling idProofPath and
                // the second image view.
                if (data == null) return;
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                idProofPath = cursor.getString(columnIndex);
                cursor.close();

                File file2 = new File(idProofPath);
                if (file2.exists()) {
                    double sizeInMb = Double.valueOf(dec.format(Double.parseDouble(String.valueOf(file2.length() / mb))));
                    Log.i("file1 size is ", String.valueOf(sizeInMb));
                    if (sizeInMb > MAX_IMAGE_SIZE) {
                        errorMessage = "Please select id image with size less than "+MAX_IMAGE_SIZE+" mb !!";
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        idProofPath = null;
                        return;
                    } else {
                        kyc2Bitmap = BitmapFactory.decodeFile(idProofPath);
                        kyc2ImageView.setImageBitmap(kyc2Bitmap);
                    }

                } else {
                    Toast.makeText(getActivity(), "Invalid file selected !!", Toast.LENGTH_SHORT).show();
                }


            }
        } catch (Exception e) {
            // Any failure while handling a result is logged, and the path fields keep whatever was
            // set before the failure.
            Log.e("crash", "crash on onresultactivity\n" + e.toString());
        }

    }

    /**
     * Hides the keyboard using the name field's window token, which belongs to the same window as
     * the other fields; failures are only printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(nameLayout.getWindowToken(), 0);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }
}
