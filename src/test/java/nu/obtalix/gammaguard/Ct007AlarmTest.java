package nu.obtalix.gammaguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.gammaGuard.R;
import nu.obtalix.stubs.Ct007StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13/J14: the detector goes to low power, the radiation rises past the alarm level, and at its
 * next check-in the app raises the alarm with its notification and sends the detector to survey.
 */
@RunWith(RobolectricTestRunner.class)
public class Ct007AlarmTest {

    @Test
    public void checkInOverTheAlarmLevelRaisesTheAlarm() throws Exception {
        AppHost host = new AppHost();
        Ct007Link.storeCt007Mode(host.app);
        host.start();
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget);

        Ct007StandIn detector = new Ct007StandIn();
        detector.setCountsPerSecond(1);
        try {
            assertTrue(Ct007Link.connect(host, detector, 5000));
            assertTrue(host.waitFor(10000, () -> detector.mode() == Ct007StandIn.MODE_SURVEY));

            detector.enterLowPower();
            assertTrue(host.waitFor(5000, () -> AppState.instance.appMode == 9));
            assertTrue(Ct007Link.waitUntilLinkDown(host, 10000));

            // Alarm level: 50 uSv/h, 37.5 counts per second for this detector.
            detector.setCountsPerSecond(200);
            host.idle(2000);
            detector.setMode(Ct007StandIn.MODE_CHECK_IN);
            assertTrue(Ct007Link.connect(host, detector, 5000));

            NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue("no alarm notification", host.waitFor(10000, () -> shadowOf(manager).getNotification(1) != null));
            Notification alarm = shadowOf(manager).getNotification(1);
            assertTrue(String.valueOf(alarm.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Dose rate"));
            assertTrue(host.waitFor(5000, () -> detector.mode() == Ct007StandIn.MODE_SURVEY));
            assertEquals(3, AppState.instance.appMode);

            // The check-in's dose rate in the service's notification and on the widget, whose
            // external line outlasts the state updates that follow and a rotation.
            String rate = TimerService.doseText;
            assertFalse("0.00".equals(rate));
            Notification dose = shadowOf(host.service(TimerService.class)).getLastForegroundNotification();
            assertTrue(String.valueOf(dose.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(": " + rate + " "));
            host.idle(1500);
            shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(widget);
            assertTrue(AppHost.text(shadowOf(widgets).getViewFor(widget), R.id.doseLabel2).startsWith("Ext : " + rate + " "));
        } finally {
            detector.dropLink();
        }
    }
}
