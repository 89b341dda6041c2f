/*
 * Turns a short spoken sentence in Arabic or English into one entry: a check-in or check-out, an
 * expense or income amount with a category, or a timed appointment with a title. parse normalizes
 * the text with norm, splits it on single spaces and picks the kind from keyword flags. Money
 * amounts come from number, which reads digits and the words in NUM as hundredths. Appointments go
 * to appointment, which works out a day offset and a clock time from the caller's now value. A
 * null result means the sentence was rejected.
 */
package eg.shifti.local;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Arabic/English voice command parser for attendance, money and appointment entries. */
public final class VoiceCommands {
  /**
   * Type codes stored in Command.type; IN and OUT entries carry nothing but the type.
   */
  public static final int IN = 1, OUT = 2, EXPENSE = 3, INCOME = 4, APPOINTMENT = 5;
  /**
   * Mutable result: cents holds money in hundredths, at holds the appointment time in epoch
   * milliseconds, and category and title default to empty strings.
   */
  public static final class Command { public int type; public long cents; public String category = ""; public long at; public String title = ""; }

  /**
   * Maps each spelled-out number word to its whole value; keys are spelled the way norm leaves
   * words (ه for ة, plain alef), so only normalized tokens match.
   */
  static final Map<String,Integer> NUM = new HashMap<>();
  static {
    String[] raw = {"واحد","1","اتنين","2","تنين","2","تلاته","3","تلات","3","اربعه","4","اربع","4","خمسه","5","خمس","5","سته","6","ست","6","سبعه","7","سبع","7","تمانيه","8","تمن","8","تسعه","9","تسع","9","عشره","10","عشر","10","حداشر","11","اتناشر","12","تلاتاشر","13","اربعتاشر","14","خمستاشر","15","ستاشر","16","سبعتاشر","17","تمنتاشر","18","تسعتاشر","19","عشرين","20","تلاتين","30","اربعين","40","خمسين","50","ستين","60","سبعين","70","تمانين","80","تسعين","90","ميه","100","مايه","100","ميت","100","ميتين","200","تلتميه","300","ربعميه","400","خمسميه","500","ستميه","600","سبعميه","700","تمنميه","800","تسعميه","900","one","1","two","2","three","3","four","4","five","5","six","6","seven","7","eight","8","nine","9","ten","10","twenty","20","thirty","30","forty","40","fifty","50","hundred","100"};
    // Reads the array as word/value pairs, so it must keep an even length.
    for (int i=0;i<raw.length;i+=2) NUM.put(raw[i], Integer.parseInt(raw[i+1]));
  }

  private VoiceCommands() {}

  /**
   * Lowercases, strips Arabic diacritic marks and tatweel, folds Arabic-Indic and Eastern digits
   * to ASCII and merges letter variants, so one keyword spelling matches several written forms;
   * null gives the empty string.
   */
  public static String norm(String input) {
    if (input == null) return "";
    StringBuilder sb = new StringBuilder();
    for (char c : input.toLowerCase(Locale.ROOT).toCharArray()) {
      if ((c >= 'ً' && c <= 'ٟ') || c=='ـ') continue;
      // Shifts by the digit's offset from its own zero, so '٣' becomes '3'.
      if (c >= '٠' && c <= '٩') c = (char)(c - '٠' + '0');
      else if (c >= '۰' && c <= '۹') c = (char)(c - '۰' + '0');
      else if (c=='إ'||c=='أ'||c=='آ') c='ا';
      else if (c=='ى') c='ي';
      else if (c=='ة') c='ه';
      else if (c=='ؤ') c='و';
      else if (c=='ئ') c='ي';
      else if (c=='٫'||c=='،'||c=='؟') c=c=='٫'?'.':' ';
      sb.append(c);
    }
    // Drops a comma between digit groups, so "1,500" reads as 1500. Keeps ':' and a '.' between
    // digits so "2.5" and "10:30" survive as single tokens; a sentence's closing '.' goes.
    return sb.toString().replaceAll("(?<=[0-9]),(?=[0-9]{3}(?![0-9]))", "").replaceAll("[\\p{Punct}&&[^.:]]", " ").replaceAll("(?<![0-9])\\.|\\.(?![0-9])", " ").replaceAll("\\s+", " ").trim();
  }

