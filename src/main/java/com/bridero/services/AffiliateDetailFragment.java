/*
 * Shows one product from an XML product feed. onCreateView reads the product's brand, prices,
 * links, feed position and signed feed URL from the fragment arguments, fills the savings label,
 * and starts FeedLoadTask when a network is available. FeedLoadTask downloads and parses the feed
 * on a background thread and collects the features and large image URLs of the Item at that
 * position into fields. Its onPostExecute then writes the texts, strikes through the original
 * price and hands the image list to an AffiliatePagerAdapter paired with a circle indicator. The
 * two buttons open the product link and the offer link outside the app.
 */
package com.bridero.services;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridero.services.affiliate.AffiliatePagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class AffiliateDetailFragment extends Fragment implements View.OnClickListener {
    private ArrayList<String> features;
    /**
     * Feature texts of the selected Item in document order, joined into featureText with one
     * bullet line each for descText.
     */
    private StringBuilder featureText;
    private String title;
    private String orgPrice;
    private String offPrice;
    private String brand;
    private String savings;
    private String imageUrl;
    private String redirectUrl;
    private String offUrl;
    TextView priceText;
    TextView productNameText;
    TextView actualPriceText;
    TextView descText;
    Button buyNowButton;
    Button moreOffButton;
    private View rootView;
    private ViewPager pager;
    /**
     * Index of the image page last selected in the pager; only the indicator's page listener sets
     * it.
     */
    int currentPage = 0;
    private ArrayList<String> imageUrls;
    /**
     * Fixed buffer that image URLs pass through on their way to imageList; an Item with more than
     * 50 URLs throws ArrayIndexOutOfBoundsException, which the catch in doInBackground absorbs,
     * leaving imageList empty.
     */
    private final String[] imageUrlArray = new String[50];
    private NodeList items;
    /**
     * Index into the feed's Item elements, parsed from the "pos" argument; doInBackground reads
     * exactly this one Item.
     */
    private int position;
    private String positionArg;
    TextView saveText;
    CirclePageIndicator indicator;
    private ArrayList<String> imageList;
    private ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.affiliate_fragment_detail, container, false);
        try {
            NetworkChecker nw = new NetworkChecker(getActivity());
            Log.d("arguments", String.valueOf(this.getArguments()));

            priceText = (TextView) rootView.findViewById(R.id.price);
            productNameText = (TextView) rootView.findViewById(R.id.productName);
            actualPriceText = (TextView) rootView.findViewById(R.id.actualPrice);
            descText = (TextView) rootView.findViewById(R.id.desctext);
            saveText = (TextView) rootView.findViewById(R.id.save);

            buyNowButton = (Button) rootView.findViewById(R.id.buynow);
            buyNowButton.setOnClickListener(this);
            moreOffButton = (Button) rootView.findViewById(R.id.moreoff);
            moreOffButton.setOnClickListener(this);
            pager = (ViewPager) rootView.findViewById(R.id.pager);
            indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);

            // Without arguments every product field stays null, so the price trimming below throws
            // and the catch skips the feed request.
            if (this.getArguments() != null) {
                brand = getArguments().getString("brand");
                title = getArguments().getString("title");
                offPrice = getArguments().getString("offprice");
                orgPrice = getArguments().getString("orgprice");
                redirectUrl = getArguments().getString("redurl");
                imageUrl = getArguments().getString("image");
                positionArg = getArguments().getString("pos");
                offUrl = getArguments().getString("offurl");
                // A non-numeric "pos" throws NumberFormatException here, which also ends setup
                // before signedUrl is read or the feed is requested.
                position = Integer.parseInt(positionArg);
                this.signedUrl = this.getArguments().getString("signedurl");
                Log.i("url", signedUrl);
            }
            // Prices are cut at the first dot and stripped of non-digits before subtracting:
            // orgPrice "INR 1,299.00" gives 1299 and offPrice "INR 999.00" gives 999, so savings
            // is "300". A price with no dot makes indexOf return -1, substring throws, and the
            // feed is never requested.
            String OrgPriceTrimmed = orgPrice.substring(0, orgPrice.indexOf("."));
            String OffPriceTrimmed = offPrice.substring(0, offPrice.indexOf("."));
            savings = String.valueOf(Integer.parseInt(OrgPriceTrimmed.replaceAll("[^0-9]", "")) - Integer.parseInt(OffPriceTrimmed.replaceAll("[^0-9]", "")));
            saveText.setText(savings);
            // The "INR" text is removed only from the display strings; savings already ignores it
            // because all non-digits were stripped above.
            orgPrice = orgPrice.replace("INR", "");
            offPrice = offPrice.replace("INR", "");
            // The feed is fetched only when NetworkChecker reports a connection; otherwise only
            // the savings label is filled and the other labels stay as inflated.
            if (nw.isNetworkAvailable()) {
                (new FeedLoadTask()).execute(new String[]{this.signedUrl});
            } else {
                Toast.makeText(getActivity(), "Internet Not Available", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private String signedUrl;

    @Override
    public void onClick(View view) {
        // Both buttons open their link with ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK starts the
        // viewer in its own task.
        switch (view.getId()) {
            case R.id.buynow:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;


            case R.id.moreoff:
                Intent intentMO = new Intent(Intent.ACTION_VIEW, Uri.parse(offUrl));
                intentMO.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentMO);
                break;
        }
    }

    /**
     * Raw AsyncTask: doInBackground receives the String[] given to execute as Object[] and casts
     * it back; its null result carries nothing, because results travel through the fragment's
     * fields.
     */
    final class FeedLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the download starts; onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object[] paramsObj) {
            String params[] = (String[]) paramsObj;
            try {
                // The collections are recreated on every run, so a repeated execute does not
                // append to the features or images of an earlier run.
                featureText = new StringBuilder();
                features = new ArrayList<>();
                imageUrls = new ArrayList<>();
                imageList = new ArrayList<>();
                URL url = new URL(params[0]);
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                try {
                    // refuse DOCTYPE declarations so the feed cannot pull in external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // parser does not support this feature
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new InputSource(url.openStream()));
                doc.getDocumentElement().normalize();
                // Every Item element in the document, in order; position selects one of them.
                items = doc.getElementsByTagName("Item");
                Node firstNode;
                int pos = position;
                // Runs once, with i equal to position; an index past the last Item makes item()
                // return null, so getChildNodes throws and the outer catch ends parsing.
                for (int i = pos; i < (pos + 1); i++) {

                    firstNode = items.item(i);
                    Element firstElement = (Element) firstNode;
                    NodeList nodeList = firstElement.getChildNodes();
                    if (nodeList != null) {

                        for (int j = 0; j < nodeList.getLength(); j++) {
                            Element subElement = (Element) nodeList.item(j);
                            Log.d("poss ", (String.valueOf(j) + " name - value  " +
                                    subElement.getNodeName() + " - " + nodeList.item(j).getTextContent()));
                            if (subElement.hasChildNodes()) {
                                // getElementsByTagName searches all descendants, so Feature and
                                // LargeImage elements are found at any depth below each child of
                                // the Item.
                                NodeList featuresElement = subElement
                                        .getElementsByTagName("Feature");
                                NodeList imageElement = subElement
                                        .getElementsByTagName("LargeImage");

                                for (int k = 0; k < featuresElement.getLength(); k++) {
                                    Log.i("L is ", (String.valueOf(k)));
                                    Node kNode = featuresElement.item(k);
                                    if (kNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element lElement = (Element) featuresElement
                                                .item(k);
                                        String featureName = lElement.getNodeName();
                                        String featureVal = featuresElement
                                                .item(k).getTextContent();
                                        features.add(featureVal);
                                        Log.d(featureName, " - " + featureVal);
                                    }
                                }

                                for (int k = 0; k < imageElement.getLength(); k++) {
                                    Log.i("L is ", (String.valueOf(k)));
                                    Element lImgElement = (Element) imageElement
                                            .item(k);
                                    // Only the URL elements inside each LargeImage are collected,
                                    // in document order.
                                    if (lImgElement.hasChildNodes()) {
                                        NodeList imgSubElements = lImgElement
                                                .getElementsByTagName("URL");
                                        for (int l = 0; l < imgSubElements.getLength(); l++) {
                                            Node lImgSubNode = imgSubElements.item(l);
                                            if (lImgSubNode.getNodeType() == Node.ELEMENT_NODE) {
                                                String imgName = lImgElement.getNodeName();
                                                String imgVal = imgSubElements.item(l).getTextContent();
                                                imageUrls.add(imgVal);
                                                Log.d(imgName, " - " + imgVal);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < features.size(); i++) {
                    // Each feature becomes a bullet line framed by newlines, so consecutive
                    // features end up separated by a blank line.
                    featureText.append("\n" + "\u29BF" + " ");
                    featureText.append(features.get(i));
                    featureText.append("\n");
                }
                for (int j = 0; j < imageUrls.size(); j++) {
                    imageUrlArray[j] = imageUrls.get(j);
                }
                Log.d("img[0]", imageUrlArray[0]);
                // imageList receives the URLs in feed order and is then reversed, so the pager
                // shows the last LargeImage URL first.
                for (int k = 0; k < imageUrls.size(); k++) {
                    imageList.add(imageUrlArray[k]);
                }
                Collections.reverse(imageList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground has finished, so the fields it filled
            // can be read here.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            descText.setText(featureText);
            productNameText.setText(brand);
            priceText.setText(offPrice);
            actualPriceText.setText(orgPrice);
            // Strike-through marks orgPrice as the price before the discount.
            actualPriceText.setPaintFlags(actualPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            // The indicator's setViewPager needs the pager to have an adapter already, so the
            // adapter is set first.
            pager.setAdapter(new AffiliatePagerAdapter(getActivity(), imageList));
            indicator.setViewPager(pager);

            final float density = getResources().getDisplayMetrics().density;
            // Dot radius of 5 density-independent pixels converted to pixels; on a density of 2.0
            // this is 10 px.
            indicator.setRadius(5 * density);
            // Only page selection matters here; scroll events are ignored.
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentPage = position;

                }

                @Override
                public void onPageScrolled(int pos, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int pos) {

                }
            });

        }
    }

}
