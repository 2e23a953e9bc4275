/*
 * Boots the app in Robolectric through Phone, plugs in a device, and waits until the firmware
 * label has text. It then renders the decor view into a bitmap, writes it as a PNG, and prints the
 * label, the UVC prompt's visibility and the visible button ids. It makes no assertions, so it
 * fails only if something throws.
 */
package com.gallalio.android.urgazeaoa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, with the stand-in UVC camera (firmware 5.10) plugged in, saves a
 * screenshot to target/main-screen.png and prints what the screen shows. Run it with
 * mvn -q -B test -Dtest=AppStart; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Phone phone = Phone.start();
        phone.plugIn("5.10");
        MainActivity activity = phone.activity;
        TextView fw = activity.findViewById(R.id.fw_txt);
        // The screenshot is taken only after waitUntil returns for a non-empty label.
        Phone.waitUntil(() -> fw.getText().length() > 0);

        View screen = activity.getWindow().getDecorView();
        // The qualifiers give a 360×640 dp screen at xhdpi's factor of 2, so the decor view
        // measures 720×1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; FileOutputStream throws if target does not
        // exist.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + file.getAbsolutePath());
        System.out.println("FW label: " + fw.getText());
        System.out.println("Prompt \"" + ((TextView) activity.findViewById(R.id.textViewUVCPrompt)).getText() + "\": "
                + (activity.findViewById(R.id.textViewUVCPrompt).getVisibility() == View.VISIBLE ? "showing" : "hidden"));
        StringBuilder buttons = new StringBuilder();
        listButtons(activity.findViewById(R.id.fab_btn_group), buttons);
        System.out.println("Buttons showing:" + buttons);
        // Ends the activity once the screenshot and printed report are done.
        phone.finish();
    }

    /**
     * Walks depth first and lists only leaves with an id. Only each leaf's own visibility is
     * checked, not its parents', and group ids are never listed.
     */
    private static void listButtons(View view, StringBuilder out) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) listButtons(((ViewGroup) view).getChildAt(i), out);
        } else if (view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
    }
}