  /**
   * Whole-word match: the space padding makes "in" match "check in" but not "inside", and a
   * multi-word keyword also works.
   */
  static boolean has(String s, String... words) { for (String w : words) if ((" "+s+" ").contains(" "+w+" ")) return true; return false; }

  static boolean starts(String s, String... words) {
    // true if any word of the text begins with one of the keywords
    for (String w : words) if ((" " + s + " ").contains(" " + w)) return true; return false;
  }

  /**
   * Reads one amount starting at token start and returns {value in hundredths, tokens consumed},
   * or null when no number starts there. Parts add up, a thousand word moves what came before into
   * scale times 1000, and a half adds 50. Example: "الف و خمسميه" gives 100000 + 50000 = 150000
   * (1500.00) with 3 tokens consumed.
   */
  static long[] number(String[] w, int start) {
    long total=0, scale=0; int consumed=0; boolean found=false;
    for (int i=start;i<w.length;i++) {
      String tk=w[i];
      // Once a number has started, strips a joined "و" so a token like "وخمسين" adds 50.
      if (tk.startsWith("و") && tk.length()>1 && NUM.containsKey(tk.substring(1)) && found) tk=tk.substring(1);
      if (tk.matches("[0-9]+(\\.[0-9]{1,2})?")) {
        // Two digit tokens in a row are separate values, so parsing stops unless a standalone "و"
        // joins them.
        if (found && total!=0 && !w[i-1].equals("و")) break;
        total += Math.round(Double.parseDouble(tk)*100); consumed=i-start+1; found=true;
      } else if (NUM.containsKey(tk)) {
        total += NUM.get(tk)*100L; consumed=i-start+1; found=true;
      } else if (found && (tk.equals("الف")||tk.equals("الاف")||tk.equals("ألف"))) {
        if (total==0) total=1; scale += total*1000; total=0; consumed=i-start+1;
      } else if (!found && tk.equals("الف")) {
        // A leading thousand word stands for one thousand, stored as 100000 hundredths.
        scale += 100_000; consumed=i-start+1; found=true;
      } else if (found && (tk.equals("ونص")||tk.equals("ونصف")||tk.equals("نص"))) {
        total += 50; consumed=i-start+1;
      } else if (found && tk.equals("و") && i+1<w.length && (NUM.containsKey(w[i+1])||w[i+1].matches("[0-9]+"))) {
        // connector between two number words, skip it
      } else break;
    }
    return found ? new long[]{scale+total, consumed} : null;
  }

  /**
   * Attendance, money and appointment each count as one group, and a sentence hitting two groups
   * is rejected as ambiguous. now is epoch milliseconds, the reference for appointment times.
   */
  public static Command parse(String input, long now) {
    String t = norm(input);
    if (t.length()==0 || t.length()>200) return null;
    boolean in = t.contains("حضور")||t.contains("وصلت")||has(t,"بدات","بدأت","in","arrived","arrive")||t.contains("check in")||t.contains("checkin")||t.contains("clock in")||has(t,"حضرت","وصل","هبدا","نزلت")||t.contains("رايح الشغل")||t.contains("دخلت الشغل")||t.contains("رايح شغل");
    boolean out = t.contains("انصراف")||t.contains("انصرف")||t.contains("مشيت")||has(t,"خلصت","out","leaving","left")||t.contains("check out")||t.contains("checkout")||t.contains("clock out")||has(t,"انصرفت","نازل","ماشي","همشي","هنزل","هخلص")||t.contains("رايح البيت")||t.contains("رايح بيتي");
    boolean appt = starts(t,"موعد","ميعاد","مواعيد","appointment","reminder","ذكرني","فكرني","remind");
    boolean expense = has(t,"مصروف","صرفت","دفعت","expense","spent","spend","paid","اشتريت","جنيه","جنيهات","جنيها","جنيهات","egp","شريت","حاسبت","كلفني","bought","دفع","صرف");
    boolean income = has(t,"دخل","قبضت","استلمت","income","received","earned","مرتب");
    // Explicit spending words beat income words; otherwise income wins over weaker hints, e.g.
    // "قبضت 500 جنيه" is income though "جنيه" set expense.
    if (income && has(t,"مصروف","صرفت","دفعت","expense","spent","spend","paid","اشتريت")) income=false;
    if (income) expense=false;
    int actions=(expense||income?1:0)+(appt?1:0)+(in||out?1:0);
    Command c=new Command(); String[] w=t.split(" ");
    // A sentence with no known keyword is still tried as an appointment, so "بكره الساعه 5 دكتور"
    // works without "موعد".
    if (actions==0) { c.type=APPOINTMENT; return appointment(c,w,now); }
    if (actions!=1) return null;
    if (appt) { c.type=APPOINTMENT; return appointment(c,w,now); }
    if (expense||income) {
      c.type=expense?EXPENSE:INCOME;
      // Uses the first start index giving a positive amount. The category gathers words after a
      // preposition-like word (على, for, on…), leaving out the amount's tokens and currency words,
      // cut to 30 characters. Above 100000000 hundredths is rejected. Example: "صرفت 50 على اكل"
      // gives 5000 and "اكل".
      for (int i=0;i<w.length;i++) { long[] n=number(w,i); if (n!=null && n[0]>0) { c.cents=n[0]; int end=(int)n[1]+i; StringBuilder sb=new StringBuilder(); boolean skip=false; for (int k=0;k<w.length;k++) { String tok=w[k]; if (k>=i&&k<end) continue; if (tok.equals("على")||tok.equals("في")||tok.equals("ل")||tok.equals("for")||tok.equals("on")||tok.equals("عشان")||tok.equals("علي")) { skip=true; continue; } if (skip && !(tok.equals("جنيه")||tok.equals("جنيها")||tok.equals("جنيهات")||tok.equals("egp")||tok.equals("ج")||tok.equals("pounds")||tok.equals("pound"))) { sb.append(sb.length()>0?" ":""); sb.append(tok); } } c.category=sb.length()>30?sb.substring(0,30):sb.toString(); return c.cents<=100_000_000?c:null; } }
      return null;
    }
    // Check-in and check-out words together cancel each other and return null.
    if (in==out) return null; c.type=in?IN:OUT; return c;
  }

