/*
 * Shows a horizontal list of categories fetched from the server above a two-column grid of
 * contents, loaded twelve at a time. The grid is filtered by the selected category, an optional
 * search text and an optional month. CategoryTask fills the categories and selects the first one,
 * which calls refresh. refresh resets the paging state and calls loadNextPage, which starts a
 * TextTask that appends one page; scrolling near the end asks for the next page. The commit and
 * clear buttons of the search dialog also call refresh. searchGeneration is bumped by refresh and
 * onDestroyView, so results from older tasks and older scroll callbacks are dropped.
 */
package com.drariren.nojavan.Fragments;

import android.annotation.SuppressLint;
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

public class TextArchiveFragment extends Fragment implements selectCategory{

    FragmentActivity context;
    RecyclerView recyclerView,textRecyclerView;
    ContentCategoryAdapter adapter;
    GridContentAdapter textAdapter;
    LinearLayoutManager layoutManager;
    GridLayoutManager textLayoutManager;
    ArrayList<ContentCategory> arrayList=new ArrayList<>();
    ArrayList<Content> texts=new ArrayList<>();
    View rootView;
    EditText searchEdit;
    Button searchButton,commite,clear;
    Dialog dialog;
    List<String> mounths;
    int year;
    /**
     * Category id sent as the third request parameter; stays "0" until selectCategory picks a
     * category.
     */
    String typeId="0";
    boolean filterDate=false;
    CheckBox filterDateCheck;
    /**
     * One-based month; updateSearchTitle reads its name at index mounth-1.
     */
    int mounth=1;
    int delta=0;
    String searchContent ="";

    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0, previousTotal = 0;
    int visibleThreshold = 0;
    /**
     * True while a TextTask is in flight; it blocks both loadNextPage and the scroll trigger, so
     * only one page request runs at a time.
     */
    boolean loadingS = false;
    /**
     * Cleared when a page comes back with fewer than 12 items, or when parsing fails.
     */
    private boolean hasMorePages = true;
    /**
     * Keeps repeated scroll events from posting more than one loadNextPage runnable before the
     * first one runs.
     */
    private boolean pendingPagePost = false;
    /**
     * Each TextTask and posted scroll runnable captures this value and ignores its work if the
     * value has changed since.
     */
    private int searchGeneration = 0;
    private TextTask activeTextTask;
    /**
     * fromN is the offset of the next page; loadNextPage builds the upper bound from the offset
     * plus 12 rather than reading toN.
     */
    int fromN =0, toN = 12;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_text_archive,container,false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        // The callback only stores the chosen year, month and flag; nothing reloads until commit
        // or clear calls refresh.
        dialog=SharedSearchDialog.create(context, (selectedYear, selectedMonth, selectedFilterDate) -> {
            year = selectedYear;
            mounth = selectedMonth;
            filterDate = selectedFilterDate;
        });
        mounths=SharedSearchDialog.monthNames();

