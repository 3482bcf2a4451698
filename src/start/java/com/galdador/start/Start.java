package com.galdador.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.android_services.CcdiServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric, launching the manifest's launcher or the activity
 * named by -Dactivity=..., follows the screens that it starts, taps the controls named by
 * -Dtap="Label,Label" in turn, prints what each screen shows and writes it to
 * target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CcdiServiceHost.install(RuntimeEnvironment.getApplication());
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        Activity activity = launch(intent);
        String taps = System.getProperty("tap", "");
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            View target = find(root(activity), label.trim());
            if (target == null) {
                throw new AssertionError("no control \"" + label + "\" on " + activity.getClass().getSimpleName());
            }
            System.out.println("> tap \"" + label.trim() + "\"");
            target.performClick();
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = launch(next);
            } else {
                show(activity);
            }
        }
    }

    /** Starts the activity for this intent, and each one that it starts while it finishes at once. */
    private Activity launch(Intent intent) throws Exception {
        while (true) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (activity.isFinishing() && next != null && next.getComponent() != null) {
                System.out.println("(" + cls.getSimpleName() + " went on to " + next.getComponent().getShortClassName() + ")");
                intent = next;
                continue;
            }
            if (next != null) {
                System.out.println("(" + cls.getSimpleName() + " started " + next + ")");
            }
            show(activity);
            return activity;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.isClickable()
                || label.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            View parent = view;
            while (parent != null && !parent.isClickable()) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            return parent != null ? parent : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        View view = root(activity);
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen written to " + file + ")");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            String kind = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view instanceof EditText ? "[edit] "
                    : view.isClickable() ? "[button] " : "";
            System.out.println(indent + kind + text.getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[button] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
