/*
 * Fills the left drawer's RecyclerView with a fixed list of ten NavigationItem entries, each a
 * type string and a display name, shown through NavigationItemAdapter in a vertical
 * LinearLayoutManager. The list is rebuilt in onActivityCreated, the order of the adds is the
 * display order, and the last two names come from string resources.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.NavigationItemAdapter;
import com.drariren.nojavan.Classes.NavigationItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;

import java.util.ArrayList;

public class NavigationLeftFragment extends Fragment {

    Activity context;
    View rootView;

    RecyclerView recyclerView;


    /**
     * The field outlives view recreation, so it is cleared before each rebuild to avoid duplicate
     * entries.
     */
    ArrayList<NavigationItem> list = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_left_navigation, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // The font is applied to the top of the view hierarchy that holds this layout, not to the
        // layout alone.
        ChangeFont.setFont(context, rootView.getRootView(), ChangeFont.SANS);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        list.clear();
        // Type strings are stored as given; NavigationItemAdapter decides what each one does.
        NavigationItem item = new NavigationItem();
        item.type = "301";
        item.name = "دیدار";
        list.add(item);

        item = new NavigationItem();
        item.type = "folder";
        item.name = "پرونده";
        list.add(item);
        
        item = new NavigationItem();
        item.type = "209";
        item.name = "قاب";
        list.add(item);
        
        item = new NavigationItem();
        item.type = "201";
        item.name = "دیدنی";
        list.add(item);

        item = new NavigationItem();
        item.type = "1";
        item.name = "خواندنی";
        list.add(item);
        
        item = new NavigationItem();
        item.type = "204";
        item.name = "تماشایی";
        list.add(item);
        
        item = new NavigationItem();
        item.type = "101";
        item.name = "شنیدنی";
        list.add(item);

        item = new NavigationItem();
        item.type = "999";
        item.name = "+ما";
        list.add(item);

        item = new NavigationItem();
        item.type = "search";
        item.name = context.getResources().getString(R.string.search);
        list.add(item);

        item = new NavigationItem();
        item.type = "comment";
        item.name = context.getResources().getString(R.string.comment);
        list.add(item);

        // The adapter is given this same list instance, so it shows whatever the list holds.
        adapter = new NavigationItemAdapter(context, list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }

    NavigationItemAdapter adapter;


}
