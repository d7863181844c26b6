/*
 * The start: runs the app on Robolectric as a device would start it. The Application is created,
 * then the activity named by the "start" property (AvatarLauncher by default) opens from its
 * intent, with the action of "start.action" if given; the texts its window (or the dialog it
 * shows) holds are printed and the window is saved as target/<name>.png.
 * Run: mvn -q test -Dtest=AppStart -Dstart=AvatarSettings
 */
package com.motorola.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "AvatarLauncher");
        Class<? extends Activity> cls = Class.forName("com.motorola.avatar." + name).asSubclass(Activity.class);
        Intent intent = new Intent(Application.getContext(), cls);
        String action = System.getProperty("start.action");
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();

        // Robolectric keeps a TabActivity's tabs apart from its layout: show the first tab alone.
        View tabContent = activity.findViewById(android.R.id.tabcontent);
        for (int i = 1; tabContent != null && i < ((ViewGroup) tabContent).getChildCount(); i++) {
            ((ViewGroup) tabContent).getChildAt(i).setVisibility(View.GONE);
        }

        View root = activity.getWindow().getDecorView().getRootView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
        }
        ShadowLooper.idleMainLooper();
        System.out.println("== " + name + " shows:");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
