/*
 * Shows a horizontal strip of graphic categories above a two-column, right-to-left grid of graphic
 * contents, both fetched from the server. Loading the categories selects a category, and each
 * selection or search change calls refresh. refresh resets the paging state, empties the grid and
 * requests the first page of 12. Scrolling near the end of the grid requests the next page. A
 * generation counter is raised on every refresh and when the view is destroyed, and page results
 * from an older generation are dropped, so a late response never mixes into a newer search.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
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
import com.drariren.nojavan.activities.GraphicActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GraphicArchiveFragment extends Fragment implements selectCategory {
    View rootView;
    Activity context;
    Dialog dialog;
    GraphicActivity activity = null;
    LinearLayoutManager layoutManager;
    ContentCategoryAdapter adapter;
    ArrayList<ContentCategory> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerView graphicRecyclerView;
    GridLayoutManager graphicLayoutManager;
    GridContentAdapter graphicAdapter;
    ArrayList<Content> graphics = new ArrayList<>();
    CheckBox filterDateCheck;
    Spinner yearSpinner, mounthSpinner;
    Button searchButton, commite, clear;
    EditText searchEdit;
    List<String> years;
    List<String> mounths;
    /**
     * Stays 0 until the search dialog callback sets it.
     */
    int year;
    String typeId = "0";
    boolean filterDate = false;
    /**
     * mounth is a 1-based index into mounths; updateSearchTitle ignores the date part when it is
     * out of that range.
     */
    int mounth = 1, delta = 0;
    String searchContent = "";
    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;
    int previousTotal = 0, visibleThreshold = 0;
    /**
     * True while a page request is in flight; loadNextPage refuses to start a second one.
     */
    boolean loadingS = false;
    /**
     * Cleared after a page shorter than 12 or a failed response, which stops paging until the next
     * refresh.
     */
    private boolean hasMorePages = true;
    /**
     * Keeps repeated scroll events from posting more than one pending load before the posted one
     * runs.
     */
    private boolean pendingPagePost = false;
    /**
     * Each GraphicTask keeps the value it was created with, and its result is applied only while
     * that value still matches.
     */
    private int searchGeneration = 0;
    private GraphicTask activeGraphicTask;
    /**
     * fromN is the offset of the next page to request, moved forward by the number of items
     * actually received.
     */
    int fromN = 0, toN = 12;


    @Override
    public void onAttach(Context context) {
        try {
            // If the host is not a GraphicActivity, activity stays null and CategoryTask falls
            // back to the first category.
            activity = (GraphicActivity) context;
        } catch (Exception e) {
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_graphic_archive, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // The callback only stores the chosen year, month and date-filter flag; nothing reloads
        // until the commit or clear button calls refresh.
        dialog = SharedSearchDialog.create(context, (searchYear, searchMonth,
                                                     searchByDate) -> {
            year = searchYear;
            mounth = searchMonth;
            filterDate = searchByDate;
        });
        mounths = SharedSearchDialog.monthNames();
        commite = dialog.findViewById(R.id.commite);
        clear = dialog.findViewById(R.id.clearSearch);
        searchEdit = dialog.findViewById(R.id.searchContent);
        searchButton = rootView.findViewById(R.id.searchGraphic);
        commite.setOnClickListener(v -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            refresh();
        });
        // filterDateCheck is assigned further down in this method, but always before a click can
        // happen.
        clear.setOnClickListener(v -> {
            searchEdit.setText("");
            searchContent = "";
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();
        });
        ChangeFont.setFont(getActivity(), dialog.getWindow().getDecorView(), "sans.ttf");
        // Must run before the category response arrives, because CategoryTask and refresh both
        // return early while the adapters are null.
        initRecyclerView();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getGraphicCategory", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // No page is requested here; the category response selects a category, and that selection
        // starts the first page load.
        new CategoryTask().execute(connectToNet);
        filterDateCheck = dialog.findViewById(R.id.filterDateC);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        });
        // Posted so the toolbar has been measured; the category list is then padded from the top
        // by the toolbar height plus 5 pixels, and any failure is ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rootView.findViewById(R.id.categoryRecycler).setPadding(Variables.getDpValue(context, 0), getActivity().findViewById(R.id.titleToolbar).getMeasuredHeight() + 5, Variables.getDpValue(context, 0), Variables.getDpValue(context, 0));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void selectCategory(int position) {
        // Out-of-range positions are ignored; otherwise exactly one category ends up selected, and
        // refresh runs even if the same category is chosen again.
        if (position >= 0 && position < arrayList.size()) {
            for (ContentCategory category : arrayList) {
                category.selected = false;
            }
            ContentCategory selectedCategory = arrayList.get(position);
            selectedCategory.selected = true;
            typeId = selectedCategory.id;
            adapter.notifyDataSetChanged();
            refresh();
        }
    }

    public void refresh() {
        if (!isAdded() || graphicAdapter == null) {
            return;
        }
        updateSearchTitle();
        // Raising the generation before cancelling makes any response already queued for the old
        // search get discarded in onPostExecute.
        searchGeneration++;
        if (activeGraphicTask != null) {
            activeGraphicTask.cancel(true);
        }
        activeGraphicTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0;
        toN = 12;
        graphics.clear();
        graphicAdapter.notifyDataSetChanged();
        graphicRecyclerView.scrollToPosition(0);
        loadNextPage();
    }

    private void updateSearchTitle() {
        // Example: no date filter and search text rose gives the title "rose" in quotes; with the
        // date filter on, the month name and year come first, joined by " - ".
        if (!filterDate && searchContent.isEmpty()) {
            searchButton.setText(R.string.searchByText);
            return;
        }

        StringBuilder title = new StringBuilder();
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
        // Allows one request at a time and none after the last short page.
        if (!isAdded() || loadingS || !hasMorePages || graphicAdapter == null) {
            return;
        }
        loadingS = true;
        // Captured so the response is placed relative to the offset that was asked for, not to
        // whatever fromN becomes later.
        int requestedOffset = fromN;
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getSearchContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(typeId);
        connectToNet.setParametrs(filterDate ? "1" : "0");
        // The date range is sent as epoch milliseconds for day 1 and day 31 of the chosen month,
        // converted by PersianCalendar, and it is sent even when the flag is 0.
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 1).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 31).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(requestedOffset));
        // Sends the range as start and end, e.g. offset 24 sends 24 and 36.
        connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
        // An empty search is sent as "0".
        connectToNet.setUrlParametr("q", Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));

        activeGraphicTask = new GraphicTask(searchGeneration, requestedOffset);
        // The thread-pool executor lets this request run alongside CategoryTask, which uses the
        // default serial execute().
        activeGraphicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    public class CategoryTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            } catch (Exception e) {
                // Any failure becomes null, and onPostExecute then leaves the categories
                // untouched.
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (!isAdded() || adapter == null || s == null) {
                return;
            }
            try {
                JSONArray jsonArray = new JSONArray(s);
                arrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(new ContentCategory(jsonArray.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                if (!arrayList.isEmpty()) {
                    int selectedPosition = 0;
                    if (activity != null && activity.selectedCategory != null && !activity.selectedCategory.isEmpty()) {
                        // search returns arrayList.size() when no id matches, and the range check
                        // below turns that into 0.
                        selectedPosition = search(activity.selectedCategory);
                    }
                    if (selectedPosition < 0 || selectedPosition >= arrayList.size()) {
                        selectedPosition = 0;
                    }
                    selectCategory(selectedPosition);
                }
            } catch (Exception exception) {
                ShowLog.show("GraphicCategory", exception.toString());
            }
        }
    }

    public void initRecyclerView() {
        try {
            recyclerView = rootView.findViewById(R.id.categoryRecycler);
            recyclerView.setNestedScrollingEnabled(false);
            // The third argument reverses the layout, so the first category sits at the right end.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(this, arrayList);
            recyclerView.setAdapter(adapter);
            graphicRecyclerView = rootView.findViewById(R.id.graphicRecycler);
            graphicLayoutManager = new GridLayoutManager(context, 2) {
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            graphicRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(final RecyclerView recyclerView, int dx,
                                       int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Loads when scrolling down and the last visible item is within the last four.
                    // Example: with 24 items, a last visible position of 20 triggers (20 >= 24 -
                    // 4).
                    if (dy > 0 && !loadingS && !pendingPagePost && hasMorePages
                            && !graphics.isEmpty() && graphicLayoutManager
                            .findLastVisibleItemPosition() >= graphicLayoutManager
                            .getItemCount() - 4) {
                        pendingPagePost = true;
                        int generationAtRequest = searchGeneration;
                        // Deferred to a later pass of the main loop; the generation captured here
                        // lets the runnable skip the load if a refresh happened in between.
                        recyclerView.post(() -> {
                            pendingPagePost = false;
                            if (isAdded() && generationAtRequest == searchGeneration) {
                                loadNextPage();
                            }
                        });
                    }
                }
            });
            graphicRecyclerView.setLayoutManager(graphicLayoutManager);
            graphicAdapter = new GridContentAdapter(context, graphics, GridContentAdapter.GRAPHIC_TYPE);
            graphicRecyclerView.setAdapter(graphicAdapter);
        } catch (Exception e) {
            // On failure the adapters may stay null, and refresh and loadNextPage then do nothing.
            ShowLog.show("t", e.toString());
        }
    }

    public class GraphicTask extends AsyncTask<ConnectToNet, Void, String> {
        private final int generation;
        private final int requestedOffset;

        GraphicTask(int generation, int requestedOffset) {
            this.generation = generation;
            this.requestedOffset = requestedOffset;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Stale results return without touching loadingS, because refresh has already reset it
            // and a newer task may be in flight.
            if (!isAdded() || generation != searchGeneration) {
                return;
            }
            loadingS = false;
            activeGraphicTask = null;
            try {
                if (s == null) {
                    throw new JSONException("Empty search response");
                }
                JSONArray jsonArray = new JSONArray(s);
                ArrayList<Content> page = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    page.add(new Content(jsonArray.getJSONObject(i)));
                }
                int oldSize = graphics.size();
                graphics.addAll(page);
                // Example: offset 12 with 12 items gives fromN 24 and more pages; with 5 items it
                // gives fromN 17 and paging stops.
                fromN = requestedOffset + page.size();
                toN = fromN + 12;
                hasMorePages = page.size() == 12;
                if (!page.isEmpty()) {
                    // Only the new range is announced, so items already shown are not rebound.
                    graphicAdapter.notifyItemRangeInserted(oldSize, page.size());
                }
            } catch (Exception exception) {
                // A null or unparsable response also ends paging until the next refresh.
                hasMorePages = false;
                ShowLog.show("GraphicSearch", exception.toString());
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Results that arrive after the view is gone fail the generation check, even while the
        // fragment is still added.
        searchGeneration++;
        if (activeGraphicTask != null) {
            activeGraphicTask.cancel(true);
        }
        activeGraphicTask = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Returns the index of the first category whose id equals the given one, skipping null ids, or
     * arrayList.size() when none matches.
     */
    public int search(String id) {
        int index = 0;
        for (ContentCategory contentCategory : arrayList) {
            if (contentCategory.id != null && contentCategory.id.equals(id)) {
                break;
            }
            index++;
        }
        return index;
    }

}
