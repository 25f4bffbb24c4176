/*
 * Shows another user's profile: after checking the "id" extra, it runs two independent background
 * requests, one for profile details and one for paged post lists, each sent with the session
 * account id, the password and the coded user id. The profile reply fills the name, bio,
 * statistics, level, medals and avatar. Each post page is appended to a list that the one-column
 * grid adapter shares. Both replies update shared flags (loading, loaded, failed, has-more, known
 * post count) and end in renderPostState, which sets the progress, error, empty and button views
 * from those flags. onDestroy sets destroyed and cancels both tasks so late replies are dropped.
 */
package com.drariren.nojavan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drariren.nojavan.Adapters.GridPostAdapter;
import com.drariren.nojavan.Classes.Post;
import com.drariren.nojavan.Classes.ProfileUi;
import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Coding;
import com.drariren.nojavan.Tools.ConnectToNet;
import com.drariren.nojavan.Tools.ImageCaching;
import com.drariren.nojavan.Tools.SessionManager;
import com.drariren.nojavan.Tools.Variables;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewProfileActivity extends AppCompatActivity {

    /**
     * Each request asks for offsets nextOffset to nextOffset + PAGE_SIZE. A reply longer than this
     * counts as a failure, and only a page of exactly this size allows another page.
     */
    private static final int PAGE_SIZE = 6;

    /**
     * Immutable medal entry; title is shown under the tile and used as the icon's content
     * description, and a drawableRes of 0 keeps the layout's default icon.
     */
    public static final class EarnedMedal {
        public final String title;
        public final int drawableRes;

        public EarnedMedal(String title, int drawableRes) {
            this.title = title;
            this.drawableRes = drawableRes;
        }
    }

    /**
     * Backing list shared with the adapter; it only grows and new items are announced with ranged
     * insert notifications, so it must stay the same instance.
     */
    private final ArrayList<Post> posts = new ArrayList<>();
    private final ArrayList<EarnedMedal> earnedMedals = new ArrayList<>();
    private Activity context;
    private String id;
    private ImageView avatar;
    private TextView nameFamily, bio, level, postCounts, postError,
            statsPostCount, points, weekRank, totalRank, noPost;
    private Button showMore;
    private View profileError, postProgress, medalCard;
    private LinearLayout medalRow;
    private RecyclerView recyclerView;
    private GridPostAdapter adapter;

    /**
     * Non-null while a profile request runs; loadProfile uses it to ignore repeated taps on the
     * error view.
     */
    private ProfileTask profileTask;
    private PostsTask postsTask;
    /**
     * Offset of the next page: the offset the last page asked for plus the number of posts it
     * returned.
     */
    private int nextOffset;
    /**
     * -1 until known; the profile's postCount sets it, otherwise a page's "count" raised to at
     * least nextOffset.
     */
    private int totalCount = -1;
    private int profilePostCount = -1;
    /**
     * Once the profile reply sets this, page counts no longer change totalCount, and hasMorePosts
     * also requires nextOffset < totalCount.
     */
    private boolean profilePostCountKnown;
    private boolean lastPageFull;
    private boolean postsLoaded;
    private boolean postsFailed;
    private boolean loadingPosts;
    private boolean hasMorePosts;
    /**
     * Set in onDestroy; alive() checks it together with isFinishing so task callbacks after
     * leaving touch no views.
     */
    private boolean destroyed;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        context = this;
        id = getIntent().getStringExtra("id");
        // Accepts only digit strings with at least one non-zero digit, e.g. "0042" passes while
        // "000" or "12a" fails; failure shows a toast and closes before any view is bound.
        if (TextUtils.isEmpty(id) || !id.matches("[0-9]+") || !id.matches(".*[1-9].*")) {
            Toast.makeText(this, R.string.vp_invalid_user, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        ChangeFont.setFont(context, getWindow().getDecorView(), "sans.ttf");

        avatar = findViewById(R.id.imageProfile);
        nameFamily = findViewById(R.id.name);
        bio = findViewById(R.id.bio);
        level = findViewById(R.id.vpLevel);
        postCounts = findViewById(R.id.postCount);
        // renderPostState keeps this hidden; the count is shown in statsPostCount instead.
        postCounts.setVisibility(View.GONE);
        statsPostCount = findViewById(R.id.vpStatsPostCount);
        points = findViewById(R.id.points);
        weekRank = findViewById(R.id.weeklyRank);
        totalRank = findViewById(R.id.totalRank);
        noPost = findViewById(R.id.noPost);
        postError = findViewById(R.id.vpPostError);
        profileError = findViewById(R.id.vpProfileError);
        showMore = findViewById(R.id.showMore);
        postProgress = findViewById(R.id.vpPostProgress);
        medalCard = findViewById(R.id.vpMedalCard);
        medalRow = findViewById(R.id.vpMedalRow);

        findViewById(R.id.vpBack).setOnClickListener(view -> finish());
        // Tapping the profile error retries; loadProfile ignores the tap while a request is in
        // flight.
        profileError.setOnClickListener(view -> loadProfile());
        // Also acts as retry after a failed page, since getPost then clears postsFailed.
        showMore.setOnClickListener(view -> getPost());
        findViewById(R.id.vpAllMedals).setOnClickListener(view -> showAllMedals());

        recyclerView = findViewById(R.id.postRecycler);
        // One column with isLayoutRTL forced true, so items are laid out right-to-left whatever
        // the device locale.
        GridLayoutManager lm = new GridLayoutManager(context, 1) {
            @Override
            protected boolean isLayoutRTL() {
                return true;
            }
        };
        recyclerView.setLayoutManager(lm);
        // The list scrolls with the enclosing page rather than by itself.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new GridPostAdapter(context, posts, 1);
        recyclerView.setAdapter(adapter);

        // Both requests start together; renderPostState reads flags from both replies, so either
        // may arrive first.
        loadProfile();
        getPost();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Cancelling, plus the alive() checks in onPostExecute, means replies after this point
        // change nothing.
        if (profileTask != null) profileTask.cancel(true);
        if (postsTask != null) postsTask.cancel(true);
        if (avatar != null) Picasso.with(this).cancelRequest(avatar);
        super.onDestroy();
    }

    private boolean alive() { return !destroyed && !isFinishing(); }

    /**
     * Shared parameters in fixed order: account id, password, coded profile id; callers may append
     * more after these.
     */
    private ConnectToNet request(String method) {
        ConnectToNet net = new ConnectToNet();
        net.setMethod(method, true);
        net.setParametrs(SessionManager.getAccountId(true));
        net.setParametrs(SessionManager.getPass(true));
        net.setParametrs(Coding.getCoded(id));
        return net;
    }

    private void loadProfile() {
        if (!alive() || profileTask != null) return;
        profileError.setVisibility(View.GONE);
        profileTask = new ProfileTask();
        profileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request("getProfileDetail"));
    }

    private class ProfileTask extends AsyncTask<ConnectToNet, Void, String> {
        @Override
        protected String doInBackground(ConnectToNet... nets) {
            // Any exception becomes null, which onPostExecute turns into the error view.
            try { return nets[0].getResult(); }
            catch (Exception e) { return null; }
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before the alive check so a later loadProfile is not blocked.
            profileTask = null;
            if (!alive()) return;
            try {
                if (result == null) throw new JSONException("Empty response");
                JSONObject object = new JSONObject(result);
                // A reply without a boolean "result" also ends in the catch and shows the retry
                // view.
                if (!object.getBoolean("result")) throw new JSONException("Profile rejected");

                // Missing parts decode to "", so a missing family leaves just the name after trim.
                String name = (decode(object, "name") + " " + decode(object, "family")).trim();
                nameFamily.setText(name);
                String bioText = decode(object, "bio");
                bio.setText(bioText);
                bio.setVisibility(TextUtils.isEmpty(bioText) ? View.GONE : View.VISIBLE);
                bindStatistic(points, decode(object, "points"));
                bindStatistic(weekRank, decode(object, "weekRate"));
                bindStatistic(totalRank, decode(object, "totalRate"));
                // Only a non-null, non-negative postCount is used; it then fixes the shown count
                // and totalCount and recomputes hasMorePosts.
                if (object.has("postCount") && !object.isNull("postCount")) {
                    int profileCount = object.optInt("postCount", -1);
                    if (profileCount >= 0) {
                        profilePostCountKnown = true;
                        profilePostCount = profileCount;
                        totalCount = profileCount;
                        updateHasMorePosts();
                    }
                }
                bindVerifiedExtras(object);
                loadAvatar(object);
                // Refreshes the statistics post count, since profilePostCountKnown may have just
                // changed.
                renderPostState();
            } catch (Exception e) {
                profileError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns "" for a missing or empty key and Coding.DecodeV of the value otherwise, so callers
     * can test the result with isEmpty.
     */
    private String decode(JSONObject object, String key) {
        String value = object.optString(key, "");
        if (TextUtils.isEmpty(value)) return "";
        return Coding.DecodeV(value);
    }

    private void bindStatistic(TextView target, String value) {
        target.setText(TextUtils.isEmpty(value) ? getString(R.string.pr_unknown_value) : value);
    }

    /**
     * "mf" defaults to 1 (boy icon) and any other value picks the girl icon; this fallback is
     * shown first and used as placeholder and error image. A file id of "" or "0" keeps the
     * fallback. A cached file is loaded from disk; otherwise the "avatar" path is joined to the
     * UGC server address, passed with 2 to ImageCaching.getThumb, shown, then cached under fileId.
     */
    private void loadAvatar(JSONObject object) {
        int fallback = object.optInt("mf", 1) == 1 ? R.drawable.ic_boy
                : R.drawable.ic_girl;
        avatar.setImageResource(fallback);
        String fileId = decode(object, "feId");
        if (TextUtils.isEmpty(fileId) || "0".equals(fileId)) return;
        if (ImageCaching.isCached(fileId)) {
            Picasso.with(context).load(ImageCaching.getImageFile(fileId))
                    .placeholder(fallback).error(fallback).into(avatar);
            return;
        }
        String avatarUrl = decode(object, "avatar");
        if (TextUtils.isEmpty(avatarUrl)) return;
        String url = ImageCaching.getThumb(Variables.getUGCServerAddress()
                + avatarUrl, 2);
        Picasso.with(context).load(url).placeholder(fallback).error(fallback).into(avatar);
        new ImageCaching().cacheImage(url, fileId);
    }

    /**
     * The level name comes from level.current, falling back to top-level currentLevel; neither
     * gives "", which hides the level view. Medals are always cleared here, so the medal card
     * stays hidden after a profile load.
     */
    private void bindVerifiedExtras(JSONObject object) {
        JSONObject levelObject = object.optJSONObject("level");
        JSONObject current = levelObject == null ? null
                : levelObject.optJSONObject("current");
        if (current == null) current = object.optJSONObject("currentLevel");
        setProfileLevel(current == null ? "" : ProfileUi.plainText(
                current.optString("name", "")));
        setEarnedMedals(null);
    }

    public void setProfileLevel(String title) {
        level.setText(title);
        level.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the non-null entries and rebuilds the preview row with at most four equal-width
     * tiles; "all medals" is shown only for more than four, and an empty or null list hides the
     * card.
     */
    public void setEarnedMedals(List<EarnedMedal> medals) {
        earnedMedals.clear();
        if (medals != null) for (EarnedMedal medal : medals) if (medal != null) earnedMedals.add(medal);
        medalRow.removeAllViews();
        medalCard.setVisibility(earnedMedals.isEmpty() ? View.GONE : View.VISIBLE);
        int preview = Math.min(4, earnedMedals.size());
        for (int i = 0; i < preview; i++) {
            View tile = medalTile(earnedMedals.get(i), medalRow);
            medalRow.addView(tile, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        findViewById(R.id.vpAllMedals).setVisibility(earnedMedals.size() > 4
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Inflated without attaching; the caller adds it with its own equal-weight layout params.
     */
    private View medalTile(EarnedMedal medal, LinearLayout parent) {
        View tile = LayoutInflater.from(this).inflate(R.layout.vp_medal_item, parent, false);
        ((TextView) tile.findViewById(R.id.vpMedalTitle)).setText(medal.title);
        ImageView icon = tile.findViewById(R.id.vpMedalIcon);
        if (medal.drawableRes != 0) icon.setImageResource(medal.drawableRes);
        icon.setContentDescription(medal.title);
        ChangeFont.setFont(context, tile, "sans.ttf");
        return tile;
    }

    /**
     * Three tiles per row inside a scrolling dialog; e.g. 7 medals give rows of 3, 3 and 1, the
     * last padded with two empty views so its tile keeps the same width.
     */
    private void showAllMedals() {
        if (earnedMedals.isEmpty()) return;
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp converted to pixels.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        for (int i = 0; i < earnedMedals.size(); i += 3) {
            LinearLayout row = new LinearLayout(this);
            // Tiles fill from the right, matching the post grid's direction.
            row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            content.addView(row);
            for (int j = 0; j < 3; j++) {
                if (i + j < earnedMedals.size()) {
                    row.addView(medalTile(earnedMedals.get(i + j), row),
                            new LinearLayout.LayoutParams(0,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                } else {
                    row.addView(new View(this), new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.vp_medals)
                .setView(scroll)
                .setPositiveButton(R.string.vp_close, null)
                .create();
        dialog.show();
        // Fonts are applied after show because the dialog's views exist only then.
        ChangeFont.setFont(context, dialog.getWindow().getDecorView(), "sans.ttf");
    }

    private void getPost() {
        // Skips while a page is loading, and after a successful load with no more pages; after a
        // failure it runs again as a retry.
        if (!alive() || loadingPosts || (postsLoaded && !postsFailed && !hasMorePosts)) {
            return;
        }
        loadingPosts = true;
        postsFailed = false;
        // Shows progress and disables the button before the request goes out.
        renderPostState();
        ConnectToNet net = request("getPostList");
        // Page bounds follow the shared parameters: start and end offset, e.g. 6 and 12 for the
        // second page.
        net.setParametrs(String.valueOf(nextOffset));
        net.setParametrs(String.valueOf(nextOffset + PAGE_SIZE));
        // The task keeps the offset it asked for, and nextOffset is computed from that.
        postsTask = new PostsTask(nextOffset);
        postsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, net);
    }

    private class PostsTask extends AsyncTask<ConnectToNet, Void, String> {
        private final int requestedOffset;

        PostsTask(int offset) { requestedOffset = offset; }

        @Override
        protected String doInBackground(ConnectToNet... nets) {
            try { return nets[0].getResult(); }
            catch (Exception e) { return null; }
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first; if the activity is gone, loadingPosts stays set but nothing is drawn.
            postsTask = null;
            if (!alive()) return;
            loadingPosts = false;
            try {
                if (result == null) throw new JSONException("Empty response");
                JSONObject object = new JSONObject(result);
                if (!object.getBoolean("result")) throw new JSONException("Posts rejected");

                int returnedCount = object.optInt("count", -1);
                // "posts" may be a real array or a string holding array text; a missing or empty
                // value gives an empty page.
                JSONArray postArray = object.optJSONArray("posts");
                if (postArray == null) {
                    String legacyPosts = object.optString("posts", "");
                    postArray = TextUtils.isEmpty(legacyPosts)
                            ? new JSONArray() : new JSONArray(legacyPosts);
                }
                // More than PAGE_SIZE items fails the page and nothing is appended.
                if (postArray.length() > PAGE_SIZE) throw new JSONException("Unexpected page size");
                ArrayList<Post> page = new ArrayList<>();
                for (int i = 0; i < postArray.length(); i++) {
                    JSONObject post = postArray.optJSONObject(i);
                    // Entries may also be JSON text strings instead of objects.
                    if (post == null) post = new JSONObject(postArray.getString(i));
                    page.add(new Post(post));
                }
                // Index of the first new item, used for the ranged insert notification.
                int first = posts.size();
                posts.addAll(page);
                nextOffset = requestedOffset + page.size();
                // Example: requestedOffset 6 with 4 posts gives nextOffset 10; a "count" of 8 with
                // no profile count makes totalCount 10.
                if (!profilePostCountKnown && returnedCount >= 0) {
                    totalCount = Math.max(returnedCount, nextOffset);
                }
                // Only a full page means more posts may follow.
                lastPageFull = page.size() == PAGE_SIZE;
                postsLoaded = true;
                postsFailed = false;
                updateHasMorePosts();
                if (!page.isEmpty()) adapter.notifyItemRangeInserted(first, page.size());
            } catch (Exception e) {
                // addAll runs only after every item parses, so a failed page appends nothing and
                // leaves nextOffset unchanged; retry requests the same page.
                postsFailed = true;
            }
            renderPostState();
        }
    }

    /**
     * No more pages before any page loads or after a short page. After a full page more are
     * assumed unless the profile count is known, then only while nextOffset < totalCount, e.g. 12
     * of 12 stops.
     */
    private void updateHasMorePosts() {
        if (!postsLoaded || !lastPageFull) {
            hasMorePosts = false;
            return;
        }
        hasMorePosts = !profilePostCountKnown || nextOffset < totalCount;
    }

    /**
     * Called before each page request, after each page reply and after the profile reply, so every
     * post-section view follows the current flags.
     */
    private void renderPostState() {
        postProgress.setVisibility(loadingPosts ? View.VISIBLE : View.GONE);
        postError.setVisibility(postsFailed ? View.VISIBLE : View.GONE);
        noPost.setVisibility(postsLoaded && !postsFailed && !loadingPosts
                && posts.isEmpty() ? View.VISIBLE : View.GONE);
        postCounts.setVisibility(View.GONE);
        statsPostCount.setText(profilePostCountKnown
                ? getString(R.string.vp_stat_number, profilePostCount)
                : getString(R.string.pr_unknown_value));
        // Shown for retry after a failure or when more pages exist; disabled and labelled loading
        // while a request runs.
        boolean showButton = postsFailed || (postsLoaded && hasMorePosts);
        showMore.setVisibility(showButton ? View.VISIBLE : View.GONE);
        showMore.setEnabled(!loadingPosts);
        showMore.setText(loadingPosts ? R.string.vp_loading
                : postsFailed ? R.string.vp_retry : R.string.vp_more);
    }
}
