/*
 * Shows the user's favorite pictures. The first item of the server's list fills a separate
 * featured card, and the remaining items go into a two-column grid ordered right to left.
 * onActivityCreated sets up the views, then sends the request with the account id and password on
 * the thread pool. PicTask's onPostExecute parses the JSON array, fills the card and the grid, and
 * makes the card open PicContentViewActivity for its item.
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

import androidx.annotation.Nullable;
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
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PicMainPageFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    ArrayList<Content> arrayList = new ArrayList<>();
    GridContentAdapter adapter;
    GridLayoutManager layoutManager;
    FragmentActivity context;
    CardView cardView;

    ConstraintLayout type;
    ImageView imageView;
    TextView title;







    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pic_main_page, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        ChangeFont.setFont(getActivity(), rootView,"sans.ttf");
        // The list is a field of the fragment, so clearing it stops items from an earlier view of
        // the same fragment being shown twice.
        arrayList.clear();
        initRecyclerView();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFavPic",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new PicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);



        // Pads the content below the toolbar once layout has measured it, adding 5 px; any failure
        // is ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    rootView.findViewById(R.id.mainContent).setPadding(Variables.getDpValue(context,0),getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5,Variables.getDpValue(context,0),Variables.getDpValue(context,0));
                }catch (Exception e){}
            }
        });

    }
    public void initRecyclerView(){
        recyclerView = rootView.findViewById(R.id.picRecycler);
        recyclerView.setNestedScrollingEnabled(false);
        // Forces right-to-left column order regardless of locale.
        layoutManager = new GridLayoutManager(context,2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context,arrayList,GridContentAdapter.PIC_TYPE);
        recyclerView.setAdapter(adapter);

        imageView = rootView.findViewById(R.id.image1);
        title = rootView.findViewById(R.id.title1);
        cardView = rootView.findViewById(R.id.cardView1);
        type = rootView.findViewById(R.id.typeP1);



    }

    public class PicTask extends AsyncTask<ConnectToNet,Void,String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            try {
                JSONArray jsonArray = new JSONArray(string);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Item 0 fills the featured card, and every later item is appended to the
                        // grid.
                        if (i == 0) {
                            Content c = new Content(jsonArray.getJSONObject(i));
                            // When feId is "0", no image is loaded and the card keeps whatever it
                            // already showed.
                            if (!c.feId.equals("0")) {
                                // A cached copy stored under feId is used when present. Otherwise
                                // the size-3 thumbnail is loaded from the server path and also
                                // cached under feId for later.
                                if (ImageCaching.isCached(c.feId)) {
                                    Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);
                                } else {
                                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3)).placeholder(R.drawable.def_back).into(imageView);
                                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3), c.feId);
                                }
                            }

                            title.setText(c.title);
                            // INVISIBLE hides the type badge for layoutTypeId 101 but keeps its
                            // space in the card layout.
                            if (c.layoutTypeId == 101){
                                type.setVisibility(View.INVISIBLE);

                            }else {
                                type.setVisibility(View.VISIBLE);
                            }
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, PicContentViewActivity.class);
                                    // The picture's id is passed as the "id" extra to the viewer
                                    // activity.
                                    intent.putExtra("id", c.id);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            arrayList.add(new Content(jsonArray.getJSONObject(i)));
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }catch (JSONException e){
             // On a parse error the card and grid keep whatever was filled before the error.
             ShowLog.show("tag",e.toString());
            }

        }
    }
}
