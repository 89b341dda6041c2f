package eg.shifti.local;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded gradient backdrop with optional decorative circles and a rim stroke. */
public final class ShiftiBackdrop extends Drawable {
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] colors; private final float radius; private final boolean orbs; private int alpha=255;
    public ShiftiBackdrop(int[] colors,float radius,boolean orbs){this.colors=colors;this.radius=radius;this.orbs=orbs;}
    /**
     * Everything is clipped to the rounded rect, so the gradient and circles never spill past the
     * corners. Circle positions scale with the size: for 400x200 the large circles center at
     * (88,56) with radii 80, 112 and 64, and the small one at (272,166) with radius 40. The paint
     * is made opaque before the gradient, so the rim colour of the last draw does not fade it, and
     * an alpha below 255 fades the whole drawing through a layer.
     */
    @Override public void draw(Canvas c){
        Rect b=getBounds(); float w=b.width(),h=b.height();
        RectF r=new RectF(b); Path p=new Path(); p.addRoundRect(r,radius,radius,Path.Direction.CW);
        if(alpha<255) c.saveLayerAlpha(r,alpha); else c.save(); c.clipPath(p);
        paint.setColor(0xFF000000); paint.setShader(new LinearGradient(0,0,w,h,colors,null,Shader.TileMode.CLAMP)); paint.setStyle(Paint.Style.FILL); c.drawRect(r,paint); paint.setShader(null);
        if(orbs){
            paint.setColor(0x16FFFFFF); c.drawCircle(w*.22f,h*.28f,w*.20f,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setColor(0x28BBF9EF); c.drawCircle(w*.22f,h*.28f,w*.28f,paint); c.drawCircle(w*.22f,h*.28f,w*.16f,paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x19C5ADFF); c.drawCircle(w*.68f,h*.83f,w*.10f,paint);
        }
        // The rim is inset 1 px, half of the 2 px stroke, so the whole stroke stays inside the
        // clip.
        paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); paint.setColor(0x476FBFF5);
        RectF inner=new RectF(b.left+1,b.top+1,b.right-1,b.bottom-1); c.drawRoundRect(inner,radius,radius,paint);
        // Style is reset to FILL so the next draw starts from the state it expects.
        c.restore(); paint.setStyle(Paint.Style.FILL);
    }
    @Override public void setAlpha(int a){alpha=a;invalidateSelf();}
    @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}
    /**
     * Reported as translucent because the rounded corners leave pixels uncovered.
     */
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
}
