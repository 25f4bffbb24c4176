/*
 * Loads the user's favourite texts from the server after the view is built. The first item fills a
 * featured card with an image, a title and a type badge; tapping the card opens
 * TextContentViewActivity with that item's id. Every later item goes into a two-column,
 * right-to-left grid that shares arrayList with its adapter. onActivityCreated sets up the views
 * before starting TextTask, because onPostExecute writes to those views.
 */
package com.drariren.nojavan.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TextMainPageFragment extends Fragment {

    RecyclerView recyclerView;
    GridContentAdapter adapter;
    FragmentActivity context;
    GridLayoutManager layoutManager;
    ArrayList<Content> arrayList=new ArrayList<>();
    View rootView;
    ImageView imageView;
    ConstraintLayout type;
    CardView cardView;
    TextView title;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_text_main_page,container,false);


        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();

        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");
        // The list is a field that lives with the fragment instance, so it is cleared here to keep
        // a rebuilt view from showing earlier items twice.
        arrayList.clear();
        initRecyclerView();

        ConnectToNet connectToNet=new ConnectToNet();
        connectToNet.setMethod("getFavText",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));

          // Runs on the thread pool rather than the default serial executor.
          new TextTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

        // Posted so the toolbar's measured height is available; the content is padded at the top
        // by that height plus 5 px.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.mainContent).setPadding(Variables.getDpValue(context,0),getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight()+5,Variables.getDpValue(context,0),Variables.getDpValue(context,0));
                }catch (Exception e){}
            }
        });

    }

    public void initRecyclerView(){
    recyclerView=rootView.findViewById(R.id.textRecycler);
    recyclerView.setNestedScrollingEnabled(false);
    // isLayoutRTL returning true fills each grid row from right to left.
    layoutManager=new GridLayoutManager(context,2){
        @Override
        protected boolean isLayoutRTL() {
            return true;
        }
    };
    recyclerView.setLayoutManager(layoutManager);
    adapter = new GridContentAdapter(context,arrayList, GridContentAdapter.PIC_TYPE);
    recyclerView.setAdapter(adapter);

    // These views belong to the featured card that shows the first returned item.
    imageView=rootView.findViewById(R.id.image1);
    title=rootView.findViewById(R.id.title1);
    cardView=rootView.findViewById(R.id.cardView1);
    type=rootView.findViewById(R.id.typeP1);
    }
    /**
     * Only JSONException is caught, and it is logged. Items added before the failure stay in the
     * grid.
     */
    public class TextTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }
@SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

                try {
                    JSONArray array = new JSONArray(result);
                    if(array.length()>0){
                        for (int i=0 ; i<array.length(); i++) {
                            // Index 0 goes to the featured card; every other index is appended to
                            // the grid.
                            if (i==0){
                                Content c=new Content(array.getJSONObject(i));
                                // When feId is "0" no image is loaded and the placeholder or
                                // previous image stays.
                                if(!c.feId.equals("0")) {
                                    // Loads the cached file when one exists. Otherwise it loads a
                                    // size-3 thumbnail from the server address plus c.pic and
                                    // caches it under feId for later views.
                                    if (ImageCaching.isCached(c.feId))
                                        Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);
                                    else {
                            Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + c.pic,3)).placeholder(R.drawable.def_back).into(imageView);
                                        new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3), c.feId);
                                    }
                                }
                                title.setText(c.title);
                                // Layout type 101 hides the badge; INVISIBLE keeps its space, so
                                // the card layout does not shift.
                                if(c.layoutTypeId==101){
                                    type.setVisibility(View.INVISIBLE);
                                }
                                else {type.setVisibility(View.VISIBLE);}
                                // The listener captures c, so the card opens the text that was
                                // shown in it.
                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent=new Intent(context, TextContentViewActivity.class);
                                        intent.putExtra("id",c.id);
                                        context.startActivity(intent);
                                    }
                                });
                            }
                            else {
                                arrayList.add(new Content(array.getJSONObject(i)));
                                // Each addition notifies the whole data set, redrawing the grid
                                // once per item.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (JSONException e) {
                    ShowLog.show("tag",e.toString());
                }
        }
    }

}
