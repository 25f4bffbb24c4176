/*
 * Sets the font, recolours the host activity's toolbar, and makes tapping the shokhi image open
 * GraphicActivity with the select extra set to "214".
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.activities.GraphicActivity;

public class TreasureFragment extends Fragment {

    Activity context;
    View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_treasure,container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");

        // The toolbar belongs to the activity, not this fragment, so the colour stays until other
        // code changes it.
        getActivity().findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#4f0b54"));

        ImageView imageView=rootView.findViewById(R.id.shokhi);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The extra is passed as a string, not an int.
                Intent intent=new Intent(context, GraphicActivity.class);
                intent.putExtra("select","214");
                context.startActivity(intent);
            }
        });
    }


}
