/*
 * Builds the video landing page from the "getFavVideo" request, sent with the account id and
 * password: the first returned item fills a featured card, and the others go into a two-column
 * grid. For the featured image it loads the locally cached file keyed by feId when one exists,
 * otherwise it loads a thumbnail from the server and caches it under that key. initRecyclerView
 * must run before the request, because the result handler writes into the views and adapter it
 * sets up. Tapping the featured card opens the video player with that item's id.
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
import com.drariren.nojavan.activities.VideoPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoMainPageFragment extends Fragment{

    View rootView ;
    FragmentActivity context ;
    TextView title ;
    CardView cardView ;
    ConstraintLayout type ;
    ImageView imageView ;
    RecyclerView recyclerView ;
    /**
     * Shared with the grid adapter, which reads the same list; it is cleared in onActivityCreated
     * so a recreated view does not keep old items.
     */
    ArrayList<Content> arrayList = new ArrayList<>() ;
    GridContentAdapter adapter ;
    GridLayoutManager layoutManager ;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_main_page, container, false);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity() ;
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        arrayList.clear();
        initRecyclerView();

        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("getFavVideo",true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        new VideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net) ;


        // Posted so the toolbar is measured first; the content gets the toolbar height plus 5 px
        // of top padding, and failures are ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.mainContent).setPadding(Variables.getDpValue(context, 0),
                            getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5
                            , Variables.getDpValue(context, 0)
                            , Variables.getDpValue(context, 0));
                }
                catch (Exception e){}
            }
        });
    }


    public void initRecyclerView(){
        recyclerView = rootView.findViewById(R.id.videoRecycler) ;
        recyclerView.setNestedScrollingEnabled(false);
        // Forces the grid columns to run right to left.
        layoutManager = new GridLayoutManager(context,2){
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        adapter =  new GridContentAdapter(context,arrayList, GridContentAdapter.VIDEO_TYPE);
        recyclerView.setAdapter(adapter);
        // These views form the featured card, filled only from the first item of the response.
        imageView = rootView.findViewById(R.id.image1);
        title = rootView.findViewById(R.id.title1);
        cardView = rootView.findViewById(R.id.cardView1);
        type = rootView.findViewById(R.id.typeP1);
    }

    public class VideoTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult() ;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONArray array = new JSONArray(s) ;
                // An empty array leaves the featured card and grid untouched.
                if (array.length() > 0){
                    for (int i = 0; i < array.length(); i++){
                        if (i == 0){
                            Content c = new Content(array.getJSONObject(i)) ;
                            // Image loading is skipped when feId equals "0", so the card keeps
                            // whatever the layout shows.
                            if (!c.feId.equals("0")){
                                if (ImageCaching.isCached(c.feId)) {
                                    Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);
                                }
                                else {
                                    // getThumb with 3 builds the thumbnail address for the
                                    // picture's server path; that same address is cached under
                                    // feId, so a later visit takes the cached branch above.
                                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + c.pic,3)).placeholder(R.drawable.def_back).into(imageView);
                                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + c.pic,3),c.feId);
                                }
                            }
                            title.setText(c.title);
                            if (c.layoutTypeId == 101){
                                // layoutTypeId 101 hides the type badge; INVISIBLE keeps its
                                // space, so the card layout does not shift.
                                type.setVisibility(View.INVISIBLE);
                            }
                            else {
                                type.setVisibility(View.VISIBLE);
                            }
                            // The listener captures this item, so the player receives its id as
                            // the contentId extra.
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(context, VideoPlayerActivity.class) ;
                                    intent.putExtra("contentId",c.id) ;
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            // Items from index 1 onward go to the grid, e.g. 5 results give 1
                            // featured card and 4 grid cells.
                            arrayList.add(new Content(array.getJSONObject(i))) ;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error is only logged; items already added before it stay in the grid.
                ShowLog.show("tag",e.toString());
            }
        }
    }
}
