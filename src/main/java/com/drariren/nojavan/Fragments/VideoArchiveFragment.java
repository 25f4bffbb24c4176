/*
 * Shows video categories in a horizontal strip and the chosen category's videos in a two-column
 * grid, loaded 12 at a time as the user scrolls. Setup builds the search dialog and both lists,
 * then CategoryTask fills the strip and selects the first category; selectCategory calls refresh,
 * which resets paging and calls loadNextPage, and the scroll listener asks for further pages near
 * the end. Each request carries the category id, the optional month filter and the search text.
 * searchGeneration is bumped by refresh and onDestroyView, and VideoTask results and posted scroll
 * loads compare against it, so work started for an older search is ignored. loadingS,
 * pendingPagePost and hasMorePages together keep at most one page request in flight.
 */
package com.drariren.nojavan.Fragments;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.ContentCategoryAdapter;
import com.drariren.nojavan.Adapters.GridContentAdapter;
import com.drariren.nojavan.Classes.Content;
import com.drariren.nojavan.Classes.ContentCategory;
import com.drariren.nojavan.Interfaces.selectCategory;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.PersianCalendar;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.SharedSearchDialog;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoArchiveFragment extends Fragment implements selectCategory {

    View rootView ;
    RecyclerView recyclerView ;
    ArrayList<ContentCategory> arrayList = new ArrayList<>() ;
    ContentCategoryAdapter adapter ;
    FragmentActivity context ;
    LinearLayoutManager layoutManager ;

    RecyclerView videoRecyclerView ;
    ArrayList<Content> videos = new ArrayList<>() ;
    GridContentAdapter videoAdapter ;
    GridLayoutManager videoLayoutManager ;

    /**
     * Sent as the category parameter; stays "0" until a category is selected.
     */
    String typeId = "0" ;
    Button searchButton ;
    boolean filterDate = false ;
    int year ;
    /**
     * 1-based month used both for the month-name lookup and for the date range; year stays 0 until
     * the dialog callback sets it.
     */
    int mounth = 1 ;
    int delta = 0 ;
    String searchContent = "" ;
    EditText searchEdit ;
    Dialog dialog ;
    Button commite ;
    Button clear ;
    CheckBox filterDateCheck ;
    List<String> mounths ;

    int visibleItemCount = 0 ;
    int totalItemCount = 0 ;
    int firstVisibleItem = 0 ;
    int previousTotal = 0 ;
    int visibleThreshold = 0 ;
    /**
     * True while a page request is running; cleared by refresh or by a current-generation
     * VideoTask result.
     */
    boolean loadingS = false ;
    /**
     * Becomes false after a short page or a failed request and stays false until refresh.
     */
    private boolean hasMorePages = true ;
    /**
     * Set while a load is queued with post, so repeated onScrolled calls queue only one.
     */
    private boolean pendingPagePost = false ;
    private int searchGeneration = 0 ;
    private VideoTask activeVideoTask ;


    /**
     * fromN is the offset of the next page; toN is kept 12 ahead, but loadNextPage derives the end
     * from the offset itself.
     */
    int fromN = 0 ;
    int toN = 12 ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video_archive, container, false);
        return rootView ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity() ;

        // The callback only records year, month and filter flag; nothing reloads until commit or
        // clear is tapped.
        dialog = SharedSearchDialog.create(context,(year, mounth, filterDate) -> {
            this.year = year ;
            this.mounth = mounth ;
            this.filterDate = filterDate ;
        });
        mounths = SharedSearchDialog.monthNames() ;
        commite = dialog.findViewById(R.id.commite);
        clear = dialog.findViewById(R.id.clearSearch);
        searchEdit = dialog.findViewById(R.id.searchContent);
        searchButton = rootView.findViewById(R.id.searchVideo) ;

        commite.setOnClickListener(view -> {
            searchContent = searchEdit.getText().toString() ;
            dialog.dismiss();
            refresh();
        });

        // filterDate is not assigned here; it changes only when the dialog reports back through
        // the callback above.
        clear.setOnClickListener(view -> {
            searchEdit.setText("");
            searchContent = "" ;
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();

        });


        ChangeFont.setFont(getActivity(),dialog.getWindow().getDecorView(),"sans.ttf");

        // Runs before the category request, because CategoryTask returns early while adapter is
        // null.
        initRecyclerView();



        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("getVideoCategory", true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        // Plain execute runs on AsyncTask's serial executor, unlike the page requests, which use
        // the thread pool.
        new CategoryTask().execute(net) ;
        filterDateCheck = dialog.findViewById(R.id.filterDateC);











        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();

            }
        });









        // Posted so it runs after layout, when the toolbar's measured height is known; the strip
        // gets that height plus 5 px of top padding, and any failure, such as a missing toolbar,
        // is ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.categoryRecycler).setPadding(Variables.getDpValue(context, 0),
                            getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5
                            , Variables.getDpValue(context, 0)
                            , Variables.getDpValue(context, 0));
                }
                catch (Exception e){}
            }
        });
    }


    public class CategoryTask extends AsyncTask<ConnectToNet,Void,String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult() ;
            }
            catch (Exception e){
                // A network failure becomes null, which onPostExecute treats as nothing to show.
                return null ;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            // Skips results that arrive after the fragment is detached, before the lists exist, or
            // after a failed request.
            if (!isAdded() || adapter == null || s == null){
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(s) ;
                arrayList.clear();
                for (int i = 0 ; i < jsonArray.length() ; i++){
                    arrayList.add(new ContentCategory(jsonArray.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                if (!arrayList.isEmpty()){
                    // Selecting the first category triggers the first video load, so the grid is
                    // empty until categories arrive.
                    selectCategory(0);
                }
            }
            catch (Exception e){
                ShowLog.show("VideoCategory", e.toString());
            }
        }
    }

    @Override
    public void selectCategory(int position) {
        // Out-of-range positions are ignored, so an empty strip never loads videos.
        if (position < 0 || position >= arrayList.size()){
            return;
        }
        for (ContentCategory category : arrayList){
            category.selected = false ;
        }

        arrayList.get(position).selected = true ;
        typeId = arrayList.get(position).id ;
        adapter.notifyDataSetChanged();
        refresh();

    }

    /**
     * Resets paging to offset 0 and reloads; bumping searchGeneration first makes any scroll load
     * already posted drop itself, and cancelling the running task keeps its result from being
     * added to the cleared list.
     */
    public void refresh(){
        if (!isAdded() || videoAdapter == null){
            return;
        }
        updateSearchTitle();
        searchGeneration++;
        if (activeVideoTask != null){
            activeVideoTask.cancel(true);
        }
        activeVideoTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0 ;
        toN = 12 ;
        videos.clear();
        videoAdapter.notifyDataSetChanged();
        videoRecyclerView.scrollToPosition(0);
        loadNextPage();
    }

    /**
     * Builds the search button label, e.g. mounth 3, year 1402 and text rain give the third month
     * name, a space, 1402, " - " and "rain" in quotes; with no filter and no text it shows the
     * default label.
     */
    private void updateSearchTitle(){
        if (!filterDate && searchContent.isEmpty()){
            searchButton.setText(R.string.searchByText);
            return;
        }
        StringBuilder title = new StringBuilder() ;
        // The range check keeps mounths.get from throwing when mounth falls outside 1..size.
        if (filterDate && mounths != null && mounth >= 1 && mounth <= mounths.size()){
            title.append(mounths.get(mounth - 1)).append(' ').append(year) ;
        }
        if (!searchContent.isEmpty()){
            if (title.length() > 0){
                title.append(" - ") ;
            }
            title.append('"').append(searchContent).append('"') ;
        }
        searchButton.setText(title.toString());
    }

    /**
     * The guards keep a single request in flight and stop once a short page has been seen; the
     * offset is captured so the reply is placed by where it was asked from.
     */
    private void loadNextPage(){
        if (!isAdded() || loadingS || !hasMorePages || videoAdapter == null){
            return;
        }
        loadingS = true ;
        int requestedOffset = fromN ;
        ConnectToNet net = new ConnectToNet() ;
        net.setMethod("getSearchContent",true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(typeId);
        net.setParametrs(filterDate ? "1" : "0");
        // Start and end of the chosen month, as epoch milliseconds, from PersianCalendar with days
        // 1 and 31; they are sent even when the filter flag is "0".
        net.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year,mounth,1).getTime().getTime()));
        net.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year,mounth,31).getTime().getTime()));
        net.setParametrs(String.valueOf(requestedOffset));
        // Asks for a 12-item window, e.g. offset 24 requests 24 to 36.
        net.setParametrs(String.valueOf(requestedOffset + 12));
        // An empty search is sent as "0", so the q parameter always carries a value.
        net.setUrlParametr("q",Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));
        activeVideoTask = new VideoTask(searchGeneration, requestedOffset);
        activeVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,net);
    }
    public void initRecyclerView(){
        try {
            recyclerView = rootView.findViewById(R.id.categoryRecycler) ;
            recyclerView.setNestedScrollingEnabled(false);
            layoutManager = new LinearLayoutManager(context) ;
            // Reversed horizontal layout puts the first category at the right end.
            layoutManager.setReverseLayout(true);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(this,arrayList);
            recyclerView.setAdapter(adapter);

            videoRecyclerView = rootView.findViewById(R.id.videoRecycler) ;
            videoLayoutManager = new GridLayoutManager(context,2){
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            videoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Loads only while scrolling down with items present, when the last visible
                    // position is within 4 of the end: with 24 items that means position 20 or
                    // later.
                    if (dy <= 0 || loadingS || pendingPagePost || !hasMorePages
                            || videos.isEmpty() || videoLayoutManager
                            .findLastVisibleItemPosition() < videoLayoutManager.getItemCount() - 4){
                        return;
                    }
                    pendingPagePost = true;
                    int generation = searchGeneration;
                    // Deferred to after the current scroll callback; the captured generation stops
                    // a load queued before a refresh from running after it.
                    recyclerView.post(() -> {
                        pendingPagePost = false;
                        if (isAdded() && generation == searchGeneration){
                            loadNextPage();
                        }
                    });
                }
            });

            videoRecyclerView.setLayoutManager(videoLayoutManager);
            videoAdapter = new GridContentAdapter(context,videos, GridContentAdapter.VIDEO_TYPE);
            videoRecyclerView.setAdapter(videoAdapter);
        }
        catch (Exception e){
            ShowLog.show("t",e.toString());
        }
    }
    /**
     * Fetches one page; it remembers the generation and offset it was started with, since both
     * fields can change before it finishes.
     */
    public class VideoTask extends AsyncTask<ConnectToNet,Void,String>{
        private final int generation ;
        private final int requestedOffset ;

        VideoTask(int generation, int requestedOffset){
            this.generation = generation ;
            this.requestedOffset = requestedOffset ;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            }
            catch (Exception e){
                return null ;
            }
        }

        @Override
        protected void onPostExecute(String value) {
            // Stale or detached results are dropped without touching loadingS, which refresh has
            // already reset for the newer search.
            if (!isAdded() || generation != searchGeneration){
                return;
            }
            loadingS = false ;
            activeVideoTask = null ;
            try {
                if (value == null){
                    throw new JSONException("Empty search response");
                }
                JSONArray jsonArray = new JSONArray(value) ;
                ArrayList<Content> pageItems = new ArrayList<>();
                for (int pos = 0 ; pos < jsonArray.length() ; pos++){
                    pageItems.add(new Content(jsonArray.getJSONObject(pos))) ;
                }
                int oldSize = videos.size();
                videos.addAll(pageItems);
                // The next offset counts what actually arrived, e.g. a request at 12 that returns
                // 7 items sets fromN to 19 and ends paging because 7 is less than 12.
                fromN = requestedOffset + pageItems.size();
                toN = fromN + 12 ;
                hasMorePages = pageItems.size() == 12 ;
                if (!pageItems.isEmpty()){
                    // Only the new range is announced, so items already shown are not rebound.
                    videoAdapter.notifyItemRangeInserted(oldSize, pageItems.size());
                }
            }
            catch (Exception e){
                // A failed or unparseable page stops further paging until the next refresh.
                hasMorePages = false ;
                ShowLog.show("VideoSearch", e.toString());
            }

        }
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes posted loads and late results ignore the destroyed view
        // before rootView is cleared.
        searchGeneration++;
        if (activeVideoTask != null){
            activeVideoTask.cancel(true);
        }
        activeVideoTask = null;
        // Dismissing a dialog that is still showing keeps it from outliving the fragment's view.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        rootView = null;
        super.onDestroyView();
    }
}
