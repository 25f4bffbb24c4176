package com.drariren.nojavan.activities;

import com.drariren.nojavan.Adapters.CommentAdapter;
import com.drariren.nojavan.R;

/**
 * The comment thread of one content item (extra "id"), with replies. Listing and sending are
 * PublicCommentActivity's; this adds the reply buttons and sets repId from the clicked comment.
 */
public class CommentsActivity extends PublicCommentActivity {

    @Override
    void initRecyclerView() {
        super.initRecyclerView();
        // The two-argument adapter shows the reply button. The list task fills this field's
        // adapter when it returns, after this swap.
        adapter = new CommentAdapter(context, comments);
        recyclerView.setAdapter(adapter);
    }

    public void replayComment(int position) {
        repId = comments.get(position).id;
        commentComntent.setHint(String.format(getString(R.string.inReplayTo), comments.get(position).name));
        commentComntent.requestFocus();
    }
}
