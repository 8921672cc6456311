package com.bridero.services.affiliate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;
import com.bridero.services.R;

import java.util.ArrayList;

/**
 * Shows one page per image URL; each page's key object is the page view itself.
 */
public class AffiliatePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<String> images;
    private final LayoutInflater inflater;

    public AffiliatePagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);

    }

    // Removes a page's view from the container
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    // Number of pages
    @Override
    public final int getCount() {
        // The page count follows the list's current size, so an empty list gives no pages.
        return images.size();
    }

    // Creates the page view for the given position and adds it to the container
    @Override
    public final Object instantiateItem(ViewGroup container, final int position) {
        final View view;
        // attachToRoot is false so inflate returns the page view rather than the container; the
        // page is added explicitly below.
        view = inflater.inflate(R.layout.affiliate_pager, container, false);

        assert view != null;
        final ImageView imageView = view.findViewById(R.id.image);

        Picasso.with(context).load(images.get(position)).into(imageView, null);

        container.addView(view, 0);
        return view;
    }

    // Whether the page view belongs to the given key object
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so a page matches only the object this adapter
        // returned for it.
        return view.equals(object);
    }
}
