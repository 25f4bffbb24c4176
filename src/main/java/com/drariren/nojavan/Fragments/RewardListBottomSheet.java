/*
 * Shows a titled grid of reward items, passed in through fragment arguments, as an expanded bottom
 * sheet with a collection summary and three filter tabs. newInstance packs the title, the item
 * list and a placeholder drawable into the arguments. onViewCreated reads them back, counts owned,
 * locked and unknown items, fills the summary and filter labels, builds the adapter and applies
 * the first filter. applyFilter rebuilds the visible list from allItems on each tab tap, and
 * selectedFilter is saved so the same tab returns after recreation. onStart sizes and expands the
 * sheet once its dialog exists.
 */
package com.drariren.nojavan.Fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.drariren.nojavan.Adapters.RewardGridAdapter;
import com.drariren.nojavan.Classes.ProfileUi;
import com.drariren.nojavan.Classes.RewardArtwork;
import com.drariren.nojavan.Classes.UiRewardItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.RewardDetailsDialog;

import java.util.ArrayList;

public class RewardListBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_PLACEHOLDER = "placeholder";
    private static final String STATE_FILTER = "filter";
    /**
     * Unfiltered source list holding only the non-null items from the arguments; every filter pass
     * reads from it and never changes it.
     */
    private final ArrayList<UiRewardItem> allItems = new ArrayList<>();
    private RewardGridAdapter adapter;
    private TextView filterAll;
    private TextView filterOwned;
    private TextView filterLocked;
    private View empty;
    /**
     * Decides which medal or gift strings are shown and is passed to the details dialog for every
     * item.
     */
    private boolean medals;
    /**
     * Filter code: 0 shows all items, 1 shows owned items and 2 shows locked items.
     */
    private int selectedFilter;

    public static RewardListBottomSheet newInstance(String title, ArrayList<UiRewardItem> items) {
        // A placeholder of 0 makes onViewCreated pick medals or gifts from the title instead.
        return newInstance(title, items, 0);
    }

    /**
     * Storing the items in the arguments lets them survive fragment recreation;
     * putParcelableArrayList requires UiRewardItem to be Parcelable.
     */
    public static RewardListBottomSheet newInstance(String title, ArrayList<UiRewardItem> items, int placeholderResId) {
        RewardListBottomSheet sheet = new RewardListBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_ITEMS, items);
        args.putInt(ARG_PLACEHOLDER, placeholderResId);
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_items_grid, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProfileUi.applyFont(view);
        // Cleared first so that a second view creation on the same instance does not add the items
        // twice.
        allItems.clear();
        Bundle args = getArguments();
        String title = args == null ? "" : args.getString(ARG_TITLE, "");
        int placeholder = args == null ? 0 : args.getInt(ARG_PLACEHOLDER, 0);
        // With no explicit placeholder, the sheet counts as medals only when the title equals one
        // of the two medal title strings; any other title gets the gift placeholder.
        if (placeholder == 0) {
            medals = title.equals(getString(R.string.pr_all_medals)) || title.equals(getString(R.string.pr_medals));
            placeholder = medals ? R.drawable.pr_medal_generic : R.drawable.pr_gift_generic;
        } else {
            medals = RewardArtwork.isMedal(placeholder);
        }
        if (args != null) {
            ArrayList<UiRewardItem> source = args.getParcelableArrayList(ARG_ITEMS);
            if (source != null) {
                // Null entries are dropped so the counting and filter loops can read item fields
                // directly.
                for (UiRewardItem item : source) if (item != null) allItems.add(item);
            }
        }
        ((TextView) view.findViewById(R.id.sheetTitle)).setText(title);
        ((TextView) view.findViewById(R.id.prCollectionTitle)).setText(
                medals ? R.string.pr_collection_medals : R.string.pr_collection_gifts);
        // Each item lands in exactly one bucket, and unknown ownership wins over the locked flag:
        // ownershipKnown false with locked true counts as unknown.
        long owned = 0;
        long locked = 0;
        long unknown = 0;
        for (UiRewardItem item : allItems) {
            if (!item.ownershipKnown) unknown++;
            else if (item.locked) locked++;
            else owned++;
        }
        TextView count = view.findViewById(R.id.prCollectionCount);
        TextView hint = view.findViewById(R.id.prCollectionHint);
        ProgressBar progress = view.findViewById(R.id.prCollectionProgress);
        // Owned totals and progress appear only when every item's ownership is known; otherwise
        // only the catalogue size is shown and the bar is hidden.
        if (unknown == 0) {
            count.setText(getString(
                    medals ? R.string.pr_medal_summary : R.string.pr_gift_summary,
                    ProfileUi.number(owned), ProfileUi.number(allItems.size())));
            hint.setText(allItems.isEmpty() ? getString(R.string.pr_filter_empty)
                    : locked == 0 ? getString(R.string.pr_collection_complete)
                    : getString(medals ? R.string.pr_remaining_medals : R.string.pr_remaining_gifts,
                    ProfileUi.number(locked)));
            // Progress is owned per thousand items, truncated: 3 owned of 8 gives 3*1000/8 = 375.
            // The empty check avoids dividing by zero.
            progress.setProgress(allItems.isEmpty() ? 0 : (int) (owned * 1000 / allItems.size()));
        } else {
            count.setText(getString(R.string.pr_catalog_summary, ProfileUi.number(allItems.size())));
            hint.setText(R.string.pr_collection_unknown);
            progress.setVisibility(View.GONE);
        }
        filterAll = view.findViewById(R.id.prFilterAll);
        filterOwned = view.findViewById(R.id.prFilterOwned);
        filterLocked = view.findViewById(R.id.prFilterLocked);
        filterAll.setText(getString(R.string.pr_filter_all, ProfileUi.number(allItems.size())));
        filterOwned.setText(getString(medals ? R.string.pr_filter_owned_medals : R.string.pr_filter_owned_gifts,
                ProfileUi.number(owned)));
        filterLocked.setText(getString(R.string.pr_filter_locked, ProfileUi.number(locked)));
        empty = view.findViewById(R.id.prFilterEmpty);
        RecyclerView recycler = view.findViewById(R.id.gridRecycler);
        recycler.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        // A tap on a grid item opens its details dialog with the same medals flag the sheet uses.
        adapter = new RewardGridAdapter(placeholder, item ->
                RewardDetailsDialog.show(view.getContext(), item, medals));
        recycler.setAdapter(adapter);
        filterAll.setOnClickListener(v -> applyFilter(0));
        filterOwned.setOnClickListener(v -> applyFilter(1));
        filterLocked.setOnClickListener(v -> applyFilter(2));
        view.findViewById(R.id.prCloseSheet).setOnClickListener(v -> dismiss());
        // Runs last because applyFilter uses the adapter, the tabs and the empty view assigned
        // above; it restores the saved tab or falls back to all.
        applyFilter(savedInstanceState == null ? 0 : savedInstanceState.getInt(STATE_FILTER, 0));
    }

    /**
     * Items with unknown ownership pass only filter 0, since 1 and 2 both require ownershipKnown.
     * A value outside 0 to 2 yields an empty list and no selected tab.
     */
    private void applyFilter(int value) {
        selectedFilter = value;
        ArrayList<UiRewardItem> filtered = new ArrayList<>();
        for (UiRewardItem item : allItems) {
            if (value == 0
                    || (value == 1 && item.ownershipKnown && !item.locked)
                    || (value == 2 && item.ownershipKnown && item.locked)) {
                filtered.add(item);
            }
        }
        adapter.submit(filtered);
        filterAll.setSelected(value == 0);
        filterOwned.setSelected(value == 1);
        filterLocked.setSelected(value == 2);
        // The empty message shows whenever the chosen filter matches nothing, including when the
        // sheet has no items at all.
        empty.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Without a BottomSheetDialog there is no sheet container to resize, so nothing else is
        // adjusted.
        if (!(dialog instanceof BottomSheetDialog)) return;
        BottomSheetDialog sheet = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            ViewGroup.LayoutParams layout = bottomSheet.getLayoutParams();
            // Fixes the sheet at 90 percent of the screen height; a 2000 px display gives 1800 px.
            layout.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.90f);
            bottomSheet.setLayoutParams(layout);
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            // Skipping the collapsed state means a downward drag hides the expanded sheet instead
            // of stopping at the peek height.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        if (sheet.getWindow() != null) {
            sheet.getWindow().setDimAmount(0.48f);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keeps the current tab so onViewCreated can reapply it from savedInstanceState.
        outState.putInt(STATE_FILTER, selectedFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getTheme() {
        return R.style.PrSheetTheme;
    }
}
