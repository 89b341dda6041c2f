/*
 * Schedules a daily 21:00 local-time alarm that broadcasts to ReminderReceiver, and on each firing
 * posts a notification asking whether today, which has no attendance, is paid leave or an absence
 * with deduction. fire re-arms the next alarm first, then posts only if reminders are enabled, the
 * day stored by mirror is not today, needsAnswer finds the day undecided, and no question was
 * already posted today. Its two action intents come from choice, and choose stores the answer and
 * removes the notification. Flags, the latest attendance day and the last asked date live in one
 * private SharedPreferences file.
 */
package eg.shifti.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/*
 * "هل حضرت النهاردة؟" — تذكير يومي الساعة 21:00 إذا لم يُسجَّل حضور لليوم
 * ولم يُختر له قرار بعد (إجازة مدفوعة أو غياب بخصم).
 */
public final class DayCheck {

    static final String PREFS = "shifti_daycheck_v1";
    /**
     * Shared by fire's notify and choose's cancel, so answering removes the posted question.
     */
    static final int NOTE = 7420;
    /**
     * A fixed request code plus the fixed data URI in alarm yields the same PendingIntent each
     * time, so cancel matches what schedule registered.
     */
    static final int REQ = 7421;

    private DayCheck() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** مفعّل افتراضياً. */
    public static boolean enabled(Context c) {
        // Returns true when the key was never written.
        return prefs(c).getBoolean("enabled", true);
    }

    /** يطلب صلاحية الإشعارات مرة واحدة فقط على أندرويد 13 فأعلى. */
    public static void askNotificationPermission(Activity a) {
        try {
            // Below API 33 posting notifications needs no runtime permission.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) return;
            if (prefs(a).getBoolean("permAsked", false)) return;
            // Marked before requesting, so the dialog is shown at most once even if the user
            // denies it; exceptions are swallowed.
            prefs(a).edit().putBoolean("permAsked", true).commit();
            a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    8272);
        } catch (Exception ignored) {
        }
    }

    public static void setEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("enabled", on).commit();
        // The flag is written first because schedule returns early while disabled.
        if (on) schedule(c); else cancel(c);
    }

    static PendingIntent alarm(Context c) {
        // Its data URI differs from those built by choice, so the alarm and answer intents never
        // replace one another.
        Intent in = new Intent(c, ReminderReceiver.class)
                .setData(Uri.parse("shifti-daycheck://alarm"))
                .putExtra("daycheck", "fire");
        return PendingIntent.getBroadcast(c, REQ, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancel(Context c) {
        try {
            ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c));
        } catch (Exception ignored) {
        }
    }

    /** يجدول التنبيه التالي الساعة 21:00 بالتوقيت المحلي. */
    public static void schedule(Context c) {
        try {
            if (!enabled(c)) return;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 21);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // If 21:00 today is now or already past, the alarm moves to tomorrow; at 22:30 the
            // next trigger is tomorrow 21:00, with Calendar handling month and year rollover.
            if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // One-shot alarm allowed to fire while idle, so fire must schedule the next one.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarm(c));
        } catch (Exception ignored) {
        }
    }

    /** يحفظ أحدث يوم حضور لمقارنته باليوم الحالي عند التنبيه. */
    public static void mirror(Context c, Map<String, Object> bundle) {
        try {
            ArrayList<String> attV = RecordCore.days(bundle);
            String best = "";
            long bestTime = 0L;
            // Keeps the latest parseable day; ties go to the later list entry, unparsable entries
            // are skipped, and days before the epoch never beat the starting 0. With no match,
            // last_in becomes an empty string.
            for (String s : attV) {
                Date day = RecordCore.parseDay(s);
                if (day != null && day.getTime() >= bestTime) {
                    bestTime = day.getTime();
                    // Stored with ASCII digits for the string comparison in fire.
                    best = RecordCore.asciiDigits(s);
                }
            }
            prefs(c).edit().putString("last_in", best)
                    .putLong("mirrored", System.currentTimeMillis()).commit();
        } catch (Exception ignored) {
        }
    }

    public static int dateNum(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Packs the date as year*10000 + month*100 + day, adding one because Calendar months start
        // at zero, so later days give larger ints.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /** هل يحتاج اليوم (بصيغة yyyyMMdd) إلى قرار من المستخدم. */
    static boolean needsAnswer(Context c, int date) {
        try {
            Calendar noon = Calendar.getInstance();
            // Unpacks yyyyMMdd: year = date/10000, month = date/100%100 minus one, day = date%100,
            // time set to noon.
            noon.set(date / 10000, (date / 100 % 100) - 1, date % 100, 12, 0, 0);
            SalaryEngine.Settings st = SalaryStore.load(c);
            // Only monthly mode asks; a weekday flagged in dayOff, indexed by Calendar's 1–7
            // weekday constants, or any stored decision means no question, and any exception also
            // means no question.
            if (st.mode != SalaryEngine.MONTHLY) return false;
            if (st.dayOff[noon.get(Calendar.DAY_OF_WEEK)]) return false;
            return SalaryStore.dayDecision(c, date).length() == 0;
        } catch (Exception e) { return false; }
    }

    public static void fire(Context c) {
        try {
            // Re-arming first keeps the daily chain going even when this run returns early or
            // throws.
            schedule(c);
            if (!enabled(c)) return;
            long now = System.currentTimeMillis();
            int today = dateNum(now);
            // Attendance recorded today, as mirrored, means nothing to ask.
            if (RecordCore.day(now).equals(prefs(c).getString("last_in", ""))) return;
            if (!needsAnswer(c, today)) return;
            if (prefs(c).getInt("asked", 0) == today) return;
            // Saved before posting so a second alarm on the same day cannot post again.
            prefs(c).edit().putInt("asked", today).commit();

            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels are required from Android O.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("shifti_day_check",
                    LegacyText.ui(c, "سؤال عن اليوم"), NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, "shifti_day_check") : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(LegacyText.ui(c, "شِفتي: مفيش حضور النهاردة"))
                    .setContentText(LegacyText.ui(c, "إجازة مدفوعة ولا غياب بخصم؟"))
                    .setAutoCancel(true);
            Intent open = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            // Tapping the body opens the app's launcher activity when one exists.
            if (open != null) b.setContentIntent(PendingIntent.getActivity(c, 7422, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            b.addAction(android.R.drawable.ic_menu_agenda, LegacyText.ui(c, "إجازة مدفوعة"), choice(c, today, "leave"));
            b.addAction(android.R.drawable.ic_menu_delete, LegacyText.ui(c, "غياب بخصم"), choice(c, today, "absent"));
            nm.notify(NOTE, b.build());
        } catch (Exception ignored) {
        }
    }

    static PendingIntent choice(Context c, int date, String kind) {
        Intent in = new Intent(c, ReminderReceiver.class)
                .setData(Uri.parse("shifti-daycheck://" + kind + "/" + date))
                .putExtra("daycheck", kind)
                .putExtra("day", date);
        // Kind and date go into both URI and request code, so the two actions, and questions for
        // different days, keep separate PendingIntents.
        return PendingIntent.getBroadcast(c, (kind + date).hashCode(), in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** يحفظ قرار "إجازة" أو "غياب بخصم" لليوم المحدد ويزيل الإشعار. */
    public static void choose(Context c, int date, String kind) {
        try {
            // Any kind other than "leave" is stored as "absent".
            SalaryStore.setDayDecision(c, date, "leave".equals(kind) ? "leave" : "absent");
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTE);
        } catch (Exception ignored) {
        }
    }
}