        commite = dialog.findViewById(R.id.commite);
        clear=dialog.findViewById(R.id.clearSearch);
        searchEdit=dialog.findViewById(R.id.searchContent);
        searchButton=rootView.findViewById(R.id.searchText);
        commite.setOnClickListener(view -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            // GO TO SERVER
            refresh();

        });
        // Clears the text and unchecks the box before reloading; filterDateCheck is assigned later
        // in this method, before any click can reach this listener.
        clear.setOnClickListener(view -> {
            searchEdit.setText("");
            searchContent="";
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            // GO TO SERVER
            refresh();
        });




        // The dialog has its own window, so its views need the font applied separately from
        // rootView.
        ChangeFont.setFont(getActivity(), dialog.getWindow().getDecorView(), "sans.ttf");

        initRecyclerView();
        ChangeFont.setFont(getActivity(),rootView,"sans.ttf");

        // get Categories from server
        ConnectToNet connectToNet=new ConnectToNet();
        // The category request sends the account id and then the password, in that order.
        connectToNet.setMethod("getTextCategory",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new CategoryTask().execute(connectToNet);



        filterDateCheck=dialog.findViewById(R.id.filterDateC);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });

        // Posted so that it runs after layout, when the toolbar's measured height is known; the
        // list is padded at the top by that height plus 5 px. Any failure, such as a missing
        // toolbar, is swallowed.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.categoryRecycler).setPadding(Variables.getDpValue(context,0),getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight()+5,Variables.getDpValue(context,0),Variables.getDpValue(context,0));
                }catch (Exception e){}
            }
        });
    }

    /**
     * Out-of-range positions are ignored. Otherwise only the chosen category is marked selected,
     * its id becomes typeId, and the grid reloads from offset 0.
     */
    @Override
    public void selectCategory(int pos) {
        // refresh text
        if (pos<0 || pos >= arrayList.size()){
            return;
        }
        for (ContentCategory category : arrayList){
            category.selected=false;
        }
        arrayList.get(pos).selected=true;
        typeId=arrayList.get(pos).id;
       adapter.notifyDataSetChanged();
        refresh();
    }
    /**
     * Does nothing before the view is attached or before the grid adapter exists. Bumping the
     * generation and cancelling the active task stops a late reply from a previous search from
     * landing in the cleared list.
     */
    public void refresh(){
        if (!isAdded() || textAdapter==null){
            return;
        }
        updateSearchTitle();
        searchGeneration++;
        if (activeTextTask!=null){
            activeTextTask.cancel(true);
        }
        activeTextTask=null;
        loadingS=false;
        pendingPagePost=false;
        hasMorePages=true;
        fromN =0;
        toN =12;
        texts.clear();
        textAdapter.notifyDataSetChanged();
        textRecyclerView.scrollToPosition(0);
        loadNextPage();

    }

    /**
     * For example, with the date filter on, mounth 3 and the text abc, the label becomes the third
     * month name, a space, the year, then - "abc". With no filter and no text, the default string
     * is shown instead.
     */
    private void updateSearchTitle(){
        if (!filterDate && searchContent.isEmpty()){
            searchButton.setText(R.string.searchByText);
            return;
        }
        StringBuilder label=new StringBuilder();
        if (filterDate && mounths!=null && mounth>=1 && mounth<=mounths.size()){
            label.append(mounths.get(mounth-1)).append(' ').append(year);
        }
        if (!searchContent.isEmpty()){
            if (label.length()>0){
                label.append(" - ");
            }
            label.append('"').append(searchContent).append('"');
        }
        searchButton.setText(label.toString());
    }

    /**
     * The parameter order is account, password, category, date flag, month start, month end,
     * offset and offset plus 12. For example, with fromN 24 the last two are "24" and "36". The
     * two dates are sent even when the flag is "0".
     */
    private void loadNextPage(){
        if (!isAdded() || loadingS || !hasMorePages || textAdapter==null){
            return;
        }

        loadingS=true;
        // The offset is captured so that TextTask computes the next offset from what was actually
        // requested.
        int requestedOffset = fromN;
        ConnectToNet connectToNet=new ConnectToNet();
        connectToNet.setMethod("getSearchContent",true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(typeId);
        if (filterDate){
            connectToNet.setParametrs("1");
        }else {
            connectToNet.setParametrs("0");
        }
        // Day 1 and day 31 of the chosen Persian month are converted to Gregorian and sent as
        // epoch milliseconds.
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 1).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 31).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(requestedOffset));
        connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
        // An empty search is sent as "0", encoded the same way as real text.
        connectToNet.setUrlParametr("q", Coding.getCoded(!searchContent.isEmpty() ? searchContent : "0"));
        activeTextTask = new TextTask(searchGeneration, requestedOffset);
        // Runs on the thread pool rather than the serial executor used by execute(), so a page
        // load does not queue behind CategoryTask.
        activeTextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }


    public void initRecyclerView() {
        try {
            // for categories
            recyclerView=rootView.findViewById(R.id.categoryRecycler);
            recyclerView.setNestedScrollingEnabled(false);
            // Horizontal with reverseLayout true, so the first category sits at the right edge.
            layoutManager=new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,true);
            recyclerView.setLayoutManager(layoutManager);
            adapter=new ContentCategoryAdapter(this,arrayList);
            recyclerView.setAdapter(adapter);


            // for searched contents
            textRecyclerView=rootView.findViewById(R.id.textRecycler);
            // Forcing isLayoutRTL to true fills each row of the grid from right to left.
            textLayoutManager=new GridLayoutManager(context,2){
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            textRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls trigger a load, and only when nothing is loading or
                    // pending. A non-empty list is also required, so the initial load comes from
                    // refresh alone.
                    if (dy <= 0 || loadingS || pendingPagePost || !hasMorePages || texts.isEmpty()){
                        return;
                    }
                    int lastVisibleItem = textLayoutManager.findLastVisibleItemPosition();
                    // Triggers within the last four items. For example, with 12 items loaded, a
                    // last visible index of 8 qualifies because 8 >= 12 - 4.
                    if (lastVisibleItem >= textLayoutManager.getItemCount() - 4){
                        pendingPagePost=true;
                        int generation=searchGeneration;
                        // Deferred out of the scroll callback. If refresh ran before the runnable
                        // executes, the generation check drops it.
                        recyclerView.post(() -> {
                            pendingPagePost=false;
                            if (isAdded() && generation==searchGeneration){
                                loadNextPage();
                            }
                        });
                    }
                }
            });
            textRecyclerView.setLayoutManager(textLayoutManager);
            textAdapter=new GridContentAdapter(context,texts, GridContentAdapter.PIC_TYPE);
            textRecyclerView.setAdapter(textAdapter);
        }catch (Exception e){
            ShowLog.show("t",e.toString());}
    }

    /**
     * A network error yields null, and the category list stays as it was. A successful reply
     * replaces the list and selects the first entry, which starts the first search.
     */
    public class CategoryTask extends AsyncTask<ConnectToNet,Void,String>{

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            }catch (Exception e){return null;}
        }
        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(String result) {
            // The fragment may have been detached while the request ran.
            if (!isAdded() || adapter==null){
                return;
            }
            if(result != null){
                try {
                    JSONArray array=new JSONArray(result);
                    arrayList.clear();
                    for (int i=0; i<array.length();i++){
                        arrayList.add(new ContentCategory(array.getJSONObject(i)));
                    }
                    adapter.notifyDataSetChanged();
                    if (!arrayList.isEmpty()){
                        selectCategory(0);
                    }
                }catch (Exception e){
                    ShowLog.show("TextCategory",e.toString());
                }
            }
        }
    }
    /**
     * Carries the generation and offset that were current when the request was made.
     */
    public class TextTask extends AsyncTask<ConnectToNet,Void,String>{
        private final int generation;
        private final int requestedOffset;

        TextTask(int generation, int requestedOffset){
            this.generation=generation;
            this.requestedOffset=requestedOffset;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
            return connectToNets[0].getResult();
            }catch (Exception e){
                return null;
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(String s) {
            // Stale results are discarded without touching loadingS, because refresh already reset
            // it for the newer search.
            if (!isAdded() || generation!=searchGeneration){
                return;
            }
            loadingS=false;
            activeTextTask=null;
            try {
                // A null reply is handled as a parse failure, which ends paging for this search.
                if (s==null){
                    throw new JSONException("Empty search response");
                }
                JSONArray array=new JSONArray(s);
                ArrayList<Content> page=new ArrayList<>();
                for (int i=0; i<array.length(); i++){
                    page.add(new Content(array.getJSONObject(i)));
                }
                int oldSize=texts.size();
                texts.addAll(page);
                // The next offset comes from the requested offset plus the number of items
                // received. For example, offset 12 with 12 items gives 24, and 7 items gives 19.
                fromN=requestedOffset+page.size();
                toN =fromN+12;
                // Only a full page of 12 allows another request; 7 items means the end was
                // reached.
                hasMorePages=page.size()==12;
                if (!page.isEmpty()){
                    textAdapter.notifyItemRangeInserted(oldSize,page.size());
                }
            }catch (Exception e){
                // After an error, loadingS is already false, so a later refresh can start paging
                // again.
                hasMorePages=false;
                ShowLog.show("TextSearch",e.toString());
            }

        }
    }

    /**
     * Invalidates pending tasks and posted runnables, cancels the active request, and dismisses
     * the dialog so its window does not outlive this view.
     */
    @Override
    public void onDestroyView() {
        searchGeneration++;
        if (activeTextTask!=null){
            activeTextTask.cancel(true);
        }
        activeTextTask=null;
        if (dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        rootView=null;
        super.onDestroyView();
    }
}
