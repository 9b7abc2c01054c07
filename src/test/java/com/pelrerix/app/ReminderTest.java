package com.pelrerix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// The service-health reminder, from the alarm the connected service arms.
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    Application app;
    ShadowAlarmManager alarms;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        AssistService.instance = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pelrerix.app/com.pelrerix.app.AssistService");
    }

    @After public void tearDown() { AssistService.instance = null; }

    /** Android connects the service; it arms the alarm on its "assist-remind" thread. */
    AssistService connect() throws Exception {
        AssistService svc = Robolectric.setupService(AssistService.class);
        svc.onServiceConnected();
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("assist-remind".equals(t.getName())) t.join(5000);
        for (int i = 0; i < 400 && AssistService.selfCheckRunning; i++) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
        return svc;
    }

    ShadowAlarmManager.ScheduledAlarm reminderAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).isActivity()) return a;
        }
        return null;
    }

    /** The armed alarm goes off: its activity intent is started as Android starts it. */
    ReminderActivity fire() {
        alarms.fireAlarm(reminderAlarm());
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(ReminderActivity.class, it).setup().get();
    }

    static View byText(View v, String text) { return MainActivityTest.byText(v, text); }

    static View button(ReminderActivity r, String text) { return byText(r.getWindow().getDecorView(), text); }

    @Test public void alarmShowsReminderOverLockScreenAndFixOpensMainScreen() throws Exception {
        connect().onUnbind(null);   // the system stops the service; accessibility stays on
        assertEquals(ReminderScheduler.CHECK_MS, reminderAlarm().triggerAtTime - System.currentTimeMillis(), 60000L);
        ReminderActivity r = fire();
        assertFalse(r.isFinishing());
        assertNotNull(button(r, "声控助手的后台服务停了"));
        assertTrue(shadowOf(r).getShowWhenLocked());
        assertTrue(shadowOf(r).getTurnScreenOn());
        button(r, "去修复").performClick();
        Intent main = shadowOf(r).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(r.isFinishing());
    }

    @Test public void laterMovesTheAlarmLater() throws Exception {
        connect().onUnbind(null);
        ReminderActivity r = fire();
        assertNull(reminderAlarm());
        button(r, "稍后提醒").performClick();
        assertTrue(r.isFinishing());
        long at = reminderAlarm().triggerAtTime;
        assertEquals(ReminderScheduler.SNOOZE_MS, at - System.currentTimeMillis(), 60000L);
        assertFalse(fire().isFinishing());   // the snoozed alarm opens the reminder again
    }

    @Test public void closesAtOnceWhenTheServiceIsFineOrOff() throws Exception {
        connect();   // a live, connected service
        assertTrue(fire().isFinishing());
        // and the check comes back an hour later
        assertEquals(ReminderScheduler.CHECK_MS, reminderAlarm().triggerAtTime - System.currentTimeMillis(), 60000L);
        // accessibility turned off in the settings: the service goes away
        connect();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        AssistService.instance.onUnbind(null);
        ReminderActivity r = fire();
        assertTrue(r.isFinishing());
        assertNull(button(r, "去修复"));
        assertNull(reminderAlarm());   // not again while accessibility is off
    }
}
