/*
 * Checks that the help screen's WebView is pointed at server_address plus "/web/guest/help" with
 * JavaScript enabled, then requests that same URL itself to show that the stub server answers it
 * with a page containing the expected text.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drariren.nojavan.activities.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J11 help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void theHelpScreenLoadsTheServersHelpPage() throws Exception {
        Screens.server();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.helpWebView);
        // The shadow records the URL without fetching it, hence the separate HTTP request below.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(help.getString(R.string.server_address) + "/web/guest/help", url);
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The page is fetched directly and read as UTF-8, since the expected text is not ASCII.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("راهنما"));
        }
    }
}
