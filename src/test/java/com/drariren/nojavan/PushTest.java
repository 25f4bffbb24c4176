/*
 * Feeds Firebase data messages to NotificationService and checks the notifications it posts and
 * the screens their taps start. deliver runs onMessageReceived on a separate thread and joins it.
 * tap inflates a notification's custom contentView and clicks its item view, and
 * Screens.nextStarted then yields the intent that tap fired. Notifications are fetched by the id
 * their message carried, so each test can post a second one and still reach the first.
 */
package com.drariren.nojavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drariren.nojavan.Services.NotificationService;
import com.drariren.nojavan.activities.MyMessagesActivity;
import com.drariren.nojavan.activities.TextContentViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: "message" and "content" data messages post notifications whose taps open their screens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void aMessagePushOpensMyMessagesAndAContentPushOpensItsViewerEachAfterANewerOne() throws Exception {
        Screens.server();
        Screens.signIn(1, "09120000001", "1234");
        Application app = RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is granted on the application shadow before any message is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationService service = Robolectric.setupService(NotificationService.class);

        deliver(service, new RemoteMessage.Builder("123@fcm.googleapis.com").addData("type", "message")
                .addData("id", "7").addData("title", "پاسخ پشتیبانی").addData("desc", "<b>پاسخ</b> تیکت شما آمد").build());
        // A second message with id 8 arrives before the first is tapped, yet notification 7 must
        // still keep its own title and target.
        deliver(service, new RemoteMessage.Builder("123@fcm.googleapis.com").addData("type", "message")
                .addData("id", "8").addData("title", "پیام تازه").addData("desc", "پیام دوم").build());
        View message = tap(shadowOf(manager).getNotification(7));
        assertEquals("پاسخ پشتیبانی", ((TextView) message.findViewById(R.id.notifTitle)).getText().toString());
        Intent open = Screens.nextStarted();
        assertEquals(MyMessagesActivity.class.getName(), open.getComponent().getClassName());
        // The opening intent carries the notification id as notifId. Once MyMessagesActivity is
        // launched with it, notification 7 is gone from the manager.
        assertEquals(7, open.getIntExtra("notifId", 0));
        MyMessagesActivity messages = Screens.launch(open);
        assertNull(shadowOf(manager).getNotification(7));
        assertTrue(Screens.waitFor(() -> Screens.text(messages).contains("مشکل پخش ویدیو")));

        deliver(service, new RemoteMessage.Builder("123@fcm.googleapis.com").addData("type", "content")
                .addData("contentType", "text").addData("contentId", "104").addData("title", "مطلب تازه")
                .addData("desc", "text").addData("pic", "/files/pic_red.jpg").build());
        // Content pushes are posted under their contentId, so 104 and 108 coexist. Tapping 104
        // must start TextContentViewActivity with "104" as a string id extra.
        deliver(service, new RemoteMessage.Builder("123@fcm.googleapis.com").addData("type", "content")
                .addData("contentType", "text").addData("contentId", "108").addData("title", "مطلب دوم")
                .addData("desc", "text").addData("pic", "/files/pic_red.jpg").build());
        View content = tap(shadowOf(manager).getNotification(104));
        assertEquals("مطلب تازه", ((TextView) content.findViewById(R.id.notifTitle)).getText().toString());
        Intent read = Screens.nextStarted();
        assertEquals(TextContentViewActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("104", read.getStringExtra("id"));
        TextContentViewActivity viewer = Screens.launch(read);
        assertTrue(Screens.waitFor(() -> Screens.text(viewer).contains("درباره کتاب خوانی")));
    }

    @Test
    public void aContentPushShowsItsDescription() throws Exception {
        Screens.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        deliver(Robolectric.setupService(NotificationService.class), new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("type", "content").addData("contentType", "video").addData("contentId", "101").addData("title", "ویدیوی تازه")
                .addData("desc", "<b>قسمت دوم</b> منتشر شد").addData("pic", "/files/pic_red.jpg").build());
        View content = tap(shadowOf(manager).getNotification(101));
        // The <b> markup in desc must not show as text: notifText holds only the plain words.
        assertEquals("قسمت دوم منتشر شد", ((TextView) content.findViewById(R.id.notifText)).getText().toString());
    }

    /** Delivers a data message on a worker thread, as the messaging service does. */
    static void deliver(NotificationService service, RemoteMessage m) throws InterruptedException {
        // join waits at most 15000 ms and returns even if delivery is still running; in that case
        // the later notification lookup finds nothing.
        Thread t = new Thread(() -> service.onMessageReceived(m));
        t.start();
        t.join(15000);
    }

    /** Shows the notification's custom view and taps it. */
    static View tap(Notification n) {
        assertNotNull(n);
        // Applies the RemoteViews to a new FrameLayout parent to get real views. The assertNotNull
        // above it fails first if nothing was posted under the id.
        View v = n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        v.findViewById(R.id.item).performClick();
        return v;
    }
}
