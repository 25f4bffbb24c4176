/*
 * Shows the signed-in user's profile screen. When the session holds a name, it inflates the full
 * profile layout; otherwise it inflates a prompt layout whose button opens the profile editor. On
 * the full layout, onActivityCreated binds the views and starts two independent network loads as
 * AsyncTasks on the thread pool: one for profile details (avatar, statistics, level card, medals,
 * gifts) and one for a paged post list. Generation counters make sure a result is applied only if
 * the view that asked for it still exists and no newer request of the same kind has started. The
 * refresh spinner stays on while either load is pending, onPause marks the screen for a full
 * reload on the next onResume, and onDestroyView invalidates pending work and drops every view
 * reference.
 */
package com.drariren.nojavan.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.drariren.nojavan.Adapters.GridPostAdapter;
import com.drariren.nojavan.Adapters.RewardRowAdapter;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.Classes.ProfileUi;
import com.drariren.nojavan.Classes.UiRewardItem;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.ShowLog;
import com.drariren.nojavan.Tools.Variables;
import com.drariren.nojavan.activities.CreatePostActivity;
import com.drariren.nojavan.activities.EditProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends Fragment {
    View rootView;


    SwipeRefreshLayout refreshLayout;
    /**
     * Backing list handed by reference to GridPostAdapter in initRecycler, so it is only ever
     * cleared or appended in place and then the adapter is notified. It lives on the fragment, not
     * the view, so its contents survive onDestroyView until the next first-page load clears them.
     */
    final ArrayList<Post> posts=new ArrayList<>();
    FloatingActionButton fab;
    ImageView avatar;
    TextView  nameFamily, bio, points,postCounts,totalRank,weekRank,noPost;
    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    GridPostAdapter adapter;
    /**
     * Host activity captured in onActivityCreated and cleared in onDestroyView. isLive and the
     * click handlers test it for null before using it.
     */
    Activity context;
    NestedScrollView scrollView;
    Button btnShowMore,completeProfileButton;

    /**
     * Bumped in both onCreateView and onDestroyView, so a task or posted runnable that captured an
     * older value fails isLive. For example, tasks started with 1 are ignored once the view is
     * destroyed (2) or recreated (3).
     */
    private int viewGeneration;
    /**
     * Incremented by every getPrifileDetail call. A ProfileTask whose token no longer matches
     * discards its response, so only the newest profile reply is applied.
     */
    private int profileGeneration;
    /**
     * Same scheme as profileGeneration, for post-list requests made through getPost.
     */
    private int postsGeneration;
    /**
     * Combined with postsLoading in updateRefreshing to drive the spinner. postsLoading also makes
     * load-more requests return early while any posts request is in flight.
     */
    private boolean profileLoading;
    private boolean postsLoading;
    /**
     * Cleared in onCreateView, because onActivityCreated already loads, and set in onPause. Only a
     * resume that follows a pause therefore triggers a second load.
     */
    private boolean reloadOnResume;
    /**
     * Latest task of each kind, kept so that a newer request or onDestroyView can cancel it.
     */
    private ProfileTask profileTask;
    private PostsTask postsTask;

    /**
     * True when the session name is non-empty. It selects the layout, and it is part of isLive, so
     * nothing loads on the incomplete-profile layout.
     */
    boolean complete;




    /**
     * Zero-based window sent with the posts request. It is recomputed in getPost as from plus 12,
     * so every page asks for 12 posts.
     */
    int from;
    int to=12;

    private TextView profileLevel;
    private View postsEmptyCard;


    // Level UI
    private TextView levelProgressLabel;

    // Level UI
    View cardLevel;
    TextView txtLevelTitle, txtLevelNext;
    LinearProgressIndicator progressLevel;
    TextView txtTask1, txtTask2, txtTask3;
    View btnLevelDetails;

    // Badges/Gifts UI
    View cardBadges, cardGifts;
    RecyclerView badgesRecycler, giftsRecycler;
    View btnAllBadges, btnAllGifts;
    TextView txtNoBadges, txtNoGifts;

    // Adapters
    RewardRowAdapter badgesAdapter, giftsAdapter;
    // To Dialogs
    final ArrayList<UiRewardItem> badgesAll = new ArrayList<>();
    /**
     * Together with badgesAll, holds every parsed reward, including locked and ownership-unknown
     * ones. The rows show only owned items, but the bottom sheet receives a copy of the whole
     * list.
     */
    final ArrayList<UiRewardItem> giftsAll  = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view instance invalidates anything still queued for the previous one.
        viewGeneration++;

        String name = SessionManager.getName(false);
        // A missing or empty stored name counts as an incomplete profile, which picks the prompt
        // layout and keeps isLive false for this view.
        complete = name != null && name.length() > 0;

        rootView = inflater.inflate(complete
                        ? R.layout.fragment_me
                        : R.layout.fragment_complete_profile,
                container, false);

        ChangeFont.setFont(getActivity(), rootView, "sans.ttf");

        // Prevents the first onResume after view creation from repeating the loads
        // onActivityCreated is about to start.
        reloadOnResume = false;
        return rootView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context=getActivity();
        // Without an attached activity nothing is bound, and because isLive requires context, no
        // request can start.
        if (context == null) {
            return;
        }
        // Incomplete profile: only the prompt button is bound and the method returns, leaving
        // every other view field null. The null checks in onDestroyView and updateRefreshing rely
        // on this.
        if (!complete) {
            completeProfileButton = rootView.findViewById(R.id.completeProB);
            completeProfileButton.setOnClickListener(view ->
                    startActivity(new Intent(context, EditProfileActivity.class)));
            return;
        }

        // These ids exist only in fragment_me, which is why binding happens after the complete
        // check.
        refreshLayout = rootView.findViewById(R.id.refresh);
        fab=rootView.findViewById(R.id.addPost);
        avatar = rootView.findViewById(R.id.imageProfile);
        nameFamily = rootView.findViewById(R.id.name);
        bio=rootView.findViewById(R.id.bio);
        points=rootView.findViewById(R.id.points);
        postCounts=rootView.findViewById(R.id.postCount);
        totalRank=rootView.findViewById(R.id.totalRank);
        weekRank=rootView.findViewById(R.id.weeklyRank);
        noPost=rootView.findViewById(R.id.noPost);
        postsEmptyCard = rootView.findViewById(R.id.prPostsEmptyCard);
        profileLevel = rootView.findViewById(R.id.prProfileLevel);
        levelProgressLabel = rootView.findViewById(R.id.prLevelProgressLabel);

        btnShowMore=rootView.findViewById(R.id.showMore);
        avatar.setOnClickListener(view -> openProfileEditor());
        rootView.findViewById(R.id.prEditProfile)
                .setOnClickListener(view -> openProfileEditor());
        rootView.findViewById(R.id.prFirstPost)
                .setOnClickListener(view -> createPost());

        fab.setOnClickListener(view -> createPost());


        // Show-more asks for the next page after the posts already held, appending instead of
        // replacing.
        btnShowMore.setOnClickListener(view -> getPost(true));

        // initRecycler assigns scrollView, so it must run before the scroll listener below is
        // attached.
        initRecycler();
        // The empty card and the list both stay hidden until the first posts response decides
        // which one applies.
        postsEmptyCard.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        // Creates the reward adapters and level views before any profile request starts, so
        // ProfileTask finds them ready when it renders.
        initLevelBadgesGiftsUi();
        refreshLayout.setColorSchemeResources(R.color.pr_pink, R.color.pr_purple);
        // Pull-to-refresh reloads the profile and restarts the post list from the first page.
        refreshLayout.setOnRefreshListener(() -> {
            getPrifileDetail();
            getPost(false);
        });

        // With no posts the FAB stays hidden. Otherwise it hides while scrollY grows (scrolling
        // down) and shows on any other change.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY)

                -> {if(posts.isEmpty()) fab.hide();


            else{

            if (scrollY>oldScrollY)
                fab.hide();
            else fab.show();

        }


        });

        // The generation is captured so the posted runnable can tell whether this view was
        // destroyed before it ran.
        int generationAtAttach = viewGeneration;
        // Runs after layout, when the activity's bottom tabs have a measured height. If the tabs
        // are missing or not yet measured, the height is 0 and padding and margin stay unchanged.
        rootView.post(() -> {
            if (!isLive(generationAtAttach)) {
                return;
            }
            View tabs = context.findViewById(R.id.bottomTabs);
            int tabsHeight = tabs == null ? 0 : tabs.getHeight();
            if (tabsHeight > 0) {
                // Example at density 2 with tabs 112 px high: dp(16) is 32, so both the scroll
                // padding and the FAB bottom margin become 144 px and the last content clears the
                // tabs.
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
                        scrollView.getPaddingRight(), tabsHeight + dp(16));
                ConstraintLayout.LayoutParams params =
                        (ConstraintLayout.LayoutParams) fab.getLayoutParams();
                params.bottomMargin = tabsHeight + dp(16);
                fab.setLayoutParams(params);
            }
        });

        // Hidden until a posts response shows there is content.
        fab.hide();

        // Initial load. Both calls pass isLive because context and complete are already set.
        getPrifileDetail();
        getPost(false);
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel. For
     * example, dp(16) at density 2.75 is 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Both this and createPost ignore clicks that arrive after onDestroyView has cleared context.
     */
    private void openProfileEditor() {
        if (context != null) {
            startActivity(new Intent(context, EditProfileActivity.class));
        }
    }

    private void createPost() {
        if (context != null) {
            startActivity(new Intent(context, CreatePostActivity.class));
        }
    }

    /**
     * A callback is current only if the view exists, the full layout is shown, the fragment is
     * attached, and the generation it captured is still the live one.
     */
    private boolean isLive(int generation) {
        return rootView != null && complete
                && isAdded() && context != null && generation == viewGeneration;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after a pause, and only on the full profile layout, so returning from the
        // editor or post screens opened here refreshes the profile and the first page.
        if (reloadOnResume && rootView != null && complete) {
            reloadOnResume = false;
            getPrifileDetail();
            getPost(false);
        }
    }

    @Override
    public void onPause() {
        reloadOnResume = true;
        super.onPause();
    }
    void initRecycler(){

        scrollView=rootView.findViewById(R.id.scrollView);
        recyclerView = rootView.findViewById(R.id.postRecycler);
        // Nested scrolling is off because the list sits inside the NestedScrollView, which does
        // the scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        // One-column grid whose layout direction is forced right-to-left whatever the device
        // locale.
        layoutManager = new GridLayoutManager(context, 1) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares the fragment's posts list, so changes to posts need only
        // notifyDataSetChanged.
        adapter = new GridPostAdapter(context, posts, 1);
        recyclerView.setAdapter(adapter);
    }


    void initLevelBadgesGiftsUi() {
        cardLevel = rootView.findViewById(R.id.cardLevel);
        txtLevelTitle = rootView.findViewById(R.id.txtLevelTitle);
        txtLevelNext = rootView.findViewById(R.id.txtLevelNext);
        progressLevel = rootView.findViewById(R.id.progressLevel);
        txtTask1 = rootView.findViewById(R.id.txtTask1);
        txtTask2 = rootView.findViewById(R.id.txtTask2);
        txtTask3 = rootView.findViewById(R.id.txtTask3);
        btnLevelDetails = rootView.findViewById(R.id.btnLevelDetails);

        cardBadges = rootView.findViewById(R.id.cardBadges);
        cardGifts = rootView.findViewById(R.id.cardGifts);

        badgesRecycler = rootView.findViewById(R.id.badgesRecycler);
        giftsRecycler = rootView.findViewById(R.id.giftsRecycler);

        btnAllBadges = rootView.findViewById(R.id.btnAllBadges);
        btnAllGifts = rootView.findViewById(R.id.btnAllGifts);

        txtNoBadges = rootView.findViewById(R.id.txtNoBadges);
        txtNoGifts  = rootView.findViewById(R.id.txtNoGifts);
        // Both reward sections start in the ownership-unknown state with their hints hidden until
        // renderRewards decides otherwise.
        txtNoBadges.setText(R.string.pr_ownership_unknown);
        txtNoGifts.setText(R.string.pr_ownership_unknown);
        rootView.findViewById(R.id.prEmptyHintBadges).setVisibility(View.GONE);
        rootView.findViewById(R.id.prEmptyHintGifts).setVisibility(View.GONE);

        // RecyclerView settings (3 columns)
        badgesRecycler.setLayoutManager(new GridLayoutManager(context, 3));
        giftsRecycler.setLayoutManager(new GridLayoutManager(context, 3));

        badgesRecycler.setNestedScrollingEnabled(false);
        giftsRecycler.setNestedScrollingEnabled(false);

        // Tapping an item opens its details dialog, with true marking a medal; the adapter's more
        // callback opens the full medals sheet.
        badgesAdapter = new RewardRowAdapter(6, R.drawable.pr_medal_generic, new RewardRowAdapter.Listener() {
            @Override public void onItemClicked(UiRewardItem item) {
                com.drariren.nojavan.Tools.RewardDetailsDialog.show(
                        badgesRecycler.getContext(), item, true);
            }
            @Override
            public void onMoreClicked() {
                openRewardsSheet(true);
            }


        });
        // Same wiring for gifts, passing false to the details dialog and to openRewardsSheet.
        giftsAdapter = new RewardRowAdapter(6, R.drawable.pr_gift_generic, new RewardRowAdapter.Listener() {
            @Override public void onItemClicked(UiRewardItem item) {
                com.drariren.nojavan.Tools.RewardDetailsDialog.show(
                        giftsRecycler.getContext(), item, false);
            }
            @Override
            public void onMoreClicked() {
                openRewardsSheet(false);
            }


        });

        badgesRecycler.setAdapter(badgesAdapter);
        giftsRecycler.setAdapter(giftsAdapter);
        btnAllBadges.setOnClickListener(view -> openRewardsSheet(true));
        btnAllGifts.setOnClickListener(view -> openRewardsSheet(false));

        // Until the API proves ownership, keep both States explicitly empty/unknown.
        badgesAll.clear();
        giftsAll.clear();
        // The show-all buttons start disabled at 45% opacity. renderRewards re-enables a button
        // only when its parsed list is non-empty.
        btnAllBadges.setEnabled(false);
        btnAllGifts.setEnabled(false);
        btnAllBadges.setAlpha(0.45f);
        btnAllGifts.setAlpha(0.45f);
    }

    /**
     * Shows the full medal or gift list in a bottom sheet. It does nothing when the fragment is
     * detached, when the manager has already saved state (showing then would commit after
     * onSaveInstanceState), or when the list is empty.
     */
    private void openRewardsSheet(boolean badges) {
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        ArrayList<UiRewardItem> items = badges ? badgesAll : giftsAll;
        if (items.isEmpty()) {
            return;
        }
        String tag = badges ? "profile_medals" : "profile_gifts";
        // A sheet with this tag is already showing, so a repeated tap does not stack a second one.
        if (getParentFragmentManager().findFragmentByTag(tag) != null) {
            return;
        }
        // The sheet receives a copy, so a later reload that clears badgesAll or giftsAll does not
        // change an open sheet.
        RewardListBottomSheet.newInstance(
                getString(badges ? R.string.pr_all_medals : R.string.pr_all_gifts),
                new ArrayList<>(items),
                badges ? R.drawable.pr_medal_generic : R.drawable.pr_gift_generic
        ).show(getParentFragmentManager(), tag);
    }
    void openRewardsSheet(String title, ArrayList<UiRewardItem> items) {
        if (!isAdded() || items == null || items.isEmpty()
                || getParentFragmentManager().isStateSaved()) {
            return;
        }
        RewardListBottomSheet.newInstance(title, new ArrayList<>(items))
                .show(getParentFragmentManager(), "profile_rewards");
    }


    /**
     * Starts a profile request unless the view is not live. Bumping profileGeneration and
     * cancelling the previous task means only this newest request can apply its result.
     */
    void getPrifileDetail() {
        if (!isLive(viewGeneration)) {
            return;
        }
        profileGeneration++;
        if (profileTask != null) {
            profileTask.cancel(true);
        }
        // The spinner turns on here and is turned off by the matching ProfileTask.
        profileLoading = true;
        updateRefreshing();
        ConnectToNet conn = new ConnectToNet();
        conn.setMethod("/getProfileDetail", false);
        conn.setParametrs(SessionManager.getAccountId(true));
        conn.setParametrs(SessionManager.getPass(true));
        conn.setParametrs(SessionManager.getAccountId(true));
        profileTask = new ProfileTask(viewGeneration, profileGeneration);
        profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conn);
    }

    /**
     * Load-more is dropped while any posts request is pending. A first-page load always proceeds
     * and supersedes a pending one, including a load-more.
     */
    void getPost(boolean loadMore) {
        if (!isLive(viewGeneration) || (loadMore && postsLoading)) {
            return;
        }
        postsGeneration++;
        if (postsTask != null) {
            postsTask.cancel(true);
        }

        // The window starts after the posts already held when appending. For example, 24 loaded
        // posts give from 24 and to 36, while a refresh asks for 0 to 12.
        from = loadMore ? posts.size() : 0;
        to = from + 12;

        postsLoading = true;
        // Stays disabled until the matching PostsTask returns, whether it succeeds or fails.
        btnShowMore.setEnabled(false);
        updateRefreshing();
        ConnectToNet conn = new ConnectToNet();
        conn.setMethod("getPostList", true);
        conn.setParametrs(SessionManager.getAccountId(true));
        conn.setParametrs(SessionManager.getPass(true));
        conn.setParametrs(SessionManager.getAccountId(true));
        conn.setParametrs(String.valueOf(from));
        conn.setParametrs(String.valueOf(to));
        postsTask = new PostsTask(viewGeneration, postsGeneration, loadMore);
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conn);
    }

    /**
     * The spinner reflects both loads, so it stays on until the last pending one finishes. The
     * null check covers the incomplete layout and calls made after onDestroyView.
     */
    private void updateRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(profileLoading || postsLoading);
        }
    }

    /**
     * Fetches and renders profile details. The two tokens record which view instance and which
     * profile request it belongs to.
     */
    class ProfileTask extends AsyncTask<ConnectToNet, Void, String> {
        private final int viewToken;
        private final int requestToken;

        ProfileTask(int viewToken, int requestToken) {
            this.viewToken = viewToken;
            this.requestToken = requestToken;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            // Runs on a pool thread; getResult performs the network call there.
            return connectToNets[0].getResult();
        }


        @Override
        protected void onPostExecute(String res) {
            // Runs on the main thread. A stale result returns without touching the views or the
            // loading flag, which the newer request now owns.
            if (!isLive(viewToken) || requestToken != profileGeneration) {
                return;
            }
            profileLoading = false;
            updateRefreshing();
            // A null reply becomes an empty string, which JSONObject rejects with JSONException,
            // so network failures reach the same error toast as a bad reply.
            String json = res == null ? "" : res;
            try {
                JSONObject profile = new JSONObject(json);
                // A false or missing result flag is routed into the same catch as malformed JSON.
                if (!profile.optBoolean("result", false)) {
                    throw new JSONException("Profile request failed");
                }

                // The decoded feId doubles as the image-cache key for the avatar.
                String feId = decode(profile.optString("feId", ""));

                // A missing mf counts as 1 and selects the boy drawable; any other value selects
                // the girl drawable.
                int male = profile.optInt("mf", 1), defaultAvatar;
                if (male == 1)
                    defaultAvatar = R.drawable.ic_boy;
                else
                    defaultAvatar = R.drawable.ic_girl;



                // Cancelling a pending Picasso load first stops an older download from overwriting
                // the avatar chosen below.
                Picasso.with(context).cancelRequest(avatar);

                avatar.setImageResource(defaultAvatar);
                // An empty feId or "0" leaves the default drawable in place.
                if (feId.length() > 0 && !"0".equals(feId)) {

                    // A cached file is preferred. Otherwise the avatar URL is normalized, turned
                    // into a thumbnail URL, loaded, and cached under feId so the next load can
                    // skip the download.
                    if (ImageCaching.isCached(feId)) {
                        Picasso.with(context)
                                .load(ImageCaching.getImageFile(feId))
                                .placeholder(defaultAvatar)
                                .into(avatar);

                    } else {
                        String thumbUrl = normalizeIconUrl(decode(profile.optString("avatar", "")));
                        // An empty avatar field makes normalizeIconUrl return null, so only the
                        // default drawable shows.
                        if (thumbUrl != null) {
                            thumbUrl = ImageCaching.getThumb(thumbUrl, 2);
                            Picasso.with(context)
                                    .load(thumbUrl)
                                    .placeholder(defaultAvatar)
                                    .error(defaultAvatar)
                                    .into(avatar);

                            new ImageCaching().cacheImage(thumbUrl, feId);

                        }
                    }
                }

                // First and last name are joined with a single space.
                nameFamily.setText(ProfileUi.plainText(decode(profile.optString("name", ""))
                        + " " + decode(profile.optString("family", ""))));
                ProfileUi.setTextOrHide(bio, decode(profile.optString("bio", "")));
                // Each statistic shows the unknown-value string when neither its raw nor its
                // decoded form parses as a number.
                points.setText(statistic(profile, "points"));
                weekRank.setText(statistic(profile, "weekRate"));
                totalRank.setText(statistic(profile, "totalRate"));

                // Level, medals and gifts all render from the same reply, after the header fields.
                applyLevelFromProfileJson(profile);
                applyBadgesFromProfileJson(profile);
                applyGiftsFromProfileJson(profile);

            } catch (JSONException ignored) {
                // Fields already set before the failure keep their new values; the rest keep
                // whatever they showed before.
                Toast.makeText(context, R.string.pr_loading_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches one page of posts. append selects between adding to the list and replacing it.
     */
    class PostsTask extends AsyncTask<ConnectToNet, Void, String> {
        private final int viewToken;
        private final int requestToken;
        private final boolean append;

        PostsTask(int viewToken, int requestToken, boolean append) {
            this.viewToken = viewToken;
            this.requestToken = requestToken;
            this.append = append;
        }

        @Override
        protected String doInBackground(ConnectToNet... connectToNets) {
            return connectToNets[0].getResult();
        }


        @Override
        protected void onPostExecute(String res) {
            // Drops replies for a destroyed view or a superseded posts request.
            if (!isLive(viewToken) || requestToken != postsGeneration) {
                return;
            }
            // The flags are cleared before parsing, so even a failed reply re-enables show-more
            // and stops the spinner.
            postsLoading = false;
            btnShowMore.setEnabled(true);
            updateRefreshing();
            String json = res == null ? "" : res;
            try {
                JSONObject reply = new JSONObject(json);
                if (!reply.optBoolean("result", false)) {
                    throw new JSONException("Posts request failed");
                }

                // A missing or unparsable count becomes -1, meaning the total is unknown.
                long allPost = ProfileUi.jsonLong(reply, "count", -1L);

                // posts may arrive either as an array or as a string holding JSON array text; the
                // second form is parsed here.
                JSONArray postArray = reply.optJSONArray("posts");
                if (postArray == null && reply.has("posts") && !reply.isNull("posts")) {
                    postArray = new JSONArray(reply.getString("posts"));
                }

                ArrayList<Post> loaded = new ArrayList<>();
                if (postArray != null) {
                    for (int j = 0; j < postArray.length(); j++) {
                        // Each element may likewise be an object or a string of JSON. A non-JSON
                        // element throws and aborts the page before posts is touched, because
                        // parsing fills a separate list first.
                        JSONObject post = postArray.optJSONObject(j);
                        if (post == null) {
                            post = new JSONObject(postArray.getString(j));
                        }
                        loaded.add(new Post(post));
                    }
                }
                // A first-page load replaces the list; a load-more adds to it.
                if (!append) {
                    posts.clear();
                }
                posts.addAll(loaded);
                adapter.notifyDataSetChanged();

                // A count below 0 displays the unknown-value string instead of a number.
                postCounts.setText(allPost >= 0
                        ? ProfileUi.number(allPost)
                        : getString(R.string.pr_unknown_value));
                postsEmptyCard.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(posts.isEmpty() ? View.GONE : View.VISIBLE);
                // Show-more hides when a page comes back empty or the known total is reached. For
                // example, count 30 with 24 held keeps it visible, and after the next page brings
                // 30 it hides. With an unknown count it stays visible until an empty page.
                btnShowMore.setVisibility(loaded.isEmpty()
                        || (allPost >= 0 && posts.size() >= allPost) ? View.GONE : View.VISIBLE);
                if (posts.isEmpty()) {
                    fab.hide();
                } else {
                    fab.show();
                }

            } catch (JSONException ignored) {
                Toast.makeText(context, R.string.pr_loading_error, Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Null or empty input gives an empty string. Otherwise the value goes through Coding.DecodeV,
     * and if that throws a RuntimeException the raw value is returned unchanged.
     */
    private String decode(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            return Coding.DecodeV(value);
        } catch (RuntimeException ignored) {
            return value;
        }
    }

    /**
     * Parses the raw value first, with Long.MIN_VALUE marking failure. Only if that fails does it
     * decode the value and parse again, returning fallback if both fail. For example, "120" gives
     * 120 without decoding.
     */
    private long encodedNumber(JSONObject object, String key, long fallback) {
        String raw = object.optString(key, "");
        long direct = ProfileUi.parseLong(raw, Long.MIN_VALUE);
        return direct != Long.MIN_VALUE ? direct
                : ProfileUi.parseLong(decode(raw), fallback);
    }

    /**
     * Formats a number through encodedNumber, using Long.MIN_VALUE as the unknown marker.
     */
    private String statistic(JSONObject object, String key) {
        long value = encodedNumber(object, key, Long.MIN_VALUE);
        return value == Long.MIN_VALUE
                ? getString(R.string.pr_unknown_value)
                : ProfileUi.number(value);
    }

    /**
     * Fills the level card. Data comes either nested under "level" (current, next, levels,
     * accountScore, accountDays) or flat at the top (currentLevel, nextLevel, levels). A levels
     * array, when present, overrides the server's current and next pair.
     */
    void applyLevelFromProfileJson(JSONObject profile) {

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "========== PROFILE JSON START ==========");

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "ROOT=" + profile.toString());

        // levels at the top level takes precedence over a levels array nested in the level object.
        JSONObject lvl = profile.optJSONObject("level");
        JSONArray levelsArr = profile.optJSONArray("levels");

        if (levelsArr == null && lvl != null) {
            levelsArr = lvl.optJSONArray("levels");
        }

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "levelExists=" + (lvl != null)
                        + " levelsExists=" + (levelsArr != null)
                        + " levelsCount="
                        + (levelsArr == null ? -1 : levelsArr.length()));

        if (lvl != null) {
            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "LEVEL_OBJECT=" + lvl.toString());
        }

        JSONObject serverCurrent =
                (lvl == null)
                        ? profile.optJSONObject("currentLevel")
                        : lvl.optJSONObject("current");

        JSONObject serverNext =
                (lvl == null)
                        ? profile.optJSONObject("nextLevel")
                        : lvl.optJSONObject("next");

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "SERVER_CURRENT="
                        + (serverCurrent == null
                        ? "NULL"
                        : serverCurrent.toString()));

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "SERVER_NEXT="
                        + (serverNext == null
                        ? "NULL"
                        : serverNext.toString()));

        // ========================================
        // FALLBACK DATA
        // ========================================

        JSONObject cur = (lvl == null)
                ? profile.optJSONObject("currentLevel")
                : lvl.optJSONObject("current");

        JSONObject next = (lvl == null)
                ? profile.optJSONObject("nextLevel")
                : lvl.optJSONObject("next");

        // The score starts from the top-level points field, which may be encoded, and days from a
        // top-level days field. Values inside the level object override both when present.
        long accountScore = encodedNumber(profile, "points", Long.MIN_VALUE);
        long accountDays =
                ProfileUi.jsonLong(profile, "days", -1L);

        if (lvl != null) {
            accountScore =
                    ProfileUi.jsonLong(lvl, "accountScore", accountScore);
            accountDays =
                    ProfileUi.jsonLong(lvl, "accountDays", accountDays);
        }

        if (levelsArr == null && lvl != null) {
            levelsArr =
                    lvl.optJSONArray("levels");
        }

        // ========================================
        // Resolve current/next from levels[] when available
        // ========================================

        if (levelsArr != null && levelsArr.length() > 0) {

            // The pair computed from levels[] replaces the server-provided current and next.
            JSONObject[] resolved =
                    resolveUserLevels(
                            levelsArr,
                            cur,
                            accountScore,
                            accountDays
                    );

            cur = resolved[0];
            next = resolved[1];
        }

        // With no current level the whole card and the header label are hidden.
        if (cur == null) {
            cardLevel.setVisibility(View.GONE);
            profileLevel.setVisibility(View.GONE);
            return;
        }

        cardLevel.setVisibility(View.VISIBLE);

        String currentName = ProfileUi.plainText(cur.optString("name", ""));
        ProfileUi.setTextOrHide(profileLevel, currentName);
        ProfileUi.setTextOrHide(txtLevelTitle, currentName.length() == 0
                ? "" : getString(R.string.pr_current_level, currentName));

        if (lvl != null) {
            accountScore = ProfileUi.jsonLong(lvl, "accountScore", accountScore);
            accountDays = ProfileUi.jsonLong(lvl, "accountDays", accountDays);
        }

        // Thresholds default to -1. Progress is drawn only when the score is known and the next
        // threshold is strictly above the current one, which also keeps the denominator positive.
        long curMinScore = ProfileUi.jsonLong(cur, "minScore", -1);
        long nextMinScore = ProfileUi.jsonLong(next, "minScore", -1);
        long nextMinDays = ProfileUi.jsonLong(next, "minDays", -1);
        boolean hasScore = accountScore != Long.MIN_VALUE && accountScore >= 0;
        boolean canRenderProgress = hasScore
                && curMinScore >= 0 && nextMinScore > curMinScore;
        // For example, next minScore 500 and score 320 leave 180 to go. A score of 600 clamps to 0
        // and shows the reached text; -1 shows the no-next-level text.
        long missingScore = hasScore && nextMinScore >= 0
                ? Math.max(0L, nextMinScore - accountScore) : -1L;

        txtLevelNext.setText(missingScore < 0
                ? getString(R.string.pr_no_next_level)
                : missingScore == 0 ? getString(R.string.pr_next_score_reached)
                : getString(R.string.pr_next_points, ProfileUi.number(missingScore)));
        progressLevel.setVisibility(canRenderProgress ? View.VISIBLE : View.GONE);
        levelProgressLabel.setVisibility(canRenderProgress ? View.VISIBLE : View.GONE);

        if (canRenderProgress) {
            long numerator = accountScore - curMinScore;
            long denominator = nextMinScore - curMinScore;
            // Ratio clamped to 0..1 on a scale of 1000. For example, current 200, next 500 and
            // score 320 give 120/300 = 0.4, progress 400, and a label of 120 of 300.
            double ratio = Math.max(0, Math.min(1, numerator / (double) denominator));
            progressLevel.setMax(1000);
            progressLevel.setProgress((int) Math.round(ratio * 1000));
            levelProgressLabel.setText(getString(R.string.pr_score_progress,
                    ProfileUi.number(Math.max(0L, numerator)),
                    ProfileUi.number(denominator)));
        }

        // The points task line hides once the missing score is 0 or unknown.
        ProfileUi.setTextOrHide(txtTask1, missingScore > 0
                ? getString(R.string.pr_need_points, ProfileUi.number(missingScore)) : "");

        // No day requirement hides the line. Unknown days show the unknown text, enough days show
        // done, and otherwise the remaining days show; for example, minDays 30 with 12 days gives
        // 18.
        String dayTask = nextMinDays <= 0 ? ""
                : accountDays < 0 ? getString(R.string.pr_activity_days_unknown)
                : accountDays >= nextMinDays ? getString(R.string.pr_days_done)
                : getString(R.string.pr_need_days, ProfileUi.number(nextMinDays - accountDays));
        ProfileUi.setTextOrHide(txtTask2, dayTask);
        // The third task line shows the next level's description, or the current level's when at
        // the top.
        ProfileUi.setTextOrHide(txtTask3, next == null
                ? cur.optString("description", "") : next.optString("description", ""));

        // The details text is built once per profile reply, and the click listener is replaced on
        // every reply so it shows the latest data.
        String levelDetails = buildLevelDetails(cur, next);
        btnLevelDetails.setOnClickListener(view -> {
            androidx.appcompat.app.AlertDialog dialog = new com.google.android.material
                    .dialog.MaterialAlertDialogBuilder(cardLevel.getContext())
                    .setTitle(R.string.pr_level_details)
                    .setMessage(levelDetails)
                    .setPositiveButton(R.string.pr_close, null)
                    .show();
            if (dialog.getWindow() != null) {
                ProfileUi.applyFont(dialog.getWindow().getDecorView());
            }
        });
    }
    /**
     * Returns {current, next}. It keeps the object entries of levels, sorts them by minScore then
     * minDays ascending, then picks the current level by server id, then by score and days, and
     * finally falls back to the lowest level.
     */
    private JSONObject[] resolveUserLevels(
            JSONArray levels,
            JSONObject serverCurrent,
            long score,
            long days) {

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "========== RESOLVE START ==========");

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "ACCOUNT score=" + score
                        + " days=" + days);

        ArrayList<JSONObject> list =
                new ArrayList<>();

        for (int i = 0; i < levels.length(); i++) {

            JSONObject obj =
                    levels.optJSONObject(i);

            if (obj == null) {
                ShowLog.show("PROFILE_LEVEL_DEBUG",
                        "LEVEL[" + i + "] is NULL or not JSONObject");
                continue;
            }

            list.add(obj);

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "RAW_LEVEL[" + i + "]="
                            + obj.toString());
        }

        // Missing thresholds count as 0, so such levels sort first.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int scoreCompare = Long.compare(ProfileUi.jsonLong(a, "minScore", 0), ProfileUi.jsonLong(b, "minScore", 0));
                if (scoreCompare != 0) {
                    return scoreCompare;
                }
                return Long.compare(ProfileUi.jsonLong(a, "minDays", 0), ProfileUi.jsonLong(b, "minDays", 0));
            }
        });

        for (int i = 0; i < list.size(); i++) {

            JSONObject obj =
                    list.get(i);

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "SORTED[" + i + "]"
                            + " id="
                            + obj.optString(
                            "levelId",
                            obj.optString(
                                    "id",
                                    "")
                    )

                            + " name="
                            + obj.optString(
                            "name",
                            "")

                            + " minScore="
                            + ProfileUi.jsonLong(obj,
                            "minScore",
                            -1)

                            + " minDays="
                            + ProfileUi.jsonLong(obj,
                            "minDays",
                            -1));
        }

        // With no usable entries, the server's current level is kept and there is no next level.
        if (list.isEmpty()) {

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "ERROR: No valid levels found");

            return new JSONObject[]{
                    serverCurrent,
                    null
            };
        }

        int currentIndex = -1;

        // ======================================
        // 1) EXACT MATCH BY ID
        // ======================================

        if (serverCurrent != null) {

            // Ids come from levelId, falling back to id. An empty id never matches, so a server
            // current without an id falls through to the score check.
            String currentId =
                    serverCurrent.optString(
                            "levelId",
                            serverCurrent.optString(
                                    "id",
                                    ""
                            )
                    );

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "SERVER_CURRENT_ID="
                            + currentId);

            for (int i = 0; i < list.size(); i++) {

                JSONObject obj =
                        list.get(i);

                String itemId =
                        obj.optString(
                                "levelId",
                                obj.optString(
                                        "id",
                                        ""
                                )
                        );

                ShowLog.show("PROFILE_LEVEL_DEBUG",
                        "MATCH_CHECK"
                                + " index="
                                + i
                                + " itemId="
                                + itemId
                                + " currentId="
                                + currentId);

                if (!currentId.isEmpty()
                        && currentId.equals(itemId)) {

                    currentIndex = i;

                    ShowLog.show("PROFILE_LEVEL_DEBUG",
                            "MATCH_FOUND index="
                                    + i);

                    break;
                }
            }
        }

        // ======================================
        // 2) FALLBACK FROM SCORE + DAYS
        // ======================================

        if (currentIndex < 0
                && score >= 0) {

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "START CALCULATING LEVEL FROM SCORE/DAYS");

            // Skipped when the score is unknown or negative. The loop keeps the last index that
            // qualifies, so the highest sorted level meeting both thresholds wins; unknown days
            // qualify only for levels with no day requirement. For example, minScores 0, 100 and
            // 500 with score 320 give index 1.
            for (int i = 0; i < list.size(); i++) {

                JSONObject obj =
                        list.get(i);

                long minScore =
                        ProfileUi.jsonLong(obj, "minScore", 0);

                long minDays =
                        ProfileUi.jsonLong(obj, "minDays", 0);

                boolean enoughScore =
                        score >= minScore;

                boolean enoughDays =
                        minDays <= 0
                                || (days >= 0
                                && days >= minDays);

                ShowLog.show("PROFILE_LEVEL_DEBUG",
                        "ELIGIBILITY"
                                + " index="
                                + i
                                + " name="
                                + obj.optString("name", "")
                                + " scoreOk="
                                + enoughScore
                                + " daysOk="
                                + enoughDays
                                + " minScore="
                                + minScore
                                + " minDays="
                                + minDays);

                if (enoughScore && enoughDays) {

                    currentIndex = i;

                    ShowLog.show("PROFILE_LEVEL_DEBUG",
                            "QUALIFIED index="
                                    + i);
                }
            }
        }

        // ======================================
        // 3) EMERGENCY FALLBACK
        // ======================================

        if (currentIndex < 0) {

            ShowLog.show("PROFILE_LEVEL_DEBUG",
                    "FALLBACK TO FIRST LEVEL");

            // Nothing matched or qualified, so the lowest-sorted level becomes current.
            currentIndex = 0;
        }

        JSONObject cur =
                list.get(currentIndex);

        // The next level is simply the following entry in sorted order, or null at the top.
        JSONObject next =
                currentIndex + 1 < list.size()
                        ? list.get(
                        currentIndex + 1)
                        : null;

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "========== FINAL RESULT ==========");

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "CURRENT_INDEX="
                        + currentIndex
                        + " CURRENT_NAME="
                        + cur.optString(
                        "name",
                        "")
                        + " CURRENT_ID="
                        + cur.optString(
                        "levelId",
                        cur.optString(
                                "id",
                                "")
                )
        );

        ShowLog.show("PROFILE_LEVEL_DEBUG",
                "NEXT_NAME="
                        + (next == null
                        ? "NONE"
                        : next.optString(
                        "name",
                        ""))

                        + " NEXT_MIN_SCORE="
                        + (next == null
                        ? -1
                        : ProfileUi.jsonLong(
                        next,
                        "minScore",
                        -1))

                        + " NEXT_MIN_DAYS="
                        + (next == null
                        ? -1
                        : ProfileUi.jsonLong(
                        next,
                        "minDays",
                        -1))
        );

        return new JSONObject[]{
                cur,
                next
        };
    }

    /**
     * Joins the current and next level sections with blank lines, or adds the no-next-level text
     * when at the top.
     */
    private String buildLevelDetails(JSONObject current, JSONObject next) {

        StringBuilder builder = new StringBuilder();

        appendLevel(
                builder,
                current,
                R.string.pr_level_details_current);

        if (next != null) {

            appendLevel(
                    builder,
                    next,
                    R.string.pr_level_details_next);

        } else {

            builder.append("\n\n");
            builder.append(
                    getString(
                            R.string.pr_no_next_level));
        }

        return builder.toString();
    }
    /**
     * Adds a titled section: a blank line before it unless it is first, threshold lines only for
     * values of 0 or more, and the description after another blank line.
     */
    private void appendLevel(
            StringBuilder builder,
            JSONObject level,
            int titleRes) {

        if (builder.length() > 0) {
            builder.append("\n\n");
        }

        builder.append(
                getString(
                        titleRes,
                        ProfileUi.plainText(
                                level.optString(
                                        "name",
                                        ""
                                )
                        )
                )
        );

        long minScore =
                ProfileUi.jsonLong(
                        level,
                        "minScore",
                        -1
                );

        long minDays =
                ProfileUi.jsonLong(
                        level,
                        "minDays",
                        -1
                );

        if (minScore >= 0) {

            builder.append('\n');

            builder.append(
                    getString(
                            R.string.pr_level_min_score,
                            ProfileUi.number(
                                    minScore
                            )
                    )
            );
        }

        if (minDays >= 0) {

            builder.append('\n');

            builder.append(
                    getString(
                            R.string.pr_level_min_days,
                            ProfileUi.number(
                                    minDays
                            )
                    )
            );
        }

        String description =
                ProfileUi.plainText(
                        level.optString(
                                "description",
                                ""
                        )
                );

        if (description.length() > 0) {

            builder.append("\n\n");

            builder.append(
                    description
            );
        }
    }

    /**
     * Reads an array under key, falling back to fallbackKey when the first is absent or not an
     * array.
     */
    private JSONArray array(JSONObject object, String key, String fallbackKey) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? object.optJSONArray(fallbackKey) : value;
    }
    /**
     * Builds the reward list from the full catalogue when present, else the generic list, else the
     * owned list. Ownership is marked per item as known or unknown, and locked or not.
     */
    private ArrayList<UiRewardItem> parseRewards(JSONObject profile, boolean medals) {
        JSONArray full = medals
                ? array(profile, "medalsAll", "badgesAll")
                : array(profile, "giftsAll", "rewardsAll");
        JSONArray owned = medals
                ? array(profile, "medalsOwned", "accountMedals")
                : array(profile, "giftsOwned", "accountGifts");
        JSONArray fallback = medals
                ? array(profile, "badges", "medals")
                : array(profile, "gifts", "rewards");
        String idKey = medals ? "medalId" : "giftId";

        // Only positive ids, taken from the medalId or giftId key with id as a fallback, count as
        // owned.
        java.util.HashSet<Long> ownedIds = new java.util.HashSet<>();
        if (owned != null) {
            for (int i = 0; i < owned.length(); i++) {
                JSONObject item = owned.optJSONObject(i);
                long id = ProfileUi.jsonLong(item, idKey,
                        ProfileUi.jsonLong(item, "id", 0));
                if (id > 0) {
                    ownedIds.add(id);
                }
            }
        }

        // Without a catalogue or owned list the result is empty.
        JSONArray source = full != null ? full : fallback != null ? fallback : owned;
        ArrayList<UiRewardItem> result = new ArrayList<>();
        java.util.HashSet<Long> rendered = new java.util.HashSet<>();
        if (source == null) {
            return result;
        }

        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) {
                continue;
            }

            long id = ProfileUi.jsonLong(item, idKey, ProfileUi.jsonLong(item, "id", 0));
            // Repeated positive ids are skipped. Items with id 0 or less are never deduplicated.
            if (id > 0 && !rendered.add(id)) {
                continue;
            }

            boolean locked;
            boolean known;
            // Items from the owned list are known and unlocked. With an owned list and a positive
            // id, ownership is known and decided by membership. Otherwise only the item's own
            // locked flag can make it known.
            if (source == owned) {
                locked = false;
                known = true;
            } else if (owned != null && id > 0) {
                locked = !ownedIds.contains(id);
                known = true;
            } else if (item.has("locked") && !item.isNull("locked")) {
                Object rawLocked = item.opt("locked");
                // Only a boolean or the strings "true" and "false" count as known. For example,
                // "yes" leaves the item unknown and unlocked.
                known = rawLocked instanceof Boolean
                        || "true".equalsIgnoreCase(String.valueOf(rawLocked))
                        || "false".equalsIgnoreCase(String.valueOf(rawLocked));
                locked = known && item.optBoolean("locked", false);
            } else {
                locked = false;
                known = false;
            }

            // The icon comes from iconUrl, else icon. An empty value normalizes to null.
            String icon = item.optString("iconUrl", item.optString("icon", ""));
            result.add(new UiRewardItem(id,
                    ProfileUi.plainText(item.optString("title", "")),
                    ProfileUi.plainText(item.optString("description", "")),
                    normalizeIconUrl(icon), locked, known));
        }
        return result;
    }

    /**
     * Replaces the medal list with the freshly parsed one and re-renders;
     * applyGiftsFromProfileJson does the same for gifts.
     */
    void applyBadgesFromProfileJson(JSONObject profile) {
        // ---- badges/medals ----
        badgesAll.clear();
        badgesAll.addAll(parseRewards(profile, true));
        renderRewards(true);
    }

    void applyGiftsFromProfileJson(JSONObject profile) {
        // ---- gifts ----
        giftsAll.clear();
        giftsAll.addAll(parseRewards(profile, false));
        renderRewards(false);
    }

    /**
     * Only known, unlocked items appear in the row. Any unknown item switches the empty message to
     * the ownership-unknown text and hides the hint.
     */
    private void renderRewards(boolean medals) {
        ArrayList<UiRewardItem> all = medals ? badgesAll : giftsAll;
        ArrayList<UiRewardItem> visible = new ArrayList<>();
        boolean unknown = false;
        for (UiRewardItem item : all) {
            if (!item.ownershipKnown) unknown = true;
            else if (!item.locked) visible.add(item);
        }

        if (medals) {
            badgesAdapter.submit(visible);
        } else {
            giftsAdapter.submit(visible);
        }

        (medals ? badgesRecycler : giftsRecycler)
                .setVisibility(visible.isEmpty() ? View.GONE : View.VISIBLE);
        // The empty view shows exactly when no item is visible.
        rootView.findViewById(medals ? R.id.prEmptyBadges : R.id.prEmptyGifts)
                .setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
        (medals ? txtNoBadges : txtNoGifts).setText(unknown
                ? R.string.pr_ownership_unknown
                : medals ? R.string.pr_medals_empty : R.string.pr_gifts_empty);
        rootView.findViewById(medals ? R.id.prEmptyHintBadges : R.id.prEmptyHintGifts)
                .setVisibility(unknown ? View.GONE : View.VISIBLE);
        // Show-all is enabled whenever anything was parsed, even if none of it is visible, since
        // the sheet lists locked and unknown items too.
        View button = medals ? btnAllBadges : btnAllGifts;
        button.setEnabled(!all.isEmpty());
        button.setAlpha(all.isEmpty() ? 0.45f : 1f);
    }

    /**
     * Trimmed absolute http or https URLs are returned unchanged. Relative paths are joined to the
     * server address with exactly one slash: a slash on both sides drops one, and a slash on
     * neither side adds one.
     */
    String normalizeIconUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }

        String base = Variables.getServerAddress();
        if (base.endsWith("/") && url.startsWith("/")) {
            return base + url.substring(1);
        }
        if (!base.endsWith("/") && !url.startsWith("/")) {
            return base + "/" + url;
        }
        return base + url;
    }

    int safeInt(String value, int fallback) {
        long number = ProfileUi.parseLong(value, fallback);
        return number > Integer.MAX_VALUE || number < Integer.MIN_VALUE
                ? fallback : (int) number;
    }
    @Override
    public void onDestroyView() {
        // Bumped before anything else, so tasks and runnables that are already queued find their
        // generation stale.
        viewGeneration++;

        if (profileTask != null) {
            profileTask.cancel(true);
        }
        if (postsTask != null) {
            postsTask.cancel(true);
        }
        // Stops a pending avatar load from writing into a view that is going away.
        if (avatar != null && context != null) {
            Picasso.with(context).cancelRequest(avatar);
        }

        // Detaching the adapters releases their hold on the recycler views.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (badgesRecycler != null) {
            badgesRecycler.setAdapter(null);
        }
        if (giftsRecycler != null) {
            giftsRecycler.setAdapter(null);
        }

        // Resetting the flags keeps the next view's first load-more from being blocked by a
        // request that was cancelled here.
        profileLoading = false;
        postsLoading = false;
        // The view references are dropped, while posts, badgesAll, giftsAll and complete stay on
        // the fragment.
        rootView = null;
        refreshLayout = null;
        scrollView = null;
        recyclerView = null;
        badgesRecycler = null;
        giftsRecycler = null;
        avatar = null;
        fab = null;
        completeProfileButton = null;
        nameFamily = null;
        bio = null;
        points = null;
        postCounts = null;
        totalRank = null;
        weekRank = null;
        noPost = null;
        btnShowMore = null;
        profileLevel = null;
        levelProgressLabel = null;
        postsEmptyCard = null;
        cardLevel = null;
        txtLevelTitle = null;
        txtLevelNext = null;
        progressLevel = null;
        txtTask1 = null;
        txtTask2 = null;
        txtTask3 = null;
        btnLevelDetails = null;
        cardBadges = null;
        cardGifts = null;
        btnAllBadges = null;
        btnAllGifts = null;
        txtNoBadges = null;
        txtNoGifts = null;
        adapter = null;
        badgesAdapter = null;
        giftsAdapter = null;
        profileTask = null;
        postsTask = null;
        layoutManager = null;
        context = null;
        super.onDestroyView();
    }
}
