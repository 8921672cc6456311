/*
 * Loads a product feed and lists it. onCreateView decrypts the stored keys with KeyStoreCipher and
 * has AmazonRequestSigner build the signed URL. It starts DealsTask only when a URL was built and
 * a network is up; otherwise it shows the empty text. DealsTask fetches and parses the XML off the
 * main thread through parseItems and textAt, then on the main thread refills the deals list and
 * attaches a new DealsAdapter. The adapter and its row click both read that list, and the click
 * also hands on signedUrl.
 */
package com.bridero.services;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridero.services.amazon.AmazonRequestSigner;
import com.squareup.picasso.Picasso;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * "Hot Deals": Amazon products found with the stored affiliate keyword. The ItemSearch URL is signed
 * by AmazonRequestSigner with the stored Amazon keys; each Item of the XML feed becomes one row, and
 * a tap opens AffiliateDetailFragment with that Item's values, its index in the feed ("pos") and
 * the same signed URL ("signedurl").
 */
public class HotDealsFragment extends Fragment {

    /**
     * Rows shown by DealsAdapter, one map per feed Item. It is only refilled in onPostExecute, on
     * the main thread, where the adapter and the click handler also run, so they never see a
     * half-filled list.
     */
    private final ArrayList<HashMap<String, String>> deals = new ArrayList<>();
    private RecyclerView dealsView;
    private TextView emptyText;
    /**
     * Set on each onCreateView. It is null when decrypting or signing threw; then no task runs, so
     * no row exists to tap.
     */
    private String signedUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotdeals, container, false);
        Toolbar toolbar = view.findViewById(R.id.hotdeals_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Hot Deals");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyText = view.findViewById(R.id.hotdeals_empty_text);
        dealsView = view.findViewById(R.id.hotdeals_recyclerview);
        dealsView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Any exception from reading, decrypting or signing is caught and leaves signedUrl null,
        // so the screen shows the empty text instead of crashing.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String alias = prefs.getString("key_name", "");
            String accessKey = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("amazon_access_key_id", ""));
            String secretKey = KeyStoreCipher.decryptWithAlias(alias, prefs.getString("amazon_secret_key", ""));
            String keyword = prefs.getString("amazon_affiliate_keyword", "");
            signedUrl = AmazonRequestSigner.buildSignedUrl(keyword, accessKey, secretKey);
        } catch (Exception e) {
            e.printStackTrace();
            signedUrl = null;
        }
        // There are three outcomes. No URL shows the empty text. A URL with a network starts the
        // fetch. A URL without a network shows the empty text plus a toast.
        if (signedUrl == null) {
            emptyText.setVisibility(View.VISIBLE);
        } else if (new NetworkChecker(getActivity()).isNetworkAvailable()) {
            new DealsTask().execute(signedUrl);
        } else {
            emptyText.setVisibility(View.VISIBLE);
            android.widget.Toast.makeText(getActivity(), "Internet Not Available", android.widget.Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    /**
     * Text of the first element reached by following the tag names down from the item, or "" when
     * one of them is missing.
     */
    static String textAt(Element item, String... path) {
        // Each step searches all descendants of the current element, not just its children, and
        // keeps the first match in document order. For example, the path ItemAttributes, Title
        // goes to the Item's first ItemAttributes and then to that element's first Title. With an
        // empty path the item's own text is returned.
        Element current = item;
        for (String tag : path) {
            NodeList found = current.getElementsByTagName(tag);
            if (found.getLength() == 0) {
                // Returning "" rather than null keeps every map value a non-null String.
                // onBindViewHolder relies on this when it calls isEmpty on "image".
                return "";
            }
            current = (Element) found.item(0);
        }
        return current.getTextContent();
    }

    /**
     * Reads the feed into one map per Item with the keys AffiliateDetailFragment takes as arguments.
     */
    static ArrayList<HashMap<String, String>> parseItems(Document doc) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        // Item elements at any depth, in document order.
        NodeList items = doc.getElementsByTagName("Item");
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element item = (Element) node;
            HashMap<String, String> deal = new HashMap<>();
            // "pos" is the Item's index among the feed's Item elements, so the third Item gets
            // "2". AffiliateDetailFragment receives it together with the same signed URL.
            deal.put("pos", String.valueOf(i));
            deal.put("title", textAt(item, "ItemAttributes", "Title"));
            deal.put("brand", textAt(item, "ItemAttributes", "Brand"));
            deal.put("orgprice", textAt(item, "ItemAttributes", "ListPrice", "FormattedPrice"));
            // The row shows this offer price; the list price above is only passed on to the detail
            // screen.
            deal.put("offprice", textAt(item, "Offers", "Offer", "OfferListing", "Price", "FormattedPrice"));
            deal.put("redurl", textAt(item, "DetailPageURL"));
            deal.put("image", textAt(item, "LargeImage", "URL"));
            deal.put("offurl", textAt(item, "Offers", "MoreOffersUrl"));
            result.add(deal);
        }
        return result;
    }

    final class DealsTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... params) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // refuse DOCTYPE declarations so the feed cannot pull in external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support this feature
                }
                // The stream is parsed straight from the URL, with no caching, so every screen
                // creation fetches the feed again.
                Document doc = factory.newDocumentBuilder().parse(new InputSource(new URL(params[0]).openStream()));
                doc.getDocumentElement().normalize();
                return parseItems(doc);
            } catch (Exception e) {
                Log.e("hotdeals", "feed load failed " + e);
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            // The task can finish after the fragment has been removed. Its views and activity
            // would then belong to a gone screen, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            deals.clear();
            deals.addAll(result);
            emptyText.setVisibility(deals.isEmpty() ? View.VISIBLE : View.GONE);
            // A new adapter is attached on every result. It reads the deals field itself, so it
            // sees this refilled list.
            dealsView.setAdapter(new DealsAdapter());
        }
    }

    final class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {

        @Override
        public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_hotdeals, parent, false);
            return new DealViewHolder(row);
        }

        @Override
        public void onBindViewHolder(DealViewHolder holder, int position) {
            HashMap<String, String> deal = deals.get(position);
            holder.titleText.setText(deal.get("title"));
            holder.brandText.setText(deal.get("brand"));
            holder.priceText.setText(deal.get("offprice"));
            // Rows are recycled. Without an image URL, cancelRequest stops a load still pending
            // for the row's previous deal from landing here, and the old picture is cleared.
            if (!deal.get("image").isEmpty()) {
                Picasso.with(getActivity()).load(deal.get("image")).into(holder.image);
            } else {
                Picasso.with(getActivity()).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return deals.size();
        }

        final class DealViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final ImageView image;
            final TextView titleText;
            final TextView brandText;
            final TextView priceText;

            DealViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.deal_image);
                titleText = view.findViewById(R.id.deal_title_text);
                brandText = view.findViewById(R.id.deal_brand_text);
                priceText = view.findViewById(R.id.deal_price_text);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION comes back while the row is being removed or the data changed since
                // the last layout; such a tap is ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Bundle arguments = new Bundle();
                // Every parsed key (pos, title, brand, prices, urls, image) becomes a string
                // argument of the same name.
                for (String key : deals.get(position).keySet()) {
                    arguments.putString(key, deals.get(position).get(key));
                }
                arguments.putString("signedurl", signedUrl);
                AffiliateDetailFragment detail = new AffiliateDetailFragment();
                detail.setArguments(arguments);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // add plus hide, rather than replace, keeps this fragment and its loaded list
                // alive. The back-stack entry makes Back pop the detail screen and show this list
                // again.
                transaction.add(R.id.fragment_container, detail, "deal_details");
                transaction.hide(HotDealsFragment.this);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }
}
