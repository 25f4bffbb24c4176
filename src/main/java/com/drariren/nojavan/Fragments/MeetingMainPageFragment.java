/*
 * Shows the user's favourite meetings fetched through "getFavMeeting": the first one in a featured
 * card and the rest in a two-column right-to-left grid. onActivityCreated empties the list and
 * looks up the grid and card views in initRecyclerView, then starts MeetingTask, whose
 * onPostExecute fills both the card and the grid. The card image comes from the local cache when
 * it is cached, and otherwise from a server thumbnail that is cached at the same time. Clicking
 * the card opens MeetingContentViewActivity with the meeting id.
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
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MeetingMainPageFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    FragmentActivity context;

    /**
     * Holds only the second and later results; the first goes to the featured card.
     */
    ArrayList<Content> arrayList = new ArrayList<>();
    GridContentAdapter adapter;
    ImageView imageView;
    TextView title;
    CardView cardView;
    ConstraintLayout type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_meeting_main_page, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");


        // The list is a field and survives view recreation, so without clearing it a second load
        // would duplicate items.
        arrayList.clear();
        // Must run before the task starts, because onPostExecute writes into the card views and
        // the adapter looked up here.
        initRecyclerView();
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getFavMeeting", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Runs on the thread pool rather than the serial executor.
        new MeetingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

        // Posted so that the toolbar has been measured; the content is padded down by its height
        // plus 5 px, and failures are ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = rootView.findViewById(R.id.mainContent);
                    View toolbar = getActivity().findViewById(R.id.titleToolbar);
                    view.setPadding( Variables.getDpValue(context,0),
                            toolbar.getMeasuredHeight()+5,
                            Variables.getDpValue(context,0),
                            Variables.getDpValue(context,0));

                } catch (Exception e) {

                }
            }
        });
    }

    public void initRecyclerView() {

        recyclerView = rootView.findViewById(R.id.textRecycler);
        recyclerView.setNestedScrollingEnabled(false);

        // Forcing isLayoutRTL fills the grid right to left regardless of locale.
        layoutManager = new GridLayoutManager(context, 2) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GridContentAdapter(context, arrayList, GridContentAdapter.PIC_TYPE);
        recyclerView.setAdapter(adapter);
        // The featured card views; they must exist before MeetingTask fills them.
        imageView = rootView.findViewById(R.id.image1);
        title = rootView.findViewById(R.id.title1);
        cardView = rootView.findViewById(R.id.cardView1);
        type = rootView.findViewById(R.id.typeP1);

    }

    public class MeetingTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {

            return connectToNets[0].getResult();

        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            try {
                JSONArray array = new JSONArray(result);
                if (array.length() > 0) {

                    for (int i = 0; i < array.length(); i++) {

                        // Index 0 fills the featured card, and every other index is appended to
                        // the grid. Example: 5 results give 1 card and 4 grid items, with result i
                        // at grid position i - 1.
                        if (i == 0) {
                            final Content c = new Content(array.getJSONObject(i));
                            // When feId is "0" no image is loaded into the card.
                            if (!c.feId.equals("0")) {
                                // The cached file is looked up by feId.
                                if (ImageCaching.isCached(c.feId)) {
                                    Picasso.with(context).load(ImageCaching.getImageFile(c.feId)).placeholder(R.drawable.def_back).into(imageView);

                                } else {
                                    // Builds the thumbnail URL from the server address plus pic,
                                    // shows it, and caches the same URL under feId so that the
                                    // next visit uses the cached file.
                                    Picasso.with(context).load(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3)).placeholder(R.drawable.def_back).into(imageView);
                                    new ImageCaching().cacheImage(ImageCaching.getThumb(Variables.getServerAddress() + c.pic, 3), c.feId);

                                }
                            }

                            title.setText(c.title);

                            // INVISIBLE hides the type badge for layout type 101 but keeps its
                            // space in the layout.
                            if (c.layoutTypeId == 101) type.setVisibility(View.INVISIBLE); else
                                type.setVisibility(View.VISIBLE);
                            // c is final so that the click listener can pass its id as the "id"
                            // extra.
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, MeetingContentViewActivity.class);
                                    intent.putExtra("id", c.id);
                                    context.startActivity(intent);
                                }
                            });

                        } else {
                            // These are appended to the list that onActivityCreated cleared.
                            arrayList.add(new Content(array.getJSONObject(i)));
                            // Refreshes the whole grid after each appended item.
                            adapter.notifyDataSetChanged();
                        }

                    }

                }
            } catch (JSONException e) {
                // On malformed JSON the error is logged, and the card and grid keep whatever was
                // filled before the failure.
                ShowLog.show("tag", e.toString());
            }

        }
    }

}
