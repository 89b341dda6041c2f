package eg.shifti.example;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: brings up the stand-in servers, opens the example screen under Robolectric as a phone
 * would, and saves a picture of what shows to target/shifti-start.png.
 * Run: mvn -q test -Dtest=ExampleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w392dp-h800dp-xhdpi")
public class ExampleStart {
  @Test public void start() throws Exception {
    standin.Servers.start();
    Screen1 screen = Robolectric.buildActivity(Screen1.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog shown = ShadowDialog.getLatestDialog();
    View root = shown != null && shown.isShowing() ? shown.getWindow().getDecorView() : screen.getWindow().getDecorView();
    File out = new File("target/shifti-start.png");
    save(root, out);
    System.out.println("Shifti started; the screen is in " + out.getAbsolutePath() + (screen.lastStatus.isEmpty() ? "" : "; status: " + screen.lastStatus));
  }

  /** Draws a view, laid out to the screen's size when it has none yet, into a PNG file. */
  static void save(View root, File file) throws Exception {
    if (root.getWidth() == 0) {
      android.util.DisplayMetrics m = root.getResources().getDisplayMetrics();
      root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, m.widthPixels, m.heightPixels);
    }
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (OutputStream o = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, o); }
  }
}