  /**
   * Fills c.at and c.title, or returns null for a past reference, no usable time, a passed time on
   * an explicit day, or an empty or over-80-character title.
   */
  static Command appointment(Command c, String[] w, long now) {
    Calendar cal=Calendar.getInstance(); cal.setTimeInMillis(now);
    // Any word pointing to the past rejects the whole sentence.
    for (String tk:w) if (tk.equals("امبارح")||tk.equals("امس")||tk.equals("yesterday")||tk.equals("اول")) return null;
    StringBuilder raw=new StringBuilder(); for (String tk:w) raw.append(raw.length()>0?" ":"").append(tk); String s=raw.toString();
    // Day offset from today: 2, 1, 0, or -1 when no day was said.
    int day=s.contains("بعد بكره")||s.contains("بعد بكرا")?2:(has(s,"بكره","بكرا","غدا","tomorrow")?1:(has(s,"النهارده","انهارده","اليوم","today","النهاردا")?0:-1));
    String[] names={"الاحد","الاثنين","الثلاثاء","الاربعاء","الخميس","الجمعه","السبت"}; int[] cdays={Calendar.SUNDAY,Calendar.MONDAY,Calendar.TUESDAY,Calendar.WEDNESDAY,Calendar.THURSDAY,Calendar.FRIDAY,Calendar.SATURDAY};
    // Weekday names match with or without the leading "ال"; the offset counts forward and today's
    // own weekday means 7 days ahead. If several names match, the last in the array wins.
    if (day<0) for (int i=0;i<7;i++) if (has(s,names[i])||has(s,names[i].substring(2))) { day=(cdays[i]-cal.get(Calendar.DAY_OF_WEEK)+7)%7; if (day==0) day=7; }
    int hour=-1,min=0,start=-1,span=0;
    // Hour is the whole-unit part of the cents value, and a half from number() (50 cents) becomes
    // 30 minutes. A following word or a two-digit token can set the minutes instead, and "10.45"
    // reads like "10:45".
    for (int i=0;i<w.length;i++) if (w[i].equals("الساعه")||w[i].equals("الساعة")||w[i].equals("at")||w[i].equals("الساعا")) { long[] n=number(w,i+1); if (n!=null) { String sp=w[i+1]; if (sp.matches("[0-9]{1,2}[:.][0-9]{2}")) {hour=Integer.parseInt(sp.split("[:.]")[0]); min=Integer.parseInt(sp.split("[:.]")[1]); span=1;} else { hour=(int)(n[0]/100); min=(n[0]%100==50)?30:0; span=(int)n[1]; int j=i+1+span; if (j<w.length&&(w[j].equals("ونص")||w[j].equals("ونصف"))) {span++;min=30;} else if (j<w.length&&w[j].equals("وربع")) {span++;min=15;} else if (j<w.length&&w[j].equals("وتلت")) {span++;min=20;} else if (j<w.length&&w[j].matches("[0-9]{2}")) {min=Integer.parseInt(w[j]); span++;} } start=i; break; } }
    Set<String> day_parts=new HashSet<>(Arrays.asList("م","مساء","مساءا","ص","صباحا","الصبح","العصر","الضهر","الظهر","المغرب","العشا","بالليل","pm","am"));
    // Catches colon times anywhere, including after a time keyword, since number rejects the colon
    // there.
    if (hour<0) for (int i=0;i<w.length;i++) if (w[i].matches("[0-9]{1,2}:[0-9]{2}")) {hour=Integer.parseInt(w[i].split(":")[0]); min=Integer.parseInt(w[i].split(":")[1]); start=i; break;}
    if (hour<0) for (int i=0;i<w.length-1;i++) if (w[i].matches("[0-9]{1,2}") && day_parts.contains(w[i+1])) { hour=Integer.parseInt(w[i]); start=i; break;}
    // A lone one- or two-digit token becomes the hour only when a day was named and it is 1 to 12;
    // two such tokens give no hour here.
    if (hour<0&&day>=0) { int count=0,at=-1; for(int i=0;i<w.length;i++) if(w[i].matches("[0-9]{1,2}")){count++;at=i;} if(count==1){int h=Integer.parseInt(w[at]); if(h>=1&&h<=12){hour=h;start=at;span=0;}} }
    // A time with no day means its next occurrence: today, moved to tomorrow below if already
    // past.
    boolean relativeDay = day < 0 && hour >= 0;
    if (relativeDay) day = 0;
    if (hour<0||hour>23||min>59||day<0) return null;
    boolean pm=has(s,"م","مساء","مساءا","بالليل","العصر","الضهر","الظهر","المغرب","pm","العشا")||s.contains("بعد الضهر")||s.contains("بعد الظهر");
    boolean am=has(s,"ص","صباحا","الصبح","الفجر","am");
    // PM adds 12 below noon, AM turns 12 into 0, and an unmarked 1 to 6 is read as afternoon, e.g.
    // "الساعه 5" becomes 17:00.
    if (hour<=12) { if (pm && hour<12) hour+=12; else if (am && hour==12) hour=0; else if (!pm&&!am&&hour>=1&&hour<=6) hour+=12; }
    cal.add(Calendar.DAY_OF_YEAR,day); cal.set(Calendar.HOUR_OF_DAY,hour); cal.set(Calendar.MINUTE,min); cal.set(Calendar.SECOND,0); cal.set(Calendar.MILLISECOND,0);
    // Only a day-less time rolls forward; an explicit day whose time has passed is rejected.
    if (cal.getTimeInMillis()<=now) { if (relativeDay) cal.add(Calendar.DAY_OF_YEAR,1); else return null; }
    c.at=cal.getTimeInMillis();
    Set<String> skip=new HashSet<>(Arrays.asList("موعد","ميعاد","مواعيد","appointment","reminder","ذكرني","فكرني","remind","سجل","ضيف","اضف","اضافه","عايز","عاوز","اعمل","لي","ليا","لو","سمحت","بكره","بكرا","غدا","tomorrow","بعد","النهارده","انهارده","اليوم","today","الساعه","الساعا","at","صباحا","مساء","الصبح","بالليل","العصر","الضهر","الظهر","ص","م","am","pm","add","new","set","a","an","my","me","to","at","ونص","وربع","وتلت","في","يوم","ال","عندي","عندنا","عليا","معايا","عايز","هروح","هروحلي")); for (String d:names){skip.add(d);if(d.length()>2)skip.add(d.substring(2));}
    // The title keeps unskipped words outside the time phrase (start through start+span); with no
    // time index, every unskipped word stays.
    StringBuilder title=new StringBuilder(); for (int i=0;i<w.length;i++) if ((start<0||i<start||i>start+span)&&!skip.contains(w[i])) title.append(title.length()>0?" ":"").append(w[i]); c.title=title.toString().trim(); return c.title.length()>0&&c.title.length()<=80?c:null;
  }
}
