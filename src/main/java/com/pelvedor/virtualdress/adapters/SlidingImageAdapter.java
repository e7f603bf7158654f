/*
 * Supplies ViewPager pages, one per drawable resource id in the given array, so the page count is
 * the array length. Each page is the slider layout with its image view set to the id at that
 * position. That view is also the page object, so destroyItem removes it and isViewFromObject
 * matches it by equality. saveState returns null and restoreState ignores its input.
 */
package com.pelvedor.virtualdress.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvedor.virtualdress.R;

public class SlidingImageAdapter extends PagerAdapter {


    private int[] IMAGES;
    private LayoutInflater inflater;
    private Context context;

    public SlidingImageAdapter(Context context, int[] IMAGES) {
        this.context = context;
        this.IMAGES = IMAGES;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return IMAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        // The layout is inflated without attaching it to the container, so that it can be added
        // explicitly below and then returned as the page object.
        View imageLayout = inflater.inflate(R.layout.layout_slider, view, false);

        ImageView imageView = imageLayout.findViewById(R.id.image);
        imageView.setImageResource(IMAGES[position]);

        view.addView(imageLayout, 0);
        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
