/*
 * Shows the user's favourite audio: one request fetches the list, the first item fills a large
 * header card, and the remaining items fill a two-column grid below. onActivityCreated builds the
 * grid and finds the header views before starting the request, so AudioTask can fill both when the
 * response arrives.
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
import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AudioMainPageFragment extends Fragment {
    View rootView;
    FragmentActivity context;
    RecyclerView recyclerView;
    GridContentAdapter adapter;
    GridLayoutManager layoutManager;
    ArrayList<Content> arrayList = new ArrayList();
    ImageView imageView;
    TextView title;
    CardView cardView;
    ConstraintLayout type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_audio_main_page, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        // The list field outlives the view, so it is emptied before a new view binds it; this
        // keeps items from an earlier load from being duplicated.
        arrayList.clear();
        initRecyclerView();

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFavAudio", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Run on the thread pool so it is not queued behind other tasks on the default serial
        // executor.
        new AudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,connectToNet);
        // Posted to run after layout, when the toolbar's measured height is available; the content
        // is pushed below it with 5 extra px, and any failure leaves the padding as it was.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.mainContent).setPadding(Variables.getDpValue(context,0),getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight()+5,Variables.getDpValue(context,0),Variables.getDpValue(context,0));
                }
                catch (Exception e){

                }
            }
        });
    }

    public void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.audioRecycler);
        recyclerView.setNestedScrollingEnabled(false);
        // Forced right-to-left so the first column is on the right regardless of locale.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context, arrayList, GridContentAdapter.AUDIO_TYPE);
        recyclerView.setAdapter(adapter);



        // Header card views for the first item of the response; the grid never shows that item.
        imageView =rootView.findViewById(R.id.image1);
        title = rootView.findViewById(R.id.title1);
        cardView=rootView.findViewById(R.id.cardView1);
        type = rootView.findViewById(R.id.typeP1);


    }

    public class AudioTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try{
                JSONArray jsonArray=new JSONArray(s);

                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Index 0 goes to the header and the rest to the grid; a response of 5
                        // items gives one header and 4 grid cells.
                        if (i == 0) {
                            Content c=new Content(jsonArray.getJSONObject(i));
                            // A feId of "0" skips image loading for the header.
                            if(!c.feId.equals("0")){
                                // A cached file is shown when present. Otherwise a thumbnail built
                                // from the server address and pic, with the argument 3, is loaded
                                // and also cached under feId for next time.
                                if(ImageCaching.isCached(c.feId)){
                                    Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);
                                }
                                else{
                                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress()+c.pic,3)).placeholder(R.drawable.def_back).into(imageView);
                                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress()+c.pic,3),c.feId);
                                }
                            }
                            title.setText(c.title);

                            // Layout type 101 hides the type badge; INVISIBLE keeps its space, so
                            // the header layout does not shift.
                            if(c.layoutTypeId==101){
                                type.setVisibility(View.INVISIBLE);
                            }else{
                                type.setVisibility(View.VISIBLE);
                            }
                            // Opens the audio player for this content id.
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent=new Intent(context,AudioPlayerActivity.class);
                                    intent.putExtra("contentId",c.id);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            // The adapter is notified after each added item, so the grid redraws
                            // once per entry.
                            arrayList.add(new Content(jsonArray.getJSONObject(i)));
                            adapter.notifyDataSetChanged();
                        }

                    }
                }

            }
            catch (JSONException ex){
                // A malformed response is only logged; items added before the failure stay in the
                // grid.
                ShowLog.show("tag",ex.toString());
            }
        }
    }
}
