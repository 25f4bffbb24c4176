package com.drariren.nojavan.Adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.drariren.nojavan.Classes.SliderContent;
import com.drariren.nojavan.Fragments.ImageSlideFragment;

import java.util.ArrayList;

/**
 * Each page is a fresh ImageSlideFragment built from one item's fields. The state adapter drops
 * fragments that go off screen.
 */
public class ImageSliderAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<SliderContent> jsons;
    private Fragment context;

    public ImageSliderAdapter(FragmentManager fm, Fragment context, ArrayList<SliderContent> jsons) {
        super(fm);

        this.context = context;
        this.jsons = jsons;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();

        bundle.putString("pic", jsons.get(position).pic);
        bundle.putString("title", jsons.get(position).title);
        bundle.putString("id", jsons.get(position).id);
        bundle.putString("feId", jsons.get(position).feId);
        bundle.putString("type", jsons.get(position).type);

        // Only layout "101" hides the title. A null layout throws here.
        bundle.putBoolean("hasTitle", !jsons.get(position).layout.equals("101"));

        ImageSlideFragment fragment = new ImageSlideFragment();
        // The host fragment goes through a setter because a Fragment reference cannot be placed in
        // a Bundle.
        fragment.setFragment(context);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return jsons.size();
    }
}
