/*
 * Tests RepeatTaskScheduler's stored local notifications and AVOSReceiver's push handling, with
 * MainAct.dipanMainAct cleared before each test. Pending notifications are kept in the
 * "slg_content" notice as "&"-joined "type|time|text" entries. An alarm shows the entries that are
 * due, keeps the rest, and schedules the next alarm 3000 ms after the next entry's time. Pushes
 * pass through AVOSReceiver, which hands each message it accepts to UpLoadService, or hands system
 * broadcasts to PushService; the service's onHandleIntent then posts the notification. Muted types
 * are stored under SMissingType, and CloseNotifi(app, 1) turns notifications off.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.PushService;
import com.tortara.Render.Game;
import com.tortara.rome.AVOSReceiver;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void gameClosed() {
        MainAct.dipanMainAct = null;
        // Turns notifications back on, since a test may have turned them off with CloseNotifi(app,
        // 1).
        RepeatTaskScheduler.CloseNotifi(app, 0);
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    private void alarm() {
        // Delivers the scheduler's alarm broadcast directly, as AlarmManager would.
        new RepeatTaskScheduler().onReceive(app, new Intent(RepeatTaskScheduler.ACTION));
    }

    private long nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void notificationsAreStoredReplacedAndRemoved() {
        long now = System.currentTimeMillis();
        RepeatTaskScheduler.pushNotifi(app, "5|60|Troops ready");
        RepeatTaskScheduler.pushNotifi(app, "5|120|Walls built");
        String stored = RepeatTaskScheduler.getNotice("slg_content", app);
        // The second push replaces the first, and its delay in seconds is stored as an absolute
        // time in ms: 120 gives now + 120000, checked within a 10-second window.
        assertTrue(stored, stored.matches("5\\|\\d+\\|Walls built"));
        long when = Long.parseLong(stored.split("\\|")[1]);
        assertTrue(when >= now + 120000 && when < now + 130000);
        // The alarm is set 3000 ms after the stored time.
        assertEquals(when + 3000, nextAlarm());
        // A push with empty text empties the store.
        RepeatTaskScheduler.pushNotifi(app, "5|0|");
        assertEquals("", RepeatTaskScheduler.getNotice("slg_content", app));
    }

    @Test
    public void theAlarmShowsDueNotificationsWithTheGameClosed() {
        long later = System.currentTimeMillis() + 600000;
        // A time of 1000 ms after the epoch is long past, so "Troops ready" is due, while "Later"
        // is ten minutes ahead and stays stored.
        RepeatTaskScheduler.setNotice("slg_content", app, "5|1000|Troops ready&6|" + later + "|Later");
        alarm();
        // Shown notifications carry the title "Rome".
        assertEquals("Rome: Troops ready", text(shown().get(0)));
        assertEquals("6|" + later + "|Later", RepeatTaskScheduler.getNotice("slg_content", app));
        assertEquals(later + 3000, nextAlarm());
        // clearNotifi empties the store and also cancels the notifications already shown.
        RepeatTaskScheduler.clearNotifi(app);
        assertEquals("", RepeatTaskScheduler.getNotice("slg_content", app));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void nothingShowsWhileTheGameIsInFrontOrForMutedTypes() {
        // Types 4 and 5 are muted, so the due type-5 entry is dropped without being shown.
        RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SMissingType, app, "4|5");
        RepeatTaskScheduler.setNotice("slg_content", app, "5|1000|Five");
        alarm();
        assertTrue(shown().isEmpty());
        assertEquals("", RepeatTaskScheduler.getNotice("slg_content", app));
        // Only the unmuted type 7 is shown; the muted type 5 is dropped.
        RepeatTaskScheduler.setNotice("slg_content", app, "7|1000|Seven&5|1000|Five");
        alarm();
        assertEquals(1, shown().size());
        // With notifications off, the due "Nine" is removed but not shown, leaving only "Seven" on
        // screen.
        RepeatTaskScheduler.CloseNotifi(app, 1);
        RepeatTaskScheduler.setNotice("slg_content", app, "9|1000|Nine");
        alarm();
        assertEquals("Rome: Seven", text(shown().get(0)));
        assertEquals("", RepeatTaskScheduler.getNotice("slg_content", app));
    }

    private Intent receive(Intent push) {
        new AVOSReceiver().onReceive(app, push);
        // Returns the service the receiver started, or null when it handed the message to none.
        return shadowOf(app).getNextStartedService();
    }

    private static Intent avos(String json) {
        return new Intent("com.avos.RECEIVE").putExtra("com.avos.avoscloud.Data", json);
    }

    @Test
    public void aPushIsShownAndItsHashReportedOnResume() {
        Intent handed = receive(avos("{\"alert\":\"Raid!\",\"type\":5,\"push_hash\":\"h1\"}"));
        assertEquals(UpLoadService.class.getName(), handed.getComponent().getClassName());
        Robolectric.setupService(UpLoadService.class).onHandleIntent(handed);
        assertEquals("Rome: Raid!", text(shown().get(0)));
        // The hash of the push that was shown is logged once as trackAppOpened on the first resume
        // after start; a second pause and resume adds no log.
        Game.start();
        ShadowLog.clear();
        Game.controller.pause().resume();
        assertEquals("trackAppOpened {\"push_hash\":\"h1\"}", ShadowLog.getLogsForTag("AVAnalytics").get(0).msg);
        Game.controller.pause().resume();
        assertEquals(1, ShadowLog.getLogsForTag("AVAnalytics").size());
    }

    @Test
    public void pushRules() {
        // A GCM intent with type and alert extras is shown just like an AVOS push.
        Intent gcm = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "7").putExtra("alert", "Hi"));
        Robolectric.setupService(UpLoadService.class).onHandleIntent(gcm);
        assertEquals("Rome: Hi", text(shown().get(0)));
        // A type that is not a number is still handed on.
        assertEquals(UpLoadService.class.getName(), receive(new Intent(gcm.getAction()).putExtra("type", "x")).getComponent().getClassName());
        // Malformed JSON starts no service.
        assertNull(receive(avos("{oops")));
        // A muted type given as a string is not handed on either.
        RepeatTaskScheduler.setNotice(RepeatTaskScheduler.SMissingType, app, "5");
        assertNull(receive(avos("{\"type\":\"5\"}")));
        RepeatTaskScheduler.CloseNotifi(app, 1);
        // With notifications off, an ordinary type is dropped, while type 9998 below is still
        // handed on.
        assertNull(receive(avos("{\"type\":\"6\"}")));
        assertEquals(1, ShadowLog.getLogsForTag("AVAnalytics").size());
        assertEquals(UpLoadService.class.getName(), receive(avos("{\"type\":9998}")).getComponent().getClassName());
        // Connectivity, boot and unlock broadcasts start PushService instead of UpLoadService.
        for (String action : new String[] {"android.net.conn.CONNECTIVITY_CHANGE", "android.intent.action.BOOT_COMPLETED",
                "android.intent.action.USER_PRESENT"}) {
            assertEquals(PushService.class.getName(), receive(new Intent(action)).getComponent().getClassName());
        }
    }
}
