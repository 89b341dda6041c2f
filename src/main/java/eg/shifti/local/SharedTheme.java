/*
 * Derives colours, fonts, themed contexts and backdrop drawables from a "dark" flag in private
 * preferences, which counts as true when unset, and applies them to activities, view trees and
 * dialogs. activity() colours both system bars, gives the content view a full-size gradient
 * backdrop, then styles every descendant through colors(); Builder does the same to a dialog
 * window once show() has created it. Each helper re-reads the flag, so a change affects only later
 * calls.
 */
package eg.shifti.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class SharedTheme {
    public static final int BACK=-16118494, SURFACE=-15457219, TEAL=-14101044, INK=-1576203, MUTED=-4666654;
    public static final int[] PAGE=new int[]{-16184032,-15264975,-15983306};
    public static final int[] CARD=new int[]{-15254695,-15126699,-14017973};
    public static final int[] ACTION=new int[]{-15368569,-15319184,-14085297};
    private SharedTheme(){}
    public static boolean dark(Context c){return c.getSharedPreferences("shifti_ui_v1",Context.MODE_PRIVATE).getBoolean("dark",true);}
    public static int background(Context c){return dark(c)?BACK:-657157;}
    public static int text(Context c){return dark(c)?INK:-15653322;}
    public static Context context(Context c){return new ContextThemeWrapper(c,dark(c)?android.R.style.Theme_Material:android.R.style.Theme_Material_Light);}
    /**
     * The corner radius is 18 dp converted to pixels, e.g. 36 px at density 2.
     */
    public static Drawable card(Context c){return new ShiftiBackdrop(dark(c)?Palette.card():new int[]{-1,-1380102,-1509899},c.getResources().getDisplayMetrics().density*18,true);}    
    public static void colors(View root){
        Context c=root.getContext();
        if(root instanceof TextView){
            TextView t=(TextView)root; t.setTextColor(text(c)); t.setHintTextColor(dark(c)?MUTED:-12560264);
            try{t.setTypeface(Typeface.createFromAsset(c.getAssets(),"Cairo-Regular.ttf"));}catch(Exception ignored){}
        }
        // Button is a TextView subclass, so buttons pass the branch above first; this block then
        // sets their text to INK in both modes, and the 42% alpha reflects the enabled state only
        // at call time.
        if(root instanceof Button){
            root.setBackground(new ShiftiBackdrop(Palette.action(),c.getResources().getDisplayMetrics().density*14,false));
            ((Button)root).setTextColor(INK); root.setAlpha(root.isEnabled()?1f:.42f);
        }
        if(root instanceof ViewGroup){ViewGroup g=(ViewGroup)root;for(int i=0;i<g.getChildCount();i++)colors(g.getChildAt(i));}
    }
    public static void activity(Activity a){a.getWindow().setStatusBarColor(background(a));a.getWindow().setNavigationBarColor(background(a));
        View content=a.findViewById(android.R.id.content); if(content!=null){content.setBackground(new ShiftiBackdrop(dark(a)?Palette.page():new int[]{-657157,-1314310,-984326},0,true));colors(content);}}
    public static class Builder extends AlertDialog.Builder{public Builder(Context c){super(SharedTheme.context(c));}
        @Override public AlertDialog show(){AlertDialog d=super.show();if(d.getWindow()!=null){d.getWindow().setBackgroundDrawable(card(getContext())); colors(d.getWindow().getDecorView());}return d;}}
}
