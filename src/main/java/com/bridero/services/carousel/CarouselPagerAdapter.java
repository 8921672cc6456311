package com.bridero.services.carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.a_2;

import com.bumptech.glide.c_2;
import com.bumptech.glide.f.e;
import com.bumptech.glide.load.b.i;
import com.bridero.services.R;

import java.util.ArrayList;

/**
 * Shows one page per image URL; each page's key object is the page view itself.
 */
public class CarouselPagerAdapter extends a_2 {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> images;

    public CarouselPagerAdapter(Context context, ArrayList<String> images) {
        this.context = context;
        this.images = images;
        inflater = LayoutInflater.from(context);

    }

    // Removes a page's view from the container
    @Override
    public final void a(ViewGroup container, Object object) {
        container.removeView((View) object);
    }

    // Number of pages
    @Override
    public final int b() {
        // The page count follows the list's current size, so an empty list gives no pages.
        return images.size();
    }

    // Creates the page view for the given position and adds it to the container
    @Override
    public final Object a(ViewGroup container, final int position) {
        final View view;
        // attachToRoot is false so inflate returns the page view rather than the container; the
        // page is added explicitly below.
        view = inflater.inflate(R.layout.pager_items, container, false);

        assert view != null;
        final ImageView imageView = view.findViewById(R.id.image);
        // here we set the image associated to each item
        c_2.b(context).a(images.get(position)).a(e.a(i.b)).a(imageView);

        // The view is returned as the page key, which the matching method compares against.
        container.addView(view, 0);
        return view;
    }

    // Whether the page view belongs to the given key object
    @Override
    public final boolean a(View view, Object object) {
        // Pages are keyed by their own view, so a page matches only the object this adapter
        // returned for it.
        return view.equals(object);
    }
}
