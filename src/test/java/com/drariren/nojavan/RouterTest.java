/*
 * Checks that a content link shared from the app reaches RouterActivity through the package
 * manager's intent filters, for each of six content kinds. It then checks that RouterActivity
 * starts the matching viewer, with the content id in the extra that viewer reads. Robolectric's
 * started-activity queue is drained one intent per check, so each assertion reads the intent the
 * router has just started. After the loop, the last router is paused and resumed, as on a return
 * from its viewer. It must then start the main screen and finish.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.drariren.nojavan.activities.AudioPlayerActivity;
import com.drariren.nojavan.activities.GraphicContentViewActivity;
import com.drariren.nojavan.activities.MainActivity;
import com.drariren.nojavan.activities.MeetingContentViewActivity;
import com.drariren.nojavan.activities.PicContentViewActivity;
import com.drariren.nojavan.activities.RouterActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.drariren.nojavan.activities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J16: a shared content link opens the matching viewer. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Test
    public void aSharedLinkOfEachKindOpensItsViewerThenReturnsToMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Each row is {query key, content id, expected viewer, extra name}. The two players read
        // "contentId", while the other viewers read "id".
        Object[][] kinds = {
                {"video", "101", VideoPlayerActivity.class, "contentId"},
                {"audio", "103", AudioPlayerActivity.class, "contentId"},
                {"text", "104", TextContentViewActivity.class, "id"},
                {"pic", "105", PicContentViewActivity.class, "id"},
                {"graphic", "106", GraphicContentViewActivity.class, "id"},
                {"meeting", "107", MeetingContentViewActivity.class, "id"}};
        // This is declared outside the loop so that the last router built, the meeting one, is the
        // one paused and resumed afterwards.
        ActivityController<RouterActivity> router = null;
        for (Object[] k : kinds) {
            // The link as ContentButtonFragment shares it.
            String link = app.getString(R.string.server_address) + "/showContent?" + k[0] + "&ctyu=" + k[1];
            // An intent's categories must all appear in a filter for it to match, so only filters
            // that declare BROWSABLE, as links opened from a browser need, can match this intent.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            boolean routed = false;
            // The query may return several handlers. The |= makes the result true if any of them
            // is the router, whatever their order.
            for (ResolveInfo r : app.getPackageManager().queryIntentActivities(view, 0))
                routed |= r.activityInfo.name.equals(RouterActivity.class.getName());
            // The link is the failure message, so a failure names the kind that did not route.
            assertTrue(link, routed);

            // setup() runs create, start and resume, and the router starts its viewer during them.
            router = Robolectric.buildActivity(RouterActivity.class, view).setup();
            Intent next = Screens.nextStarted();
            assertEquals(link, ((Class<?>) k[2]).getName(), next.getComponent().getClassName());
            // The id row value is a String, so the router must pass the id as a string extra; an
            // int extra would read as null here.
            assertEquals(link, k[1], next.getStringExtra((String) k[3]));
        }
        // Back from the viewer, the router opens the main screen and closes.
        router.pause().resume();
        // The pause and resume above stand for coming back from the viewer; only then does the
        // router start the main screen.
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(router.get().isFinishing());
    }
}
