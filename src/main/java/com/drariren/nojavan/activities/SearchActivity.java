/*
 * Search screen with a horizontal category strip and a two-column grid of results loaded twelve at
 * a time. onCreate builds the shared filter dialog and requests categories; CategoryTask fills the
 * strip and selects the first entry, which calls refresh. refresh resets paging and calls
 * loadNextPage, whose ContentTask appends one page, and scrolling near the end posts further
 * loadNextPage calls. searchGeneration is bumped on every refresh and on destroy, so tasks and
 * posted loads from an older search see a mismatch and drop their result.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchActivity extends AppCompatActivity implements selectCategory {


    /**
     * Categories shown in the strip; exactly one is marked selected after selectCategory runs.
     */
    ArrayList<ContentCategory> arrayList = new ArrayList<>();
    /**
     * Backing list shared with contentAdapter; it is only appended to per page, or cleared in
     * refresh.
     */
    ArrayList<Content> contents = new ArrayList<>();
    Activity context;
    RecyclerView recyclerView, contentRecyclerView;
    ContentCategoryAdapter adapter;
    GridContentAdapter contentAdapter;
    LinearLayoutManager layoutManager;
    GridLayoutManager contentLayoutManager;

    Dialog dialog;
    Button commite;
    Button clear;
    EditText searchEdit;
    Spinner mounthSpinner, yearSpinner;
    Button searchButton;
    CheckBox filterDateCheck;


    /**
     * Persian year from the dialog; it stays 0 until the dialog callback sets it.
     */
    int year;
    /**
     * "0" means no category filter; together with an empty query and no date filter it switches
     * loading to favorites mode.
     */
    String typeId = "0";

    boolean filterDate = false;
    int mounth = 1;
    int delta = 0;
    String searchContent = "";

    List<String> mounths;
    List<String> years;
    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0, previousTotal = 0, visibleThreshold = 0;
    /**
     * True while a content request is in flight, so loadNextPage never starts a second one.
     */
    boolean loadingS = false;
    private boolean hasMorePages = true;
    /**
     * Allows only one deferred load to be queued, however many scroll events arrive before it
     * runs.
     */
    private boolean pendingPagePost = false;
    private int searchGeneration = 0;
    private ContentTask activeContentTask;
    /**
     * fromN is the offset of the next page to request.
     */
    int fromN = 0, toN = 12;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        context = this;
        ChangeFont.setFont(this, getWindow().getDecorView(), "sans.ttf");


        // The callback only stores the chosen date filter; a new search starts when the commit
        // button, clear button or keyboard search action calls refresh.
        dialog = SharedSearchDialog.create(context, (searchYear, searchMonth, filterByDate) -> {
            year = searchYear;
            mounth = searchMonth;
            filterDate = filterByDate;
        });

        mounths = SharedSearchDialog.monthNames();


        commite = dialog.findViewById(R.id.commite);

        clear = dialog.findViewById(R.id.clearSearch);

        searchEdit = dialog.findViewById(R.id.searchContent);


        // The keyboard search action behaves the same as the commit button.
        searchEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchContent = searchEdit.getText().toString();
                dialog.dismiss();
                refresh();
                return true;
            }
            return false;
        });
        commite.setOnClickListener(v -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            refresh();
        });
        // Clearing empties the query and unchecks the date checkbox, then reloads.
        clear.setOnClickListener(v -> {
            searchEdit.setText("");
            searchContent = "";
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();
        });


        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");
        searchButton = findViewById(R.id.search);
        initRecyclerView();

        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMainCategory", true);
        // The category request sends the account id and then the password as positional
        // parameters.
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        new CategoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);

        // Looked up after the clear listener was attached, which is fine because that listener
        // only reads it on click, after onCreate has finished.
        filterDateCheck = dialog.findViewById(R.id.filterDateC);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    public void initRecyclerView() {
        try {
            recyclerView = findViewById(R.id.categoryRecycler);
            // Horizontal with reverseLayout true, so the first category sits at the right edge.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(context, arrayList);
            recyclerView.setAdapter(adapter);

            contentRecyclerView = findViewById(R.id.favRecycler);
            contentLayoutManager =
                    new GridLayoutManager(context, 2) {
                        @Override
                        protected boolean isLayoutRTL() {
                            return true;
                        }
                    };

            contentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Loading starts when scrolling down with the last visible position within
                    // four of the end, e.g. with 12 items, last visible position 8 qualifies.
                    if (dy > 0
                            && !loadingS
                            && !pendingPagePost
                            && hasMorePages
                            && !contents.isEmpty()
                            && contentLayoutManager.findLastVisibleItemPosition()
                            >= contentLayoutManager.getItemCount() - 4) {
                        // The load runs in a posted runnable rather than inside the scroll
                        // callback. The generation captured here lets a refresh that happens
                        // before the runnable runs cancel it.
                        pendingPagePost = true;
                        int scrollGeneration = searchGeneration;
                        recyclerView.post(() -> {
                            pendingPagePost = false;
                            if (!isFinishing() && scrollGeneration == searchGeneration) {
                                loadNextPage();
                            }
                        });
                    }
                }
            });


            contentRecyclerView.setLayoutManager(contentLayoutManager);
            contentAdapter = new GridContentAdapter(context, contents, GridContentAdapter.CUSTOM_TYPE);
            contentRecyclerView.setAdapter(contentAdapter);

        } catch (Exception e) {
        }
    }

    /**
     * Each new search cancels any running request, resets the paging state to offset 0, empties
     * the grid and loads the first page.
     */
    public void refresh() {
        // Bumping the generation first makes results from any older task or posted load mismatch
        // and be ignored.
        searchGeneration++;
        if (activeContentTask != null) {
            activeContentTask.cancel(true);
        }
        activeContentTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0;
        toN = 12;
        contents.clear();
        contentAdapter.notifyDataSetChanged();
        contentRecyclerView.scrollToPosition(0);
        updateSearchTitle();
        loadNextPage();
    }

    /**
     * Favorites are shown only when there is no date filter, no query text and no category
     * selected.
     */
    private boolean isFavoritesMode() {
        return !filterDate && searchContent.isEmpty() && typeId.equals("0");
    }

    private void updateSearchTitle() {
        StringBuilder title = new StringBuilder();
        // mounth is 1-based, so it indexes mounths at mounth - 1; out-of-range values leave the
        // date out of the title.
        if (filterDate && mounths != null && mounth >= 1 && mounth <= mounths.size()) {
            title.append(mounths.get(mounth - 1)).append(' ').append(year);
        }
        if (!searchContent.isEmpty()) {
            if (title.length() > 0) {
                title.append(" - ");
            }
            title.append('"').append(searchContent).append('"');
        }
        searchButton.setText(title.length() == 0 ? getString(R.string.searchByText) : title.toString());
    }

    private void loadNextPage() {
        // Skips when the screen is closing, a request is in flight, paging has ended or the grid
        // is not set up.
        if (isFinishing() || loadingS || !hasMorePages || contentAdapter == null) {
            return;
        }

        loadingS = true;
        // Captured so the finished task computes the next offset from what it actually requested.
        int requestedOffset = fromN;
        boolean favoritesMode = isFavoritesMode();
        ConnectToNet connectToNet = new ConnectToNet();
        // Favorites requests send only the credentials; the search parameters below are added only
        // in search mode.
        connectToNet.setMethod(favoritesMode ? "getFavContent" : "getSearchContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        if (!favoritesMode) {
            // The server receives "-1" for "no category" instead of "0".
            connectToNet.setParametrs(typeId.equals("0") ? "-1" : typeId);
            // The date range below is sent even when the flag is "0".
            connectToNet.setParametrs(filterDate ? "1" : "0");
            // The range runs from day 1 to day 31 of the chosen Persian month, converted to
            // Gregorian epoch milliseconds.
            connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 1).getTime().getTime()));
            connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 31).getTime().getTime()));
            connectToNet.setParametrs(String.valueOf(requestedOffset));
            // The end offset is always the start plus 12, matching the page size.
            connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
            // An empty query is sent as "0" and passed through Coding.getCoded as the "q" URL
            // parameter.
            connectToNet.setUrlParametr("q", Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));
        }

        activeContentTask = new ContentTask(searchGeneration, requestedOffset, favoritesMode);
        activeContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }


    @Override
    public void selectCategory(int position) {

        // Out-of-range positions are ignored; a valid one clears every other selection before
        // marking this one and reloading.
        if (position >= 0 && position < arrayList.size()) {
            for (ContentCategory category : arrayList) {
                category.selected = false;
            }

            arrayList.get(position).selected = true;
            typeId = arrayList.get(position).id;
            adapter.notifyDataSetChanged();
            refresh();
        }
    }


    /**
     * Holds its generation, its starting offset and its mode, so the result is applied only to the
     * search that started it.
     */
    public class ContentTask extends AsyncTask<ConnectToNet, Void, String> {

        private final int generation;
        private final int requestedOffset;
        private final boolean favorites;

        ContentTask(int generation, int requestedOffset, boolean favorites) {
            this.generation = generation;
            this.requestedOffset = requestedOffset;
            this.favorites = favorites;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {

            String result = null;
            try {
                result = connectToNets[0].getResult();
            } catch (Exception e) {
                //Sync error
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // A stale task returns without touching loadingS, which refresh already reset for the
            // newer search.
            if (isFinishing() || generation != searchGeneration) {
                return;
            }

            loadingS = false;
            activeContentTask = null;
            try {
                if (result == null) {
                    // A missing response goes through the same catch path as bad JSON and ends
                    // paging.
                    throw new JSONException("Empty search response");
                }

                JSONArray jsonArray = new JSONArray(result);
                List<Content> page = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    page.add(new Content(jsonArray.getJSONObject(i)));
                }

                int previousSize = contents.size();
                contents.addAll(page);
                // The next offset advances by the rows actually received, e.g. offset 12 plus 12
                // rows gives 24.
                fromN = requestedOffset + page.size();
                toN = fromN + 12;

                // Favorites always arrive as a single page; in search mode, a short page such as 7
                // rows means there are no more pages.
                hasMorePages = !favorites && page.size() == 12;

                if (!page.isEmpty()) {
                    contentAdapter.notifyItemRangeInserted(previousSize, page.size());
                }
            } catch (Exception e) {
                // Any failure stops further paging until the next refresh.
                hasMorePages = false;
                ShowLog.show("Search", e.toString());
            }
        }
    }

    public class CategoryTask extends AsyncTask<ConnectToNet, Void, String> {


        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {

            String result = null;
            try {
                result = connectToNets[0].getResult();
            } catch (Exception e) {
                //Sync error
            }
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            // If the category request fails, the strip stays empty and no content loads until the
            // user runs a search from the dialog.
            if (isFinishing() || result == null) {
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(result);
                arrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(new ContentCategory(jsonArray.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                if (!arrayList.isEmpty()) {
                    // Selecting the first category triggers the first content load through
                    // refresh.
                    selectCategory(0);
                }
            } catch (Exception e) {
                ShowLog.show("SearchCategory", e.toString());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The generation bump and cancel stop pending posts and late task results from touching
        // the destroyed screen.
        searchGeneration++;
        if (activeContentTask != null) {
            activeContentTask.cancel(true);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }


}
