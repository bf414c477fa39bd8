/*
 * Runs the app under Robolectric with native graphics, as a start to look at rather than a check
 * that can fail on values. It creates the headset service, opens the main screen, prints every
 * visible text in its view tree, then draws the window's decor view into a bitmap and writes it as
 * a PNG under target.
 */
package org.solvidor.headset_launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as Android does, prints the texts on the main screen and saves its
 * picture as target/main-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    // The service must exist before the screen opens, so that the screen's bindService receives
    // its binder.
    MainScreen.createHeadsetService();
    final View screen = MainScreen.open().get().getWindow().getDecorView();

    print(screen);

    // The bitmap takes the decor view's laid-out size, which setup has already measured.
    final Bitmap picture =
        Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: target/main-screen.png");
  }

  private static void print(View view) {
    // A hidden view hides its whole subtree, so the walk stops here and prints none of its
    // children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println(((TextView) view).getText());
    } else if (view instanceof Spinner && ((Spinner) view).getSelectedView() == null) {
      System.out.println("[empty list]");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
