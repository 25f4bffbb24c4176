/*
 * Builds the home screen from two network replies: a top image slider and a vertical list of
 * mosaic rows. Each request is built with `ConnectToNet` (method name plus the stored account id
 * and password) and run on the thread-pool executor, and its reply is parsed in `onPostExecute` on
 * the main thread. The slides and rows lists are shared with their adapters and are refilled in
 * place when a reply arrives. The mosaic reply is decrypted with `Coding` before parsing, while
 * the slider reply is read as plain JSON. Once slides exist, a timer steps the slider every five
 * seconds, and swiping down reruns both requests.
 */
package com.drariren.nojavan.Fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.drariren.nojavan.Adapters.ImageSliderAdapter;
import com.drariren.nojavan.Adapters.MosaicAdapter;
import com.drariren.nojavan.Classes.RowClass;
import com.drariren.nojavan.Classes.SliderContent;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.Views.MyToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment{

    View rootView;
    ViewPager slider;
    ImageSliderAdapter mAdapter;
    /**
     * Kept so the slider adapter, created inside a nested task, can be given this fragment.
     */
    Fragment homeFragment;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager ;
    MosaicAdapter adapter;
    FragmentActivity context;
    SwipeRefreshLayout refreshLayout;

    ArrayList<SliderContent> slides = new ArrayList<>();
    ArrayList<RowClass> rows = new ArrayList<>();
    Timer timer;

    /**
     * While true the auto-advance timer skips its step, so the slider stays where the user left
     * it.
     */
    public boolean touched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        homeFragment = this;

        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");
        // The toolbar belongs to the activity layout, so it is found through the window's decor
        // view rather than `rootView`.
        getActivity().getWindow().getDecorView().findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor("#ffffff"));

        refreshLayout = rootView.findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Both requests restart. Only the mosaic reply, parsed or not, turns the spinner off.
                refreshLayout.setRefreshing(true);
                getSlider();
                getMosaic();
            }
        });
        getSlider();
        initRecyclerView();
        getMosaic();
    }

    void getMosaic(){
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMosaic", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new MosaicTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    void getSlider(){
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("topSlider", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Besides the account id and password, the slider request sends a named count parameter of
        // 4.
        connectToNet.setParametrs("count","4");
        new SliderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    /**
     * Runs from SliderTask before any slides are added, so slides.size() is 0 at
     * setCurrentItem.
     */
    public void initSlider(){
        slider = rootView.findViewById(R.id.slider);
        mAdapter = new ImageSliderAdapter(context.getSupportFragmentManager(),homeFragment,slides);
        // The page margin is half of `Variables.getDpValue(context, 30)`, so neighbouring pages
        // are separated by half that value.
        final int dpValue = Variables.getDpValue(context,30);
        slider.setAdapter(mAdapter);
        slider.setPageMargin(dpValue/2);
        // Lets pages drawn inside the pager's padding stay visible instead of being clipped.
        slider.setClipToPadding(false);
        slider.setCurrentItem(slides.size());
        // Every 5 seconds step the slider back one page (wrapping to the end) unless the user has touched it
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {

                // The timer thread cannot touch views, so each step is posted to the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!touched){
                            if (slider.getCurrentItem() == 0)
                                slider.setCurrentItem(slides.size(),true);
                            else
                                slider.setCurrentItem(slider.getCurrentItem() - 1,true);
                        }
                    }
                });
            };
        };
        // One timer at a time; the first step comes after one period.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 5000L, 5000L);
    }


    public void initRecyclerView() {
        recyclerView = rootView.findViewById(R.id.mainPageRecycler);
        // Stops the list from handling nested scrolling itself.
        recyclerView.setNestedScrollingEnabled(false);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter shares the `rows` list, so `MosaicTask` changes rows in place and calls
        // `notifyDataSetChanged` instead of replacing the adapter.
        adapter = new MosaicAdapter(context,rows);
        recyclerView.setAdapter(adapter);

    }

    public class MosaicTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {

            // Runs the blocking request off the main thread; its string result is passed to
            // `onPostExecute`.
            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The mosaic reply is decrypted first and must decode to a JSON array; a parse
                // failure lands in the catch block, which stops the spinner and shows the
                // server-error toast.
                String decr = Coding.decryptString(result);
                JSONArray jsonArray = new JSONArray(decr);
                // Cleared when the reply arrives, so the old rows stay up while it loads.
                rows.clear();
                adapter.notifyDataSetChanged();

                // An empty array leaves the list empty after the clear above and only turns the
                // spinner off.
                if (jsonArray.length()>0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        rows.add(new RowClass(jsonArray.getJSONObject(i)));
                        // Rows are kept in ascending `rowNo` order. For example, replies with
                        // `rowNo` 3, 1, 2 end up as 1, 2, 3, whatever order the server sent.
                        Collections.sort(rows, new Comparator<RowClass>() {
                            @Override
                            public int compare(RowClass obj1, RowClass obj2) {
                                return Integer.valueOf(obj1.rowNo).compareTo(Integer.valueOf(obj2.rowNo));
                            }
                        });
                        adapter.notifyDataSetChanged();
                    }

                }
                refreshLayout.setRefreshing(false);
            } catch (JSONException e) {
                ShowLog.show("ee",e.toString());
                refreshLayout.setRefreshing(false);
                MyToast.createText(context, context.getResources().getString(R.string.serverError), Toast.LENGTH_SHORT);
            }

        }
    }


    public class SliderTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... params) {

            return params[0].getResult();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // The reply is a JSON object whose `contents` field holds the slide array as a
                // string, so it is parsed twice.
                JSONObject jsonResult = new JSONObject(result);

                JSONArray jsonArray = new JSONArray(jsonResult.getString("contents"));

                // An empty array keeps the current slides, adapter and timer untouched.
                if (jsonArray.length()>0) {

                    slides.clear();
                    // Rebuilds the adapter and restarts the timer before the new slides are added;
                    // the adapter shares `slides`, so the notify below shows them.
                    initSlider();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        slides.add(new SliderContent(jsonArray.getJSONObject(i)));
                    }

                    // Reversing the list while the timer steps the index downward shows the slides
                    // in the order the server sent them.
                    Collections.reverse(slides);
                    mAdapter.notifyDataSetChanged();
                    // Posted so it runs after layout, when the slider has a measured height. The
                    // touch view is then given at least that height so it covers the slider.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.findViewById(R.id.tuch).setMinimumHeight(slider.getMeasuredHeight());
                        }
                    });
                }
            } catch (JSONException e) {
                // A bad slider reply is only logged; the list and the spinner are left to the
                // mosaic reply.
                e.printStackTrace();
            }

        }
    }
}
