package com.bridero.services;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

/**
 * Details of the gift-card brand tapped in VoucherListFragment: its name ("service_provider") and
 * logo, found by the operator id ("provider_key") the same way the brand grid finds it.
 * "bundle_type" is "voucher". Proceed pays the amount typed for a card of the brand on the
 * payment screen.
 */
public class VoucherDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher_details, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String name = args.getString("service_provider", "");
        String providerKey = args.getString("provider_key", "");

        ((TextView) view.findViewById(R.id.voucher_name_text)).setText(name);
        ((TextView) view.findViewById(R.id.voucher_code_text)).setText(providerKey);
        ImageView logo = view.findViewById(R.id.voucher_logo_image);
        if (!providerKey.isEmpty()) {
            String imgUrl = "https://www.instantpay.in/static/images/gv/" + providerKey + ".png";
            Picasso.with(getActivity()).load(imgUrl).into(logo);
        }
        final TextInputLayout amountLayout = view.findViewById(R.id.voucher_amount_layout);
        view.findViewById(R.id.voucher_proceed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field takes digits only, so this is an empty or zero amount.
                String amount = amountLayout.getEditText().getText().toString().trim();
                if (amount.matches("0*")) {
                    amountLayout.setError(getString(R.string.error_invalid_amt));
                    return;
                }
                amountLayout.setError(null);
                Intent intent = new Intent(getActivity(), PaymentsActivity.class);
                intent.putExtra("operator", name);
                intent.putExtra("operator_name", name);
                intent.putExtra("category", "Gift Cards");
                intent.putExtra("subcategory", "Gift Cards");
                intent.putExtra("amount", amount);
                intent.putExtra("final_amount", amount);
                startActivity(intent);
            }
        });
        return view;
    }
}
