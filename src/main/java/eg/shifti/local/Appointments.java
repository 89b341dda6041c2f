/*
 * Keeps up to 200 reminders as a JSON array in private shared preferences and ties each one to an
 * exact-time wakeup alarm whose broadcast goes to ReminderReceiver. all() parses and sorts the
 * list. add and remove load the list, change it, write it back synchronously, and then schedule or
 * cancel the item's alarm. scheduleAll re-arms future items. fire looks an item up by id and posts
 * its notification.
 */
package eg.shifti.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Appointments {
	static final String PREFS = "shifti_appts_v1";
	static final int MAX = 200;

	private Appointments() {}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static List<Item> all(Context context) {
		ArrayList<Item> out = new ArrayList<Item>();
		try {
			// The catch sits outside the loop, so one malformed entry or missing field ends
			// parsing, but the items already read are kept.
			JSONArray source = new JSONArray(prefs(context).getString("list", "[]"));
			for (int i = 0; i < source.length() && i < MAX; i++) {
				JSONObject o = source.getJSONObject(i);
				Item item = new Item();
				item.id = o.getString("id");
				item.title = o.getString("title");
				item.note = o.optString("note", "");
				item.at = o.getLong("at");
				// Entries whose id is not 1 to 64 letters, digits or hyphens are dropped; UUIDs
				// produced by add always match.
				if (item.id.matches("[A-Za-z0-9-]{1,64}")) out.add(item);
			}
		} catch (Exception ignored) { }
		Collections.sort(out, new Comparator<Item>() {
			// The explicit three-way comparison orders by time without subtracting longs, which
			// could overflow.
			public int compare(Item a, Item b) { return a.at < b.at ? -1 : (a.at > b.at ? 1 : 0); }
		});
		return out;
	}

	static void save(Context context, List<Item> items) throws JSONException {
		JSONArray out = new JSONArray();
		for (Item item : items) out.put(new JSONObject()
			.put("id", item.id).put("title", item.title)
			.put("note", item.note).put("at", item.at));
		// commit writes synchronously, so a failed write throws before add goes on to schedule an
		// alarm.
		if (!prefs(context).edit().putString("list", out.toString()).commit()) throw new IllegalStateException("could not save");
	}

	public static Item add(Context context, String title, String note, long at, long now) throws Exception {
		title = title == null ? "" : title.trim();
		note = note == null ? "" : note.trim();
		if (title.isEmpty() || title.length() > 80) throw new IllegalArgumentException("title");
		if (note.length() > 300) throw new IllegalArgumentException("note");
		if (at <= now) throw new IllegalArgumentException("time");
		List<Item> items = all(context);
		// With 200 items already stored the add is refused; all() never reads more than MAX
		// anyway.
		if (items.size() >= MAX) throw new IllegalArgumentException("limit");
		Item item = new Item();
		item.id = UUID.randomUUID().toString();
		item.title = title;
		item.note = note;
		item.at = at;
		items.add(item);
		save(context, items);
		schedule(context, item, now);
		return item;
	}

	public static void remove(Context context, String id) throws Exception {
		List<Item> items = all(context);
		for (Iterator<Item> it = items.iterator(); it.hasNext();) {
			Item item = it.next();
			// The loop keeps going after a match, so every entry sharing the id is removed and its
			// alarm cancelled.
			if (item.id.equals(id)) { it.remove(); cancel(context, item); }
		}
		save(context, items);
	}

	public static PendingIntent pi(Context context, String id) {
		// The data URI makes each id's intent distinct when PendingIntents are matched, since
		// request codes taken from hashCode can collide between ids.
		Intent intent = new Intent(context, ReminderReceiver.class)
			.setData(Uri.parse("shifti-appt://" + id))
			.putExtra("appt", id);
		return PendingIntent.getBroadcast(context, id.hashCode(), intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	static void schedule(Context context, Item item, long now) {
		// Past-due items are skipped, so scheduleAll does not re-arm reminders whose time has
		// already gone.
		if (item.at <= now) return;
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.at, pi(context, item.id));
		} catch (Exception ignored) { }
	}

	static void cancel(Context context, Item item) {
		try {
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pi(context, item.id));
		} catch (Exception ignored) { }
	}

	public static void scheduleAll(Context context) {
		long now = System.currentTimeMillis();
		for (Item item : all(context)) schedule(context, item, now);
	}

	public static void fire(Context context, String id) {
		try {
			Item item = null;
			// If duplicate ids exist, the last one in time order wins.
			for (Item candidate : all(context)) if (candidate.id.equals(id)) item = candidate;
			if (item == null) return;
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(
				"shifti_appointments", LegacyText.ui(context, "المواعيد"), NotificationManager.IMPORTANCE_HIGH));
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			PendingIntent pending = launch == null ? null : PendingIntent.getActivity(context, 7320, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, "shifti_appointments") : new Notification.Builder(context);
			builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(item.title)
				.setContentText(item.note.isEmpty() ? LegacyText.ui(context, "عندك موعد دلوقتي") : item.note)
				.setAutoCancel(true);
			if (pending != null) builder.setContentIntent(pending);
			// The notification id is 9000 plus the low 12 bits of the hash, giving 9000 to 13095;
			// two ids landing on the same value replace each other's notification.
			manager.notify(9000 + (id.hashCode() & 0x0fff), builder.build());
		} catch (Exception ignored) { }
	}

	public static final class Item {
		public long at;
		public String id;
		public String note;
		public String title;
	}
}
