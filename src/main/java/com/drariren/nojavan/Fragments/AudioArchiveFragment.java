/*
 * Shows audio categories in a horizontal list and, for the selected category, a two-column grid of
 * audio items fetched from the server in pages of 12. The category request runs once at startup;
 * when it returns, the first category is selected, and refresh clears the grid and requests page
 * one. Scrolling near the end of the grid loads the next page, and committing or clearing the
 * search dialog refreshes with the new text and date filter. Each refresh bumps searchGeneration,
 * and every AudioTask and posted page load carries the generation it started under, so results
 * from an older search are dropped.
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

public class AudioArchiveFragment extends Fragment implements selectCategory {
    View rootView;
    FragmentActivity context;
    RecyclerView recyclerView;
    ContentCategoryAdapter adapter;
    LinearLayoutManager layoutManager;
    ArrayList<ContentCategory> arrayList = new ArrayList();
    ArrayList<Content> audios = new ArrayList();
    RecyclerView audioRecyclerView;
    GridContentAdapter audioAdapter;
    GridLayoutManager audioLayoutManager;
    String typeId = "0";
    CheckBox filterDateCheck;
    Button searchButton;
    Dialog dialog;
    Button commite, clear;
    EditText searchEdit;
    boolean filterDate = false;
    /**
     * The search dialog callback sets year and mounth; mounth is 1-based, because
     * updateSearchTitle reads mounths at mounth - 1.
     */
    int year, mounth = 1;
    List<String> mounths;
    String searchContent = "";
    int visibleItemCount = 0, totalItemCount = 0, firstVisibleItem = 0;
    int previousTotal = 0;
    int visibleThreshold = 0;
    /**
     * The single in-flight page request; refresh and onDestroyView cancel it, and its own
     * onPostExecute clears it.
     */
    private AudioTask activeAudioTask;
    /**
     * True while a page request is outstanding, so loadNextPage starts at most one at a time.
     */
    boolean loadingS = false;
    /**
     * Set false when a page returns fewer than 12 items or fails; only refresh sets it true again.
     */
    private boolean hasMorePages = true;
    private boolean pendingPagePost = false;
    /**
     * Compared against the value each task and posted scroll callback captured; a mismatch means
     * the result belongs to an older search.
     */
    private int searchGeneration = 0;
    /**
     * Offset of the next page to request, advanced by the number of items each page returns.
     */
    int fromN = 0;
    int toN = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_audio_archive, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        // The callback only stores the chosen year, month and filter flag; nothing reloads until
        // the commit or clear button calls refresh.
        dialog = SharedSearchDialog.create(context, (selectedYear, selectedMount, selectedFilterDate) -> {
            year = selectedYear;
            mounth = selectedMount;
            filterDate = selectedFilterDate;
        });

        mounths = SharedSearchDialog.monthNames();
        commite = dialog.findViewById(R.id.commite);
        clear = dialog.findViewById(R.id.clearSearch);
        searchEdit = dialog.findViewById(R.id.searchContent);
        searchButton = rootView.findViewById(R.id.searchAudio);
        commite.setOnClickListener(view -> {
            searchContent = searchEdit.getText().toString();
            dialog.dismiss();
            refresh();
        });
        clear.setOnClickListener(view -> {
            searchEdit.setText("");
            searchContent = "";
            // filterDateCheck is assigned further down, but this listener only runs after the user
            // opens the dialog, and by then it is set.
            filterDateCheck.setChecked(false);
            dialog.dismiss();
            refresh();
        });
        ChangeFont.setFont(getActivity(), dialog.getWindow().getDecorView(), "sans.ttf");

        initRecyclerView();
        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getAudioCategory", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        // When this returns, CategoryTask selects the first category, which starts the first audio
        // page request.
        new CategoryTask().execute(connectToNet);
        filterDateCheck = dialog.findViewById(R.id.filterDateC);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        // Posted so it runs after layout, when the activity toolbar has a measured height; the
        // category list is pushed down by that height plus 5 px. Any failure, such as a missing
        // toolbar, leaves the padding unchanged.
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
        // Out-of-range positions are ignored; otherwise exactly one category is marked selected,
        // its id becomes the type filter, and the grid reloads.
        if (position >= 0 && position < arrayList.size()) {
            for (ContentCategory category : arrayList)
                category.selected = false;
            arrayList.get(position).selected = true;
            typeId = arrayList.get(position).id;
            adapter.notifyDataSetChanged();
            refresh();
        }
    }

    public void refresh() {
        // Nothing can be refreshed before initRecyclerView has built the grid adapter.
        if (!isAdded() || audioAdapter == null) return;
        updateSearchTitle();
        // Bumping the generation before cancelling makes any result that still arrives from the
        // old task, or any pending scroll post, return without touching the new list.
        searchGeneration++;
        if (activeAudioTask != null)
            activeAudioTask.cancel(true);
        activeAudioTask = null;
        loadingS = false;
        pendingPagePost = false;
        hasMorePages = true;
        fromN = 0;
        toN = 12;
        audios.clear();
        audioAdapter.notifyDataSetChanged();
        audioRecyclerView.scrollToPosition(0);
        loadNextPage();
    }

    private void updateSearchTitle() {
        // With no date filter and no text, the button shows its default label. Example: filter on,
        // mounth 3 and text abc gives the third month name, a space, the year, then - "abc".
        if ((!filterDate) && searchContent.isEmpty()) {
            searchButton.setText(R.string.searchByText);
            return;
        }

        StringBuilder title = new StringBuilder();
        if (filterDate && mounths != null && mounth >= 1 && mounth <= mounths.size()) {
            title.append(mounths.get(mounth - 1));
            title.append(' ');
            title.append(year);
        }
        if (!searchContent.isEmpty()) {
            if (title.length() > 0)
                title.append(" - ");
            title.append('"');
            title.append(searchContent);
            title.append('"');
        }
        searchButton.setText(title.toString());
    }

    private void loadNextPage() {
        // loadingS blocks a second request while one is out, and hasMorePages stops paging after a
        // short or failed page.
        if (!isAdded() || loadingS || !hasMorePages || audioAdapter == null)
            return;
        loadingS = true;
        // Captured so the task advances paging from the offset it actually requested.
        int requestedOffset = fromN;
        ConnectToNet connectToNet = new ConnectToNet();
        connectToNet.setMethod("getSearchContent", true);
        connectToNet.setParametrs(SessionManager.getAccountId(true));
        connectToNet.setParametrs(SessionManager.getPass(true));
        connectToNet.setParametrs(typeId);
        connectToNet.setParametrs(filterDate ? "1" : "0");
        // The range runs from day 1 to the last day of the chosen month (day 31 is taken as it), in
        // epoch milliseconds. It is sent even when the date filter is off, with the flag set to "0".
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 1).getTime().getTime()));
        connectToNet.setParametrs(String.valueOf(PersianCalendar.getGregorianCalendar(year, mounth, 31).getTime().getTime()));
        // The server receives start and end indexes 12 apart; for example, fromN 24 sends 24 and
        // 36.
        connectToNet.setParametrs(String.valueOf(requestedOffset));
        connectToNet.setParametrs(String.valueOf(requestedOffset + 12));
        // An empty search is sent as "0" rather than as empty text, passed through Coding.getCoded
        // like any other query.
        connectToNet.setUrlParametr("q", Coding.getCoded(searchContent.isEmpty() ? "0" : searchContent));
        activeAudioTask = new AudioTask(searchGeneration, requestedOffset);
        // The thread pool lets this run alongside CategoryTask, which uses the default serial
        // executor.
        activeAudioTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, connectToNet);
    }

    public void initRecyclerView() {
        try {
            recyclerView = rootView.findViewById(R.id.categoryRecycler);
            recyclerView.setNestedScrollingEnabled(false);
            // Horizontal and reversed, so the category list starts from the right.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ContentCategoryAdapter(AudioArchiveFragment.this, arrayList);
            recyclerView.setAdapter(adapter);
            audioRecyclerView = rootView.findViewById(R.id.audioRecycler);
            // Forcing isLayoutRTL to true puts the first grid column on the right whatever the
            // device locale.
            audioLayoutManager = new GridLayoutManager(context, 2) {
                @Override
                protected boolean isLayoutRTL() {
                    return true;
                }
            };
            audioRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int scrollX, int scrollY) {
                    super.onScrolled(view, scrollX, scrollY);
                    // Only a downward scroll on a non-empty grid, with no request or post pending
                    // and more pages left, can trigger a load.
                    if (scrollY <= 0 || loadingS || pendingPagePost || !hasMorePages || audios.isEmpty())
                        return;
                    int lastVisibleItem = audioLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = audioLayoutManager.getItemCount();
                    // Triggers within 4 items of the end: with 12 items, a last visible position
                    // of 8 or more starts the next page.
                    if (lastVisibleItem >= totalItemCount - 4) {
                        pendingPagePost = true;
                        int generation = searchGeneration;
                        // Deferred out of the scroll callback. pendingPagePost keeps repeated
                        // scroll events from queueing several posts, and the captured generation
                        // drops the post if a refresh happened first.
                        view.post(() -> {
                            pendingPagePost = false;
                            if (isAdded() && generation == searchGeneration)
                                loadNextPage();
                        });
                    }
                }
            });
            audioRecyclerView.setLayoutManager(audioLayoutManager);
            audioAdapter = new GridContentAdapter(context, audios, GridContentAdapter.AUDIO_TYPE);
            audioRecyclerView.setAdapter(audioAdapter);
        } catch (Exception ex) {
            // A failure here can leave audioAdapter null, and then refresh and loadNextPage do
            // nothing.
            ShowLog.show("t", ex.toString());
        }
    }

    @Override
    public void onDestroyView() {
        // Invalidates the in-flight task and any pending scroll posts before the view goes away,
        // then closes the dialog and drops the view reference.
        searchGeneration++;
        if (activeAudioTask != null)
            activeAudioTask.cancel(true);
        activeAudioTask = null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        rootView = null;
        super.onDestroyView();
    }

    public class CategoryTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            try {
                // Any exception becomes a null result, which onPostExecute ignores.
                return connectToNets[0].getResult();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A result that arrives after the fragment is detached, or with no response, is
            // dropped; otherwise the category list is replaced, not appended to.
            if (!isAdded() || adapter == null || result == null) return;
            try {
                JSONArray jsonArray = new JSONArray(result);
                arrayList.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(new ContentCategory(jsonArray.getJSONObject(i)));
                }
                adapter.notifyDataSetChanged();
                // Selecting the first category also requests the first audio page through refresh.
                if (!arrayList.isEmpty()) selectCategory(0);
            } catch (Exception e) {
                ShowLog.show("AudioCategory", e.toString());
            }
        }
    }

    public class AudioTask extends AsyncTask<ConnectToNet, Void, String> {
        /**
         * Captured when the request was built; they are used to reject stale results and to
         * advance paging.
         */
        private final int generation;
        private final int requestedOffset;

        AudioTask(int generation, int requestedOffset) {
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
        protected void onPostExecute(String result) {
            // A stale result returns before touching loadingS or activeAudioTask, which refresh
            // has already reset for the newer search.
            if (!isAdded() || generation != searchGeneration)
                return;
            loadingS = false;
            activeAudioTask = null;
            try {
                // A null response takes the same path as bad JSON, so paging stops until the next
                // refresh.
                if (result == null) throw new JSONException("Empty search response");
                JSONArray jsonArray = new JSONArray(result);
                List<Content> incoming = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    incoming.add(new Content(jsonArray.getJSONObject(i)));
                }
                int insertStart = audios.size();
                audios.addAll(incoming);
                // The next offset is the requested offset plus the items returned. Example: offset
                // 12 returning 12 items sets fromN to 24 and keeps paging; returning 7 sets it to
                // 19 and stops, since only a full page of 12 implies more.
                fromN = requestedOffset + incoming.size();
                toN = fromN + 12;
                hasMorePages = incoming.size() == 12;
                // Only the new range is announced, so existing grid items are not rebound.
                if (!incoming.isEmpty())
                    audioAdapter.notifyItemRangeInserted(insertStart, incoming.size());
            } catch (Exception e) {
                hasMorePages = false;
                ShowLog.show("AudioSearch", e.toString());
            }
        }
    }
}
