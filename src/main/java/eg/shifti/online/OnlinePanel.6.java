package eg.shifti.online;
import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import eg.shifti.local.LegacyText;
import eg.shifti.local.Palette;
import eg.shifti.local.SharedTheme;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public final class OnlinePanel {
    private interface Handler { void ok(Object value) throws Exception; }

    private final Activity activity;
    private final FirebaseSession session;
    private LinearLayout content;
    private boolean owner = false;
    private boolean ownerUnlocked = false;

    private String label(String enText, String arText){ return LegacyText.english(activity) ? enText : arText; }

    private void ownerGate(){
        if(!owner) return; base(label("Owner access","دخول المالك")); setBack(new Runnable(){ public void run(){ home(); } });
        final SharedPreferences pf = ownerPrefs(); final String u = session.uid();
        final boolean has = pf.contains("h_"+u);
        info(label(has?"Enter your owner PIN (6 digits).":"First time: choose a 6-digit owner PIN. Only you should know it.", has?"اكتب الـPIN بتاع المالك (6 أرقام).":"أول مرة: اختار PIN للمالك من 6 أرقام. أنت بس اللي تعرفه."));
        final EditText e = new EditText(SharedTheme.context(activity)); e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(6) }); e.setHint(label("Owner PIN","PIN المالك")); content.addView(e);
        final EditText e2 = new EditText(SharedTheme.context(activity)); e2.setInputType(e.getInputType()); e2.setFilters(e.getFilters()); e2.setHint(label("Repeat the PIN","اكتب الـPIN تاني")); if(!has) content.addView(e2);
        content.addView(button(label(has?"Open":"Save and open", has?"فتح":"حفظ وفتح"), new View.OnClickListener(){ public void onClick(View v){ try{
            String p=e.getText().toString(); if(!p.matches("[0-9]{6}")){ info(label("The PIN must be 6 digits.","الـPIN لازم 6 أرقام.")); return; }
            if(pf.getLong("u_"+u,0)>System.currentTimeMillis()){ info(label("Too many wrong tries. Wait a little.","غلطت كتير. استنى شوية.")); return; }
            if(!has){ if(!p.equals(e2.getText().toString())){ info(label("The two PINs are different.","الـPINين مش زي بعض.")); return; }
                byte[] s=new byte[16]; new java.security.SecureRandom().nextBytes(s); pf.edit().putString("s_"+u,Base64.encodeToString(s,0)).putString("h_"+u,Base64.encodeToString(ownerHash(p,s),0)).putInt("f_"+u,0).commit(); ownerUnlocked=true; home(); return; }
            byte[] s=Base64.decode(pf.getString("s_"+u,""),0), saved=Base64.decode(pf.getString("h_"+u,""),0);
            if(MessageDigest.isEqual(saved,ownerHash(p,s))){ pf.edit().putInt("f_"+u,0).putLong("u_"+u,0L).commit(); ownerUnlocked=true; home(); }
            else { int f=pf.getInt("f_"+u,0)+1; pf.edit().putInt("f_"+u,f).putLong("u_"+u, f>=5?System.currentTimeMillis()+((long)(f-4)*30000L):0L).commit(); info(label("Wrong PIN.","الـPIN غلط.")); }
        }catch(Exception ex){ info(label("Could not check the PIN.","معرفتش أتحقق من الـPIN.")); } } }));
        if(has) content.addView(button(label("Forgot the owner PIN? Reset it","نسيت الـPIN؟ إعادة ضبط"), new View.OnClickListener(){ public void onClick(View v){ new SharedTheme.Builder(activity).setTitle(label("Reset the owner PIN?","إعادة ضبط PIN المالك؟")).setMessage(label("You will choose a new one. This only resets the screen lock on this phone. The server still lets only your account act as owner.","هتختار واحد جديد. ده بيعيد ضبط القفل على الموبايل ده بس. السيرفر لسه مش بيسمح غير لحسابك إنه يتصرف كمالك.")).setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Reset","إعادة ضبط"), new android.content.DialogInterface.OnClickListener(){ public void onClick(android.content.DialogInterface d,int w){ pf.edit().remove("h_"+u).remove("s_"+u).remove("f_"+u).remove("u_"+u).commit(); ownerGate(); } }).show(); } }));
    }

    private TextView section(String label){ TextView t=text(label,12); t.setTextColor(Palette.muted()); t.setPadding(dp(4),dp(10),dp(4),0); return t; }

    /** Shows the signed-in account's profile; editing the name leaves the
     *  device-local attendance untouched. */
    private void profilePage(){
        base(label("My profile","ملفي الشخصي")); final String expected=session.uid();
        info(label("Loading your profile...","جار تحميل ملفك...")); fresh(new Runnable(){public void run(){ if(!expected.equals(session.uid())) return;
            session.profile(result(new Handler(){public void ok(Object v)throws Exception{ if(!(v instanceof JSONObject)){info(label("No profile yet. Return to your account and complete your name.","الملف غير موجود. ارجع للحساب وأكمل اسمك.")); return;} final JSONObject profile=(JSONObject)v;
                content.addView(text(profile.optString("displayName"),24)); content.addView(text(label("Created: ","تاريخ الإنشاء: ")+date(profile.optLong("createdAt")),13));
                content.addView(text(label("Attendance is still device-local. Editing your name does not upload or reassign it.","الحضور لا يزال محفوظًا على الجهاز. تعديل الاسم لا يرفع سجلاته ولا ينقل ملكيتها."),13));
                content.addView(button(label("Edit my name","تعديل اسمي"), new View.OnClickListener(){public void onClick(View v){ editProfileName(expected,profile.optString("displayName")); }}));
                setBack(new Runnable(){public void run(){ home(); }}); info("");
            }}));
        }});
    }

    private void editProfileName(final String expected,String current){
        final EditText name=new EditText(SharedTheme.context(activity)); name.setText(current); name.setHint(label("1 to 80 characters","من حرف إلى80حرف")); name.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(80)});
        new SharedTheme.Builder(activity).setTitle(label("Edit my name","تعديل اسمي")).setView(name)
            .setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Review","مراجعة"), new android.content.DialogInterface.OnClickListener(){public void onClick(android.content.DialogInterface d,int w){
                final String next;
                try{ ProfilePolicy.sameAccount(expected,session.uid()); next=ProfilePolicy.name(name.getText().toString()); }
                catch(Exception e){ info(label("Enter a valid name. If your account changed, reopen your profile.","اكتب اسمًا صالحًا. لو الحساب اتغير افتح الملف من جديد.")); return; }
                new SharedTheme.Builder(activity).setTitle(label("Save this name?","حفظ الاسم ده؟")).setMessage(next)
                    .setNegativeButton(label("Cancel","إلغاء"),null).setPositiveButton(label("Save name","حفظ الاسم"), new android.content.DialogInterface.OnClickListener(){public void onClick(android.content.DialogInterface d2,int w2){
                        fresh(new Runnable(){public void run(){ try{ ProfilePolicy.sameAccount(expected,session.uid()); session.updateProfileName(expected,next, result(new Handler(){public void ok(Object response){ profilePage(); }})); }
                        catch(Exception e){ info(label("The account changed or saving failed. Reopen your profile.","الحساب اتغير أو الحفظ لم يكتمل. افتح الملف من جديد.")); } }});
                }}).show();
            }}).show();
    }

    /** Adds a card for each inbox bucket that holds messages without a read receipt. */
    private void unreadAlert(){ session.receipts(result(new Handler(){public void ok(final Object receipts){ for(final boolean announcement:new boolean[]{true,false})
        session.inbox(announcement,result(new Handler(){public void ok(Object value)throws Exception{ if(!(value instanceof JSONObject)) return;
            JSONObject root=(JSONObject)value, reads=receipts instanceof JSONObject?((JSONObject)receipts).optJSONObject(announcement?"public":"direct"):null; int unread=0; for(java.util.Iterator<String> it=root.keys();it.hasNext();){String id=it.next(); if(reads==null || !reads.has(id)) unread++;}
            if(unread>0){ LinearLayout box=card(); box.addView(text(LegacyText.ui(activity,"لديك ")+unread+LegacyText.ui(activity," رسالة ")+LegacyText.ui(activity,announcement?"عامة":"خاصة")+LegacyText.ui(activity," غير مقروءة ضمن آخر 100 رسالة."),16)); box.addView(button(LegacyText.ui(activity,"فتح صندوق الرسائل"), new View.OnClickListener(){public void onClick(View v){ inbox(announcement); }}));} }})); }}));
    }

    /** Lists the messages of one bucket, newest first; each card opens its message. */
    private void inbox(final boolean announcement){
        base(LegacyText.ui(activity,announcement?"الرسائل العامة":"الرسائل الخاصة")); info(LegacyText.ui(activity,"آخر 100 رسالة في هذه الفئة. افتح الرسالة لتأكيد قراءتها.")); content.addView(button(LegacyText.ui(activity,"تحديث الرسائل"), new View.OnClickListener(){public void onClick(View v){ inbox(announcement); }})); setBack(new Runnable(){public void run(){home();}});
        fresh(new Runnable(){public void run(){ session.inbox(announcement,result(new Handler(){public void ok(Object value)throws Exception{ if(!(value instanceof JSONObject)){info(LegacyText.ui(activity,"لا توجد رسائل في هذه الفئة.")); return;} final JSONObject root=(JSONObject)value; ArrayList<String> ids=new ArrayList<String>(); for(java.util.Iterator<String> it=root.keys();it.hasNext();ids.add(it.next())); Collections.sort(ids,new Comparator<String>(){public int compare(String a,String b){ return Long.compare(root.optJSONObject(b).optLong("createdAt"),root.optJSONObject(a).optLong("createdAt")); }});
            for(final String id:ids){ final JSONObject item=root.getJSONObject(id); LinearLayout card=card(); card.addView(text(LegacyText.ui(activity,"من مالك شِفتي • ")+date(item.optLong("createdAt")),13)); String body=item.optString("text"); if(body.length()>100) body=body.substring(0,100)+"..."; card.addView(text(body,16)); card.addView(button(LegacyText.ui(activity,"فتح الرسالة"), new View.OnClickListener(){public void onClick(View v){ openMessage(announcement,id,item); }})); }
        }})); }});
    }

}
