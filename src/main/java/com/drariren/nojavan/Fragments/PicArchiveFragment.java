/*
 * Shows a horizontal strip of picture categories above a two-column grid of pictures, which are
 * fetched from the server twelve at a time. Once the activity is created, a category request fills
 * the strip and selects its first entry. That selection calls refresh, which resets paging and
 * loads the first page; scrolling near the end of the grid then requests the next page. A search
 * dialog supplies text, a year, a month and a date-filter flag, and every page request sends them.
 * A generation counter goes up on each refresh and when the view is destroyed, so page results
 * from an earlier search are dropped.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class PicArchiveFragment extends Fragment implements selectCategory {

    View rootView;
    ContentCategoryAdapter adapter;
    ArrayList<ContentCategory> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    GridContentAdapter picAdapter;
    ArrayList<Content> pics = new ArrayList<>();
    RecyclerView picRecyclerView;
    GridLayoutManager picLayoutManager;
    Dialog dialog;
    CheckBox filterDateCheck;
    Button clear,commite,searchButton;
    EditText searchEdit;
    FragmentActivity context;
    List<String> mounths;

    /**
     * year, mounth and filterDate are written only by the dialog callback; mounth starts at 1 so
     * month lookups stay in range before the dialog is used.
     */
    int delta = 0, year, mounth = 1;
    boolean filterDate = false, loadingS;
    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0, previousTotal = 0, visibleThreshold = 0;
    String typeId = "0", searchContent = "";
    /**
     * fromN is the server offset of the next page to request, and toN is kept at fromN + 12.
     */
    int fromN = 0, toN= 12;
    /**
     * hasMorePages turns false when a page returns fewer than 12 items or fails to parse, and only
     * refresh turns it back on.
     */
    private boolean hasMorePages = true;
    /**
     * pendingPagePost is true while a scroll-triggered load is queued but not yet run, so further
     * scroll events don't queue more.
     */
    private boolean pendingPagePost;
    private int searchGeneration;
    private PicTask activePicTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_pic_archive, container, false);
        return rootView;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        // The callback only stores the dialog's choices; nothing is fetched until the commit
        // button calls refresh.
        dialog = SharedSearchDialog.create(context, (selectedYear, selectedMonth, filterEnabled) -> {
            year = selectedYear;
            mounth = selectedMonth;
            filterDate = filterEnabled;
        });
        mounths = SharedSearchDialog.monthNames();

        commite = dialog.findViewById(R.id.commite);
        clear = dialog.findViewById(R.id.clearSearch);
        searchEdit = dialog.findViewById(R.id.searchContent);
        searchButton = rootView.findViewById(R.id.searchPic);

        // The text is read before refresh so the new query and the stored date choice go into the
        // same first-page request.
        commite.setOnClickListener(view -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            refresh();
        });

        clear.setOnClickListener(view -> {
            searchEdit.setText("");
            searchContent = "";
            // filterDateCheck is assigned further down in this method, which finishes before any
            // click can reach this listener.
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();
        });


        ChangeFont.setFont(getActivity(), dialog.getWindow().getDecorView(),"sans.ttf");
        initRecyclerView();
        ChangeFont.setFont(getActivity(), rootView,"sans.ttf");

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getPicCategory", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Categories load on AsyncTask's default executor; CategoryTask's result is what triggers
        // the first picture load.
        new CategoryTask().execute(connectToNet);

        filterDateCheck = dialog.findViewById(R.id.filterDateC);




        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        // Posting waits until after layout so the toolbar's measured height is known; the category
        // list is then padded down by that height plus 5 px. Any failure, such as a missing
        // toolbar, leaves the padding unchanged.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    rootView.findViewById(R.id.categoryRecycler).setPadding(Variables.getDpValue(context,0),getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5,Variables.getDpValue(context,0),Variables.getDpValue(context,0));
                }catch (Exception e){}
            }
        });


    }

    @Override
    public void selectCategory(int pos) {

        // Ignores positions outside the current list, such as a click that arrives after the
        // categories were reloaded with fewer entries.
        if (pos < 0 || pos >= arrayList.size()){
            return;
        }

        for (ContentCategory category : arrayList){
            category.selected = false;
        }
        arrayList.get(pos).selected = true;
        typeId = arrayList.get(pos).id;
        adapter.notifyDataSetChanged();
        refresh();

    }


    /**
     * Starts the current filter over from offset 0. Bumping searchGeneration first means a result
     * from the cancelled task is discarded even if it still arrives. The loading flags are cleared
     * so that the guard in loadNextPage lets the first page through.
     */
    public void refresh(){
        if (!isAdded() || picAdapter == null){
            return;
        }
        updateSearchTitle();
        searchGeneration++;
        if (activePicTask != null) {
            activePicTask.cancel(true);
        }
        activePicTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0;
        toN = 12;
        pics.clear();
        picAdapter.notifyDataSetChanged();
        picRecyclerView.scrollToPosition(0);
        loadNextPage();
    }

    private void updateSearchTitle() {
        // With no date filter and no text, the button shows its default label.
        if ((!filterDate && searchContent.isEmpty())) {
            searchButton.setText(R.string.searchByText);
            return;
        }

        StringBuilder title = new StringBuilder();
        // For example, mounth 3 with year Y gives the third name in mounths followed by Y, and
        // text "sea" then makes it that plus - "sea".
        if (filterDate && mounths != null && mounth >= 1 && mounth <= mounths.size()) {
            title.append(mounths.get(mounth - 1)).append(' ').append(year);
        }
        if (!searchContent.isEmpty()) {
            if (title.length() > 0) {
                title.append(" - ");
            }
            title.append('"').append(searchContent).append('"');
        }
        searchButton.setText(title.toString());
    }

    private void loadNextPage() {
        // Only one page request runs at a time, and none is sent once paging has stopped.
        if (!isAdded() || loadingS || !hasMorePages || picAdapter == null) {
            return;
        }
        loadingS = true;
        // The offset is captured so that PicTask places its result by the offset it asked for, not
        // by whatever fromN holds when it returns.
        int requestedOffset = fromN;
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getSearchContent",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(typeId);
        connectToNet.setParametrs(filterDate? "1": "0");
        // The month range is always sent; the "1"/"0" flag before it tells the server whether to
        // apply it.
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year,mounth,1).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year,mounth,31).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(requestedOffset));
        connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
        // "0" is sent as the query when there is no search text.
        connectToNet.setUrlParametr("q", Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));
        activePicTask = new PicTask(searchGeneration, requestedOffset);
        // Page loads run on the thread pool instead of queueing on the default serial executor.
        activePicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }




    public void initRecyclerView(){
        try {
            recyclerView = rootView.findViewById(R.id.categoryRecycler);
            recyclerView.setNestedScrollingEnabled(false);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(this, arrayList);
            recyclerView.setAdapter(adapter);
            picRecyclerView = rootView.findViewById(R.id.picRecycler);
            // Forcing RTL makes the grid fill columns right to left whatever the device locale.
            picLayoutManager = new GridLayoutManager(context, 2) {
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            picRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    // Loads only on downward scrolls once the last visible item is within four of
                    // the end. For example, with 24 items this happens at position 20. An empty
                    // grid is left to refresh, which loads the first page.
                    if (dy <= 0 || loadingS || pendingPagePost || !hasMorePages || pics.isEmpty() ||
                            picLayoutManager.findLastVisibleItemPosition() < picLayoutManager.getItemCount() - 4) {
                        return;
                    }
                    pendingPagePost = true;
                    int generation = searchGeneration;
                    // The generation is captured so that a post queued before a refresh does
                    // nothing after it.
                    rv.post(() -> {
                        pendingPagePost = false;
                        if (isAdded() && generation == searchGeneration) {
                            loadNextPage();
                        }
                    });
                }
            });
            picRecyclerView.setLayoutManager(picLayoutManager);
            picAdapter = new GridContentAdapter(context, pics, GridContentAdapter.PIC_TYPE);
            picRecyclerView.setAdapter(picAdapter);
        }catch (Exception e){
            ShowLog.show("t",e.toString());
        }

    }

    @Override
    public void onDestroyView() {
        // The counter is bumped and the task cancelled so that no page result touches the views
        // after they are gone.
        searchGeneration++;
        if (activePicTask != null) {
            activePicTask.cancel(true);
        }
        activePicTask = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        rootView = null;
        super.onDestroyView();
    }

    public class PicTask extends AsyncTask<ConnectToNet,Void,String>{

        private final int generation;
        private final int requestedOffset;

        PicTask(int generation, int requestedOffset) {
            this.generation = generation;
            this.requestedOffset = requestedOffset;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try{
                return connectToNets[0].getResult();
            }catch (Exception e){
                return null;
            }

        }

        @Override
        protected void onPostExecute(String string) {
            // Results for a detached fragment or an older search are ignored; refresh has already
            // reset the loading state for those.
            if (!isAdded() || generation != searchGeneration) {
                return;
            }
            loadingS = false;
            activePicTask = null;
            try{
                if (string == null) {
                    throw new JSONException("Empty search response");
                }
                JSONArray jsonArray = new JSONArray(string);
                ArrayList<Content> page = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    page.add(new Content(jsonArray.getJSONObject(i)));
                }
                int insertStart = pics.size();
                pics.addAll(page);
                // The next offset is the requested offset plus the items received. A page of 12 at
                // offset 12 gives 24 and keeps paging, while a page of 5 gives 17 and stops it.
                fromN = requestedOffset + page.size();
                toN = fromN + 12;
                hasMorePages = page.size() == 12;
                if (!page.isEmpty()) {
                    // New items are appended after the existing ones, so only that range is
                    // redrawn.
                    picAdapter.notifyItemRangeInserted(insertStart, page.size());
                }
            }catch (Exception e){
                // A null or malformed response stops paging until the next refresh.
                hasMorePages = false;
                ShowLog.show("PicSearch",e.toString());
            }

        }
    }

    public class CategoryTask extends AsyncTask<ConnectToNet,Void,String>{
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try{
                return connectToNets[0].getResult();
            }catch (Exception e){
                return null;
            }

        }

        @Override
        protected void onPostExecute(String string) {
            // A failed request leaves the strip empty and loads no pictures.
            if (!isAdded() || adapter == null || string == null) {
                return;
            }
            try{
                JSONArray jsonArray =new JSONArray(string);
                arrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(new ContentCategory(jsonArray.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                if (!arrayList.isEmpty()) {
                    // Selecting the first category runs refresh, so pictures start loading only
                    // after the categories arrive.
                    selectCategory(0);
                }
            }catch (Exception e){
                ShowLog.show("PicCategory",e.toString());
            }
        }
    }
}
