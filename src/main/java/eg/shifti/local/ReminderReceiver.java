/*
 * Receives every broadcast aimed at this receiver and dispatches in a fixed order: day-check
 * intents, appointment alarms, boot or package-replaced rescheduling, and finally the daily
 * attendance reminder. The reminder uses one-shot alarms. schedule() sets the next occurrence from
 * the hour, minute and enabled flag in preferences, and each delivery posts a notification and
 * then calls schedule() again, so the chain repeats daily while the reminder is enabled.
 */
package eg.shifti.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/** Optional daily attendance reminder; also relays day-check and appointment alarms. */
public class ReminderReceiver extends BroadcastReceiver {
    /**
     * A fixed request code and an extra-less explicit intent make every call resolve to the same
     * PendingIntent, so a new alarm replaces the previous one instead of adding another.
     */
    static PendingIntent intent(Context c) { return PendingIntent.getBroadcast(c, 7318, new Intent(c, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    public static void schedule(Context c) {
        SharedPreferences p = c.getSharedPreferences("shifti_alarm_v1", Context.MODE_PRIVATE); if (!p.getBoolean("enabled", false)) return;
        Calendar t = Calendar.getInstance(); t.set(Calendar.HOUR_OF_DAY, p.getInt("hour", 8)); t.set(Calendar.MINUTE, p.getInt("minute", 0)); t.set(Calendar.SECOND, 0); t.set(Calendar.MILLISECOND, 0);
        // A time at or before now moves to tomorrow; for example, a time of 08:00 set at 09:15
        // fires at 08:00 the next day.
        if (t.getTimeInMillis() <= System.currentTimeMillis()) t.add(Calendar.DAY_OF_YEAR, 1);
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), intent(c));
    }
    /**
     * Rebuilds the reminder time from the same preferences and the same 8:00 default as
     * schedule(), for display in the notification text.
     */
    private static String reminderTime(Context c) {
        SharedPreferences p = c.getSharedPreferences("shifti_alarm_v1", Context.MODE_PRIVATE);
        Calendar t = Calendar.getInstance();
        t.set(Calendar.HOUR_OF_DAY, p.getInt("hour", 8));
        t.set(Calendar.MINUTE, p.getInt("minute", 0));
        boolean en = LegacyText.english(c);
        return DisplayTime.numerals(DisplayTime.clock(t.getTimeInMillis(), en), en);
    }
    /**
     * Day-check intents are handled first and return early. "fire" triggers the check; any other
     * slot is passed to DayCheck.choose() together with the "day" extra, which defaults to 0.
     */
    @Override public void onReceive(Context c, Intent i) {
        String slot = i.getStringExtra("daycheck");
        if (slot != null) {
            if ("fire".equals(slot)) DayCheck.fire(c);
            else DayCheck.choose(c, i.getIntExtra("day", 0), slot);
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) DayCheck.schedule(c);
        String id = i.getStringExtra("appt");
        if (id != null) { Appointments.fire(c, id); return; }
        // Appointment rescheduling happens before the enabled check, so it runs on boot even when
        // the daily reminder is off.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) Appointments.scheduleAll(c);
        if (!c.getSharedPreferences("shifti_alarm_v1", Context.MODE_PRIVATE).getBoolean("enabled", false)) return;
        // On boot or update the reminder alarm is only re-armed; no notification is posted.
        if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) { schedule(c); return; }
        // Any failure while posting is swallowed, and the finally block always re-arms the next
        // day's alarm, so one failed post does not end the chain.
        try {
            NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n.createNotificationChannel(new NotificationChannel("shifti_work_reminder", LegacyText.ui(c, "تذكير بداية العمل"), NotificationManager.IMPORTANCE_DEFAULT));
            Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            // When the package has no launch intent, the notification is posted without a tap
            // action.
            PendingIntent open = launch == null ? null : PendingIntent.getActivity(c, 7319, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, "shifti_work_reminder") : new Notification.Builder(c);
            // The fixed notification id makes each day's reminder replace any earlier one still
            // showing.
            b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(LegacyText.ui(c, "شِفتي، ميعاد الشغل")).setContentText(LegacyText.ui(c, "افتح التطبيق وسجل حضورك") + " · " + reminderTime(c)).setAutoCancel(true); if (open != null) b.setContentIntent(open); n.notify(7318, b.build());
        } catch (Exception ignored) { } finally { schedule(c); }
    }
}
