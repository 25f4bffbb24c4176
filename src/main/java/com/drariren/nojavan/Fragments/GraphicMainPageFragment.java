/*
 * Fetches the user's favourite graphics once when the fragment's activity is created. The first
 * item fills a featured card: its image, its title, a type badge, and a click that opens
 * GraphicContentViewActivity with the item's id. Every later item is appended to a two-column,
 * right-to-left grid. The top of the content is padded below the activity's toolbar once the
 * layout has been measured.
 */
package com.drariren.nojavan.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GraphicMainPageFragment extends Fragment {
    View rootView;
    GridContentAdapter adapter;
    ArrayList<Content> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    ImageView imageView;
    TextView title;
    CardView cardView;
    ConstraintLayout type;
    GridLayoutManager layoutManager;
    FragmentActivity context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_graphic_main_page, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        // Emptied so a recreated view does not keep items from an earlier load.
        arrayList.clear();
        // Must come before the request, because the response handler writes into the views and
        // adapter set up there.
        initRecyclerView();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFavGraphic", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // The task is never cancelled; its result is applied whenever it arrives.
        new GraphicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
        // Same toolbar-height padding as in the archive screen; the post waits for measurement,
        // and any failure is ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.mainContent).setPadding(Variables.getDpValue(context, 0), getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5, Variables.getDpValue(context, 0), Variables.getDpValue(context, 0));
                } catch (Exception e) {
                }
            }
        });
    }

    public void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.graphicRecycler);
        recyclerView.setNestedScrollingEnabled(false);
        // Forcing isLayoutRTL to true fills each row from right to left whatever the device
        // direction.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context, arrayList, GridContentAdapter.GRAPHIC_TYPE);
        recyclerView.setAdapter(adapter);
        imageView = rootView.findViewById(R.id.image1);
        title = rootView.findViewById(R.id.title1);
        cardView = rootView.findViewById(R.id.cardView1);
        type = rootView.findViewById(R.id.typeP1);
    }

    public class GraphicTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONArray jsonArray = new JSONArray(s);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Index 0 fills the featured card, and every other index goes into the
                        // grid.
                        if (i == 0) {
                            Content c = new Content(jsonArray.getJSONObject(i));
                            // With feId "0" no image is loaded and the card keeps whatever it
                            // showed before.
                            if (!c.feId.equals("0"))
                                if (ImageCaching.isCached(c.feId)) {
                                    Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);
                                } else {
                                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3)).placeholder(R.drawable.def_back).into(imageView);
                                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3), c.feId);
                                }
                            title.setText(c.title);
                            // Layout type 101 hides the type badge; INVISIBLE rather than GONE
                            // keeps its space in the layout.
                            if (c.layoutTypeId == 101) {
                                type.setVisibility(View.INVISIBLE);
                            } else {
                                type.setVisibility(View.VISIBLE);
                            }
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, GraphicContentViewActivity.class);
                                    // Uses the id of the featured item captured above, so each
                                    // click opens that item.
                                    intent.putExtra("id", c.id);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            arrayList.add(new Content(jsonArray.getJSONObject(i)));
                            // Called once per appended item, so the whole grid is rebound on every
                            // pass of the loop.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                ShowLog.show("tag", e.toString());
            }
        }
    }

}
