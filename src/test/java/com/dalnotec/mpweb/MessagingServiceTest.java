/*
 * Calls MessagingService directly, as the push service would, while a WebViewActivity built by
 * WebViewActivityTest.start is running, and reads the last JavaScript its web view evaluated.
 * pageAfterIdle drains the main looper before reading, so work posted to the main thread has
 * reached the web view by the time of the check. The service is never bound to the activity; the
 * two tests rely only on the activity's lifecycle state when each call is made.
 */
package com.dalnotec.mpweb;

import static com.dalnotec.mpweb.WebViewActivityTest.start;
import static com.dalnotec.mpweb.WebViewActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Created on its own with create() only; the tests call its callbacks directly.
     */
    private final MessagingService service = Robolectric.buildService(MessagingService.class).create().get();

    private static String pageAfterIdle(WebViewActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return web(activity).getLastEvaluatedJavascript();
    }

    @Test
    public void pushMessageReachesThePageEscapedWhileStarted() {
        ActivityController<WebViewActivity> controller = start(null);
        // Quotes and backslashes come out escaped inside JavaScript string literals: Say "hi"
        // becomes Say \"hi\" and C:\temp becomes C:\\temp. The data keys url, fromUserId and
        // messageId fill the last three arguments in that order.
        service.onMessageReceived(new RemoteMessage("Say \"hi\"", "C:\\temp", Map.of("url", "?m=1", "fromUserId", "7", "messageId", "9")));
        assertEquals("javascript:Utility.Messaging.displayMessage(\"Say \\\"hi\\\"\", \"C:\\\\temp\", \"?m=1\", \"7\", \"9\")",
                pageAfterIdle(controller.get()));

        service.onMessageReceived(new RemoteMessage("t", "b", Map.of()));
        // Missing data keys become empty strings, not null.
        assertEquals("javascript:Utility.Messaging.displayMessage(\"t\", \"b\", \"\", \"\", \"\")", pageAfterIdle(controller.get()));

        // With no notification part, title and body become empty strings too, as the expected call
        // shows.
        service.onMessageReceived(new RemoteMessage(Map.of("messageId", "10"))); // data only
        assertEquals("javascript:Utility.Messaging.displayMessage(\"\", \"\", \"\", \"\", \"10\")", pageAfterIdle(controller.get()));

        controller.pause().stop();
        service.onMessageReceived(new RemoteMessage("late", "b", Map.of()));
        // Once the activity is paused and stopped, the late message never reaches the page: the
        // last evaluated script is still the data-only call from before.
        assertEquals("javascript:Utility.Messaging.displayMessage(\"\", \"\", \"\", \"\", \"10\")", pageAfterIdle(controller.get()));
    }

    @Test
    public void tokenIsSentOnceAndANewTokenIsSentAgain() {
        WebViewActivity activity = start(null).get();
        ScanJsInterface page = (ScanJsInterface) web(activity).getJavascriptInterface("JsInterface");
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        page.getMessagingToken();
        // The first request sends the token that FirebaseInstanceId hands out.
        assertEquals("javascript:Utility.Messaging.sendTokenToServer(\"" + token + "\")", pageAfterIdle(activity));

        page.getMessagingToken();
        // A second request does not resend the token; the page gets a notification status call
        // instead.
        assertEquals("javascript:Utility.Messaging.notificationStatus(\"true\")", pageAfterIdle(activity));

        service.onNewToken("fresh-token");
        // A token given to onNewToken is sent again, even though a token was already sent.
        assertEquals("javascript:Utility.Messaging.sendTokenToServer(\"fresh-token\")", pageAfterIdle(activity));
    }
}
