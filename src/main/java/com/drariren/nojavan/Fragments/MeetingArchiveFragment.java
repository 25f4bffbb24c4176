/*
 * Shows a horizontal strip of meeting categories above a two-column grid of that category's
 * meetings, which are fetched in pages of 12 through the remote "getSearchContent" method. The
 * fetch can be narrowed by text and by month through a shared search dialog. onActivityCreated
 * builds the dialog and both lists, then requests the categories; when they arrive the first one
 * is selected, which calls refresh. refresh bumps searchGeneration, cancels any running
 * MeetingTask, empties the grid and calls loadNextPage, and scrolling near the end posts further
 * loadNextPage calls. Each MeetingTask and each posted scroll runnable remembers the generation it
 * started under, so results from a replaced search or a destroyed view are dropped.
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

public class MeetingArchiveFragment extends Fragment implements selectCategory {

    View rootView;
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ContentCategoryAdapter adapter;
    /**
     * Categories shared with ContentCategoryAdapter; CategoryTask refills this list and
     * selectCategory marks exactly one entry as selected.
     */
    ArrayList<ContentCategory> arrayList = new ArrayList<>();
    /**
     * Backing list of the meeting grid; it grows only by whole pages in MeetingTask.onPostExecute
     * and is emptied only by refresh.
     */
    ArrayList<Content> meetings = new ArrayList<>();
    GridContentAdapter meetingAdapter;
    GridLayoutManager meetingLayoutManager;
    RecyclerView meetingRecyclerView;

    FragmentActivity context;
    Dialog dialog;
    Button commite, clear, searchButton;
    EditText searchEdit;
    CheckBox filterDateCheck;

    List<String> mounths;

    /**
     * Id of the selected category, sent as a request parameter; it stays "0" until a category has
     * been selected.
     */
    String typeId = "0";
    int year;

    boolean filterDate = false;
    /**
     * One-based month: it is used as index mounth - 1 into mounths and passed as the month to
     * PersianCalendar.
     */
    int mounth = 1;

    int delta = 0;
    String searchContent = "";
    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0, previousTotal = 0, visibleThreshold = 0;
    /**
     * True while a page request is in flight; loadNextPage and the scroll listener both refuse to
     * start another one meanwhile.
     */
    boolean loadingS = false;
    /**
     * Becomes false after a short or failed page and stays false until refresh sets it back to
     * true.
     */
    private boolean hasMorePages = true;
    /**
     * Set when the scroll listener has posted a load, so that repeated onScrolled calls before
     * that runnable runs do not queue more loads.
     */
    private boolean pendingPagePost = false;
    /**
     * Incremented by refresh and onDestroyView; anything that captured an older value treats
     * itself as stale.
     */
    private int searchGeneration = 0;
    /**
     * fromN is the offset of the next page to request.
     */
    int fromN = 0, toN = 12;
    private MeetingTask activeMeetingTask;

    public class MeetingTask extends AsyncTask<ConnectToNet, Void, String> {
        private final int generation;
        /**
         * Offset this request was sent with; the next offset is computed from it rather than from
         * the current list size.
         */
        private final int requestedOffset;

        MeetingTask(int generation, int requestedOffset) {
            this.generation = generation;
            this.requestedOffset = requestedOffset;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                // Any exception becomes null, which onPostExecute handles as a failed page.
                return connectToNets[0].getResult();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A stale result returns before touching loadingS or activeMeetingTask, because
            // refresh has already reset them for the newer request.
            if (!isAdded() || generation != searchGeneration) return;

            loadingS = false;
            activeMeetingTask = null;
            try {
                if (result == null) {
                    // A null response is routed into the same catch path as bad JSON, which stops
                    // paging and logs the error.
                    throw new JSONException("Empty search response");
                }
                JSONArray array = new JSONArray(result);
                ArrayList<Content> newPage = new ArrayList<>();
                for (int item = 0; item < array.length(); item++) {
                    newPage.add(new Content(array.getJSONObject(item)));
                }

                // The list size is taken before appending so that only the new range is announced.
                // Example: with 12 items shown and a full page arriving, items are inserted at 12
                // with count 12, and fromN becomes 12 + 12 = 24.
                int firstInsertedPosition = meetings.size();
                meetings.addAll(newPage);
                fromN = requestedOffset + newPage.size();
                toN = fromN + 12;
                // Only a full page of 12 allows another load; a page of 7 sets this false, and
                // later scrolling loads nothing more.
                hasMorePages = newPage.size() == 12;
                if (!newPage.isEmpty()) {
                    meetingAdapter.notifyItemRangeInserted(firstInsertedPosition, newPage.size());
                }
            } catch (Exception e) {
                // After a failure paging stays off until the next refresh.
                hasMorePages = false;
                ShowLog.show("MeetingSearch", e.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_meeting_archive, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // dialog

        dialog = SharedSearchDialog.create(context, (searchYear, searchMonth, searchByDate) -> {
            year = searchYear;
            mounth = searchMonth;
            filterDate = searchByDate;
        });

        mounths = SharedSearchDialog.monthNames();

        commite = dialog.findViewById(R.id.commite);
        clear = dialog.findViewById(R.id.clearSearch);
        searchEdit = dialog.findViewById(R.id.searchContent);
        searchButton = rootView.findViewById(R.id.searchText);

        // Confirming takes the typed text and reloads from offset 0 with the current filters.
        commite.setOnClickListener(v -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            refresh();
        });

        // Clearing empties the text and unchecks the date box, then reloads. The filterDate field
        // itself changes only through the dialog callback.
        clear.setOnClickListener(v -> {
            searchEdit.setText("");
            searchContent = "";
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();
        });

        // The dialog is not inside rootView, so its window needs the font applied separately.
        ChangeFont.setFont(getActivity(), dialog.getWindow().getDecorView(), "sans.ttf");


        // This must run before the category request, because CategoryTask needs adapter and the
        // refresh it triggers needs meetingAdapter; both return early while these are null.
        initRecyclerView();

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getMeetingCategory", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // Uses the serial execute, whereas page requests use the thread pool and so are not queued
        // behind this task.
        new MeetingArchiveFragment.CategoryTask().execute(connectToNet);
        // Looked up only after the clear listener was registered; that listener reads it only when
        // clicked.
        filterDateCheck = dialog.findViewById(R.id.filterDateC);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Posted so that the toolbar has been measured; the category strip is padded down by the
        // toolbar height plus 5 px, and any failure such as a missing toolbar is ignored.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    View view = rootView.findViewById(R.id.categoryRecycler);
                    View toolbar = getActivity().findViewById(R.id.titleToolbar);
                    view.setPadding(Variables.getDpValue(context, 0),
                            toolbar.getMeasuredHeight() + 5,
                            Variables.getDpValue(context, 0),
                            Variables.getDpValue(context, 0));
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void selectCategory(int pos) {
        // Out-of-range positions are ignored.
        if (pos < 0 || pos >= arrayList.size()) return;
        for (ContentCategory category : arrayList) {
            category.selected = false;
        }
        arrayList.get(pos).selected = true;
        typeId = arrayList.get(pos).id;
        adapter.notifyDataSetChanged();

        // Every selection, including reselecting the current category, restarts the grid from its
        // first page.
        refresh();
    }


    public void refresh() {
        // CategoryTask can reach here after detach, or after initRecyclerView failed to create the
        // grid adapter.
        if (!isAdded() || meetingAdapter == null) return;

        updateSearchTitle();
        // Bumping the generation makes the in-flight task result and any pending scroll runnable
        // stale before the state is reset.
        searchGeneration++;
        if (activeMeetingTask != null) {
            activeMeetingTask.cancel(true);
        }
        activeMeetingTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0;
        toN = 12;
        meetings.clear();
        meetingAdapter.notifyDataSetChanged();
        meetingRecyclerView.scrollToPosition(0);
        loadNextPage();
    }

    private void updateSearchTitle() {
        if (!filterDate && searchContent.isEmpty()) {
            searchButton.setText(R.string.searchByText);
            return;
        }
        StringBuilder title = new StringBuilder();
        // The month part is added only when the index is inside the mounths list. Example: mounth
        // 3 with text abc gives mounths.get(2), the year, " - " and then "abc" in quotes.
        if (filterDate && mounths != null && mounth >= 1 && mounth <= mounths.size()) {
            title.append(mounths.get(mounth - 1)).append(' ').append(year);
        }
        if (!searchContent.isEmpty()) {
            if (title.length() > 0) title.append(" - ");
            title.append('"').append(searchContent).append('"');
        }
        searchButton.setText(title.toString());
    }

    private void loadNextPage() {
        if (!isAdded() || loadingS || !hasMorePages || meetingAdapter == null) return;

        loadingS = true;
        // Captured before the task starts, so the task's offset does not depend on later changes
        // to fromN.
        int requestedOffset = fromN;
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getSearchContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(typeId);
        connectToNet.setParametrs(filterDate ? "1" : "0");
        // The date range runs from day 1 to day 31 of the chosen month as epoch milliseconds, and
        // is sent even when the date flag is "0".
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 1).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 31).getTime().getTime()));
        // The page is requested as the range from offset to offset + 12.
        connectToNet.setParametrs(String.valueOf(requestedOffset));
        connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
        // Empty search text is sent as "0" in place of an empty query.
        connectToNet.setUrlParametr("q", Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));
        activeMeetingTask = new MeetingTask(searchGeneration, requestedOffset);
        activeMeetingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    public void initRecyclerView() {
        try {
            recyclerView = rootView.findViewById(R.id.categoryRecycler);
            recyclerView.setNestedScrollingEnabled(false);

            layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(this, arrayList);
            recyclerView.setAdapter(adapter);

            meetingRecyclerView = rootView.findViewById(R.id.textRecycler);
            // Forcing isLayoutRTL makes the grid fill right to left regardless of the device
            // locale.
            meetingLayoutManager = new GridLayoutManager(context, 2) {
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            meetingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls over a non-empty grid can trigger a load, and only
                    // when no load is running, none is pending and more pages are expected.
                    if (dy <= 0 || loadingS || pendingPagePost || !hasMorePages || meetings.isEmpty()) {
                        return;
                    }
                    int lastVisible = meetingLayoutManager.findLastVisibleItemPosition();
                    int totalItems = meetingLayoutManager.getItemCount();
                    // A load starts once the last visible item is within the final 4. Example:
                    // with 24 items, lastVisible 20 satisfies 20 >= 20.
                    if (lastVisible >= totalItems - 4) {
                        pendingPagePost = true;
                        int generation = searchGeneration;
                        // The load is deferred until after the scroll callback. The runnable
                        // rechecks the generation so that a refresh in between does not start an
                        // extra load for the new search.
                        recyclerView.post(() -> {
                            pendingPagePost = false;
                            if (!isAdded() || generation != searchGeneration) return;
                            loadNextPage();
                        });
                    }
                }
            });
            meetingRecyclerView.setLayoutManager(meetingLayoutManager);
            meetingAdapter = new GridContentAdapter(context, meetings, GridContentAdapter.PIC_TYPE);
            meetingRecyclerView.setAdapter(meetingAdapter);

        } catch (Exception e) {
            // On failure the adapters may stay null, which makes refresh and loadNextPage return
            // early.
            ShowLog.show("t", e.toString());
        }

    }

    @Override
    public void onDestroyView() {
        // Invalidates any running task and any posted scroll load before the view goes away.
        searchGeneration++;
        if (activeMeetingTask != null) {
            activeMeetingTask.cancel(true);
        }
        activeMeetingTask = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        rootView = null;
        super.onDestroyView();
    }

    public class CategoryTask extends AsyncTask<ConnectToNet, Void, String> {

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                return connectToNets[0].getResult();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed category request leaves the strip empty, and no meetings load because
            // nothing gets selected.
            if (!isAdded() || adapter == null || result == null) return;
            try {
                JSONArray array = new JSONArray(result);
                arrayList.clear();
                for (int i = 0; i < array.length(); i++) {
                    arrayList.add(new ContentCategory(array.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                // Selecting the first category triggers the first page load.
                if (!arrayList.isEmpty()) selectCategory(0);
            } catch (Exception e) {
                ShowLog.show("MeetingCategory", e.toString());
            }
        }
    }

}
