/*
 * Feeds a fragment-state pager with a new ImageSlideFragment for each requested page. Each
 * fragment gets its slide's fields as arguments and the host fragment through setFragment, and the
 * page count follows the slides list.
 */
package com.drariren.nojavan.Adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.drariren.nojavan.Classes.SliderContent;
import com.drariren.nojavan.Fragments.ImageSlideFragment;

import java.util.ArrayList;

public class ImageSliderAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<SliderContent> slides;
    private Fragment hostFragment;

    public ImageSliderAdapter(FragmentManager fm, Fragment hostFragment, ArrayList<SliderContent> slides) {
        super(fm);

        this.hostFragment = hostFragment;
        this.slides = slides;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();

        bundle.putString("pic", slides.get(position).pic);
        bundle.putString("title", slides.get(position).title);
        bundle.putString("id", slides.get(position).id);
        bundle.putString("feId", slides.get(position).feId);
        bundle.putString("type", slides.get(position).type);

        // The title is shown unless layout equals "101"; a null layout throws here.
        bundle.putBoolean("hasTitle", !slides.get(position).layout.equals("101"));

        ImageSlideFragment fragment = new ImageSlideFragment();
        // The host fragment is handed over by direct call rather than through the argument bundle.
        fragment.setFragment(hostFragment);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return slides.size();
    }
}
