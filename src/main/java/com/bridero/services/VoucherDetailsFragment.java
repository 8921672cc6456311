package com.bridero.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

/**
 * Details of the gift-card brand tapped in VoucherListFragment: its name ("service_provider") and
 * logo, found by the operator id ("provider_key") the same way the brand grid finds it.
 * "bundle_type" is "voucher".
 */
public class VoucherDetailsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher_details, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String name = args.getString("service_provider", "");
        String providerKey = args.getString("provider_key", "");

        ((TextView) view.findViewById(R.id.voucher_name_text)).setText(name);
        ((TextView) view.findViewById(R.id.voucher_code_text)).setText(providerKey);
        ImageView logo = view.findViewById(R.id.voucher_logo_image);
        if (!providerKey.isEmpty()) {
            String imgUrl = "https://www.instantpay.in/static/images/gv/" + providerKey + ".png";
            Picasso.with(getActivity()).load(imgUrl).into(logo);
        }
        return view;
    }
}
