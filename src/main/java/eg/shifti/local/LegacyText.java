/*
 * Translates fixed Arabic interface strings into English when the app's stored language preference
 * is English, and otherwise hands them back unchanged. A single static lookup table is filled
 * once, when the class is first used. Its keys are the exact Arabic text that callers pass in.
 * Each call to ui reads the current language from shared preferences, looks the string up in the
 * table and picks the result. No instance is ever created and nothing is cached between calls, so
 * a change to the preference takes effect on the next lookup.
 */
package eg.shifti.local;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members. Callers pass an Android Context so the language setting can be read
 * at call time, rather than being fixed when the class loads.
 */
public final class LegacyText {
  /**
   * Maps each Arabic string to its English replacement. It is written only inside the static
   * initializer below. The JVM finishes that initializer before any thread can call a method of
   * this class, so later concurrent reads see the complete table. If a key is put twice, the later
   * put replaces the earlier one.
   */
  private static final Map<String,String> EN = new HashMap<>();
  static {
    // Lookups need an exact match, so a key only hits when the caller's text is identical,
    // including diacritics, punctuation and surrounding spaces. Several entries on one line are
    // just separate puts and do not depend on each other.
    EN.put("إلغاء","Cancel"); EN.put("حفظ","Save"); EN.put("تم","Done"); EN.put("إلى","to");
    // The forms with and without the leading article are separate keys that map to the same
    // English word. Either spelling a caller uses is translated, and one string is never joined
    // onto the other.
    EN.put("الحضور","Arrival"); EN.put("الانصراف","Departure"); EN.put("حضور","Arrival"); EN.put("انصراف","Departure");
    EN.put("تعديل الحضور","Edit arrival"); EN.put("تعديل الانصراف","Edit departure"); EN.put("عرض سجل التعديلات","View edit history");
    EN.put("تأكيد تعديل السجل","Confirm time correction"); EN.put("حفظ التعديل","Save correction"); EN.put("اختار السجل","Choose a record");
    // The English values are chosen to describe what the screen does, not to be word-for-word
    // renderings. Changing a value changes only what English users see, while changing a key
    // breaks the match for any caller still passing the old Arabic text.
    EN.put("كل شهر لوحده","Choose a work period"); EN.put("بداية شهر العمل","Work-period start day"); EN.put("تأكيد بداية شهر العمل","Confirm work-period start day");
    EN.put("لا توجد سجلات لتعديلها","No records to edit"); EN.put("وقت غير صالح","Invalid time"); EN.put("لا يمكن تسجيل وقت مستقبلي","A future time cannot be recorded");
    // Full sentences, including their final period, are single keys. A caller that changes the
    // punctuation or joins two sentences will get the Arabic text back even in English mode.
    EN.put("لا يوجد وقت مسجل لتعديله اليوم","No recorded time to correct today"); EN.put("السجل اتغير. افتح التعديل من جديد.","This record changed. Open it again before editing.");
    EN.put("الوقت غير مسجل. لا ينشئ التعديل حضورًا أو انصرافًا جديدًا.","No time is recorded. A correction cannot create a new arrival or departure.");
    EN.put("صيغة الوقت القديم غير معروفة. لم نغير السجل.","The previous time format is unknown. The record was not changed.");
    EN.put("الانصراف يجب ألا يسبق الحضور. لم نغير السجل.","Departure cannot be before arrival. The record was not changed.");
    EN.put("موعد غير صالح أو وقت قديم غير معروف. لم يتغير السجل.","Invalid time or unknown previous time. The record was not changed.");
    EN.put("تعذر اعتماد الموعد. لم يتغير السجل.","The time could not be verified. The record was not changed.");
    EN.put("سيحفظ أصل السجل ويوثق التعديل.","The original record will be kept and this correction logged.");
    EN.put("لا توجد تعديلات موثقة في هذه النسخة.","No edits were logged in this version.");
    // Long messages are kept whole so the translated sentence can reorder clauses freely.
    // Splitting one of them into pieces would need a separate entry for each piece.
    EN.put("يوجد أكثر من سجل لنفس التاريخ. افتح السجل واختر اليوم المحدد، لم نغير أي بيانات.","More than one record uses this date. Choose the exact record from the log. No data was changed.");
    EN.put("تم تصحيح السجل وحفظ أصله وتوثيق التعديل","Time corrected. The original was kept and the edit logged.");
    EN.put("تعذر إكمال التعديل. احتفظنا بنسخة محلية قبل المحاولة.","The edit could not be completed. A local snapshot was kept before the attempt.");
    EN.put("تعذر توحيد شكل أحد الكروت. وظائفه وبياناته لم تتغير.","One card could not be restyled. Its functions and data are unchanged.");
    EN.put("تعذر فتح الواجهة الجديدة. الواجهة الأصلية متاحة ولم تتغير البيانات.","The workspace could not be opened. Your data was not changed.");
    EN.put("تعذر قراءة السجلات. لم تتغير البيانات.","Records could not be read. Your data was not changed.");
    EN.put("تعذر حساب الإحصائيات. لم تتغير البيانات.","Statistics could not be calculated. Your data was not changed.");
    EN.put("اختيار نسخة محلية للمعاينة","Choose a local snapshot to preview"); EN.put("لا توجد نسخ محلية محفوظة.","No local snapshots are saved.");
    EN.put("تعذر فتح النسخة المحلية أو مفتاح الجهاز غير متاح. البيانات الحالية لم تتغير.","The snapshot could not be opened or the device key is unavailable. Current data was not changed.");
    EN.put("تعذر عرض النسخ المحلية. البيانات لم تتغير.","Local snapshots could not be listed. Your data was not changed.");
    EN.put("تعذر حفظ النسخة المحلية. لم تتغير السجلات.","The local snapshot could not be saved. Records were not changed.");
    // The twelve-character minimum appears here only as display text. This class enforces no
    // length on anything, so keep this wording in step with whatever check the export screen
    // actually applies.
    EN.put("تصدير نسخة مشفرة","Export encrypted backup"); EN.put("عبارة مستقلة لا تقل عن 12 حرفًا","A separate passphrase, at least 12 characters");
    EN.put("تشفير وتصدير","Encrypt and export"); EN.put("عبارة المرور أقل من 12 حرفًا. لم نصدر نسخة.","Passphrase is shorter than 12 characters. No backup was exported.");
    EN.put("تعذر إعداد النسخة. البيانات لم تتغير.","The backup could not be prepared. Your data was not changed.");
    EN.put("تعذر تشفير النسخة. لم نكتب ملفًا غير مشفر بدلًا منها.","The backup could not be encrypted. No unencrypted substitute was written.");
    EN.put("تعذر إعداد تصدير النسخة الاحتياطية","The backup export could not be prepared"); EN.put("لا يوجد منتقي ملفات متاح. لم نحفظ ملف التصدير.","No file picker is available. The export was not saved.");
    EN.put("تعذر فتح منتقي الملفات. لم تتغير البيانات.","The file picker could not be opened. Your data was not changed.");
    EN.put("تعذر فتح منتقي الملفات","The file picker could not be opened"); EN.put("تعذر إعداد ملف Excel","The Excel file could not be prepared");
    // Keys ending in ": " are label fragments meant to sit in front of a value. The caller must
    // look up the label on its own, before appending the time or count, because the combined
    // string would not match any key.
    EN.put("شِفتي، سجل الحضور والانصراف","SHIFTI attendance log"); EN.put("الحضور: ","Arrival: "); EN.put("الانصراف: ","Departure: ");
    EN.put("لم يسجل","Not recorded"); EN.put("غير متاحة","Unavailable"); EN.put("ساعات العمل: ","Work hours: ");
    EN.put("آخر تعديل: ","Last edited: "); EN.put("لا توجد سجلات بعد","No records yet"); EN.put("تعذر إعداد PDF. لم تتغير السجلات.","The PDF could not be prepared. Records were not changed.");
    EN.put("تم إلغاء العملية. لم تتغير البيانات.","Cancelled. Your data was not changed."); EN.put("تم حفظ ملف التصدير في المكان الذي اخترته","The export was saved to your chosen location");
    EN.put("فشلت العملية. راجع صلاحية الملف أو المساحة المتاحة. لم نحذف السجلات.","The operation failed. Check file access and free space. No records were deleted.");
    EN.put("فتح النسخة المشفرة","Open encrypted backup"); EN.put("اكتب عبارة المرور المستقلة للنسخة. لن نغيّر أي سجل قبل فك التشفير والتحقق والمعاينة.","Enter the backup passphrase. No records will change before decryption, validation and preview.");
    EN.put("فتح ومعاينة","Open and preview"); EN.put("محتوى النسخة غير صالح لهذا التطبيق. لم تتغير البيانات.","This backup is not valid for this app. Your data was not changed.");
    EN.put("عبارة المرور غير صحيحة أو الملف تالف. لم تتغير البيانات.","The passphrase is incorrect or the file is damaged. Your data was not changed.");
    EN.put("استعادة نسخة احتياطية","Restore backup"); EN.put("إضافة السجلات الناقصة","Add missing records");
    EN.put("تعذر إكمال الاستعادة. لم نعتمد نسخة بتاريخ ملتبس أو كتابة غير مؤكدة. النسخة المحلية السابقة محفوظة إن بدأت الكتابة.","Restore could not be completed. An ambiguous date or unconfirmed write was rejected. The pre-restore snapshot is kept if writing began.");
    EN.put("إذن الإشعارات متاح. عمل التنبيه بالخلفية يحتاج اختبارًا على هذا الجهاز.","Notifications are allowed. Background delivery still needs testing on this device.");
    EN.put("إذن الإشعارات غير متاح. اسمح به من إعدادات التطبيق ثم أعد جدولة التذكير.","Notifications are not allowed. Enable them in app settings, then schedule the reminder again.");
    EN.put("اختار وقت التذكير أولًا","Choose a reminder time first");
    EN.put("اسمح بالإشعارات ثم اضغط جدولة التذكير مرة أخرى.","Allow notifications, then schedule the reminder again.");
    EN.put("تمت جدولة إشعار Android محلي تقريبي. يحتاج اختبارًا والجهاز مقفول. قيود البطارية قد تؤخره.","An approximate local Android reminder is scheduled. Test it with the phone locked. Battery limits may delay it.");
    EN.put("تعذرت جدولة إشعار الخلفية. التذكير داخل التطبيق ما زال متاحًا.","The background reminder could not be scheduled. The in-app reminder remains available.");
    EN.put("تم إلغاء إشعار الخلفية","The background reminder was cancelled"); EN.put("راجع إعدادات إشعارات التطبيق لإيقاف التنبيه","Check app notification settings to stop the reminder"); EN.put("تذكير بداية العمل","Work reminder");
    // This entry is one key even though its text contains several sentences. Editing any part of
    // the Arabic text requires the same edit to the key used by the caller.
    EN.put("شِفتي، ميعاد الشغل","SHIFTI work reminder"); EN.put("افتح التطبيق وسجل حضورك","Open the app and record your arrival"); EN.put("احتفظ بعبارة المرور خارج الهاتف في مكان آمن. فقدها يمنع استعادة هذا الملف، وتغيير كلمة مرور الحساب لا يسترجعها. لن نحفظ العبارة داخل التطبيق. هذه نسخة من TinyDB فقط، وليست نسخة الحساب أو الرسائل أو إعداد تنبيه Android.","Keep this passphrase somewhere safe outside your phone. Without it, this file cannot be restored. Changing your account password will not recover it. The app will not save it. This backs up local TinyDB data only, not your account, messages or Android reminder settings.");
    EN.put("البريد الإلكتروني","Email address"); EN.put("كلمة المرور، 6 أحرف على الأقل للتسجيل الجديد","Password, at least 6 characters for a new account"); EN.put("تسجيل الدخول","Sign in"); EN.put("إنشاء حساب مجاني","Create a free account"); EN.put("إرسال رابط تغيير كلمة المرور","Send password-reset link");
    EN.put("اكتب البريد وكلمة المرور","Enter your email and password"); EN.put("اكتب البريد وكلمة مرور من 6 أحرف على الأقل","Enter your email and a password of at least 6 characters"); EN.put("اكتب البريد أولًا","Enter your email first");
    EN.put("حساب شِفتي","SHIFTI account"); EN.put("الحضور بدون حساب","Local attendance without an account");
    EN.put("رابط قاعدة البيانات غير صالح. الحضور المحلي متاح.","The database address is invalid. Local attendance remains available.");
    EN.put("انتهى طلب الجلسة، افتح الحساب من جديد.","The session request expired. Open your account again.");
    EN.put("تعذر التحقق من الجلسة. سجّل الدخول من جديد.","The session could not be verified. Sign in again.");
    EN.put("تعذر تجديد الجلسة. سجّل الدخول من جديد.","The session could not be refreshed. Sign in again.");
    EN.put("رجوع للحضور المحلي","Back to local attendance"); EN.put("تعذر عرض البيانات. سجلات الحضور لم تتغير.","The data could not be displayed. Attendance records were not changed.");
    EN.put("الجلسة انتهت أو الصلاحية غير متاحة. سجّل الدخول من جديد.","The session expired or access is unavailable. Sign in again.");
    EN.put("الاتصال لم يكتمل. الحضور المحلي متاح، حاول التحديث.","Could not connect. Local attendance remains available. Try refreshing.");
    EN.put("جار التحقق من الحساب...","Checking account...");
    EN.put("الحساب موقوف عن الخدمات المتصلة. سجلات الحضور المحلية متاحة.","Online account access is disabled. Local attendance remains available.");
    EN.put("اسمك في شِفتي، حتى 80 حرف","Your name in SHIFTI, up to 80 characters"); EN.put("ملف الحساب","Account profile"); EN.put("العودة للحضور","Back to attendance"); EN.put("حفظ الاسم","Save name");
    EN.put("اكتب اسمًا من 1 إلى 80 حرف ثم حدّث الجلسة.","Enter a name of 1 to 80 characters, then refresh your session."); EN.put("تعذر حفظ ملف الحساب.","The profile could not be saved.");
    EN.put("لوحة المالك","Owner dashboard"); EN.put("رسائلك","Your messages"); EN.put("الرسائل المتصلة منفصلة عن سجلات حضورك. التنبيهات داخل التطبيق فقط.","Online messages are separate from attendance records. Alerts appear inside the app only."); EN.put("الرسائل العامة","Announcements"); EN.put("رسائلي الخاصة","My private messages");
    EN.put("المستخدمون وإرسال رسالة","Users and messaging"); EN.put("إرسال رسالة عامة","Send announcement"); EN.put("تحديث الجلسة","Refresh session"); EN.put("تسجيل الخروج","Sign out");
    EN.put("لديك ","You have "); EN.put(" رسالة "," "); EN.put("عامة","public"); EN.put("خاصة","private");
    EN.put(" غير مقروءة ضمن آخر 100 رسالة."," unread messages among the last 100.");
    EN.put("فتح صندوق الرسائل","Open inbox"); EN.put("الرسائل الخاصة","Private messages"); EN.put("آخر 100 رسالة في هذه الفئة. افتح الرسالة لتأكيد قراءتها.","The last 100 messages in this category. Open a message to mark it read."); EN.put("تحديث الرسائل","Refresh messages"); EN.put("العودة للحساب","Back to account"); EN.put("لا توجد رسائل في هذه الفئة.","No messages in this category."); EN.put("من مالك شِفتي • ","From the SHIFTI owner • "); EN.put("فتح الرسالة","Open message"); EN.put("رسالة من مالك شِفتي","Message from the SHIFTI owner");
    EN.put("مستخدمو شِفتي","SHIFTI users"); EN.put("لم يُنشأ أي ملف مستخدم بعد.","No user profile has been created yet."); EN.put("آخر نشاط: ","Last active: "); EN.put("إرسال رسالة خاصة","Send private message");
    EN.put("حالة الحساب وإيصالات القراءة","Account status and read receipts"); EN.put("ملفات التطبيق: ","Profiles: "); EN.put(". نشط خلال 7 أيام: ",". Active within 7 days: "); EN.put(". ليس عدد المتصلين الآن.",". This is not a live online count.");
    EN.put("قائمة المستخدمين","User list"); EN.put("إيقاف الخدمات المتصلة","Disable online access"); EN.put("إعادة تفعيل الخدمات المتصلة","Enable online access");
    EN.put("الخدمات المتصلة موقوفة","Online access is disabled"); EN.put("الخدمات المتصلة مفعلة","Online access is enabled"); EN.put("إيصالات القراءة","Read receipts");
    // This key starts with a newline character, so only a lookup that includes that newline will
    // match. The English value keeps the newline so the line break survives translation.
    EN.put("\nقُرئت: ","\nRead: ");
    EN.put("لا توجد إيصالات قراءة. عدم وجود إيصال لا يثبت عدم وصول الرسالة.","No read receipts. Missing receipts do not prove that a message was not delivered.");
    // Both confirmation titles share this one explanation line. It therefore has to read correctly
    // whether the action disables or enables access.
    EN.put("إيقاف الحساب؟","Disable online access?"); EN.put("تفعيل الحساب؟","Enable online access?"); EN.put("هذا يغير الخدمات المتصلة فقط، ولا يمسح حضور المستخدم من جهازه.","This changes online access only. It does not erase attendance from the user’s device.");
    EN.put("تأكيد","Confirm"); EN.put("تم حفظ حالة الحساب.","Account status saved."); EN.put("تعذر حفظ الحالة.","Account status could not be saved.");
    // The 4000-character limit is likewise only displayed text here. The English values write it
    // as "4,000" while the Arabic keys keep "4000".
    EN.put("رسالة عامة","Announcement"); EN.put("رسالة إلى ","Message to "); EN.put("اكتب الرسالة، حتى 4000 حرف","Write a message, up to 4,000 characters"); EN.put("مراجعة قبل الإرسال","Review before sending"); EN.put("اكتب رسالة من 1 إلى 4000 حرف.","Write a message of 1 to 4,000 characters."); EN.put("إرسال لكل المستخدمين؟","Send to all users?"); EN.put("إرسال الرسالة الخاصة؟","Send this private message?"); EN.put("رجوع للتعديل","Back to edit"); EN.put("إرسال","Send"); EN.put("تم إرسال الرسالة وحفظها.","Message sent and saved."); EN.put("تعذر إرسال الرسالة.","The message could not be sent.");
    EN.put("إلغاء والعودة","Cancel and return");
  }
  /**
   * The private constructor blocks instantiation, which keeps every use going through the static
   * methods.
   */
  private LegacyText(){}
  /**
   * Reads the "language" entry from the private "shifti_ui_v1" preferences on every call, falling
   * back to "ar" when the entry is absent. Only the exact value "en" returns true. Any other
   * stored value, including "EN" or "en-US", is treated as Arabic.
   */
  public static boolean english(Context c){return c.getSharedPreferences("shifti_ui_v1",Context.MODE_PRIVATE).getString("language","ar").equals("en");}
  /**
   * The table is checked first, and the English value is used only when both the preference says
   * English and a translation exists. For example, "حفظ" gives "Save" in English mode and "حفظ" in
   * Arabic mode, while an unlisted string comes back unchanged in both modes. The preference is
   * read even when the string has no translation. A null value finds no entry and comes back as
   * null.
   */
  public static String ui(Context c,String value){String t=EN.get(value);return english(c)&&t!=null?t:value;}
}
