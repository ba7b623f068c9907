package com.zenvitec.mazec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvitec.mazec.ui.MazecView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts MazecIms as the system would: the service is created, input starts for an editor of an
 * activity, and the input view is shown under the editor. The first start installs ja_JP.
 */
public class ImeHarness {
    public final ServiceController<MazecIms> controller;
    public final MazecIms ims;
    public final Activity activity;
    public final Editor editor;
    public final LinearLayout root;
    public InputMethod im;
    public MazecView view;

    /** An editor that records the private commands the keyboard sends. */
    public static class Editor extends EditText {
        public final List<String> commands = new ArrayList<String>();
        public final List<Bundle> commandData = new ArrayList<Bundle>();

        Editor(Context context) {
            super(context);
        }

        @Override
        public boolean onPrivateIMECommand(String action, Bundle data) {
            commands.add(action);
            commandData.add(data);
            return true;
        }

        public Bundle last(String action) {
            for (int i = commands.size() - 1; i >= 0; i--) {
                if (commands.get(i).equals(action)) return commandData.get(i);
            }
            return null;
        }
    }

    public ImeHarness() throws Exception {
        Field lrm = LangResouceManager.class.getDeclaredField("mInstance");
        lrm.setAccessible(true);
        lrm.set(null, null);
        controller = Robolectric.buildService(MazecIms.class).create();
        ims = controller.get();
        // the dictionary update check ran just now, so the keyboard asks no server
        PreferenceManager.getDefaultSharedPreferences(ims).edit().putInt("last_update_query_version_code", 25)
                .putString("last_update_query_date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(new Date()))
                .commit();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        editor = new Editor(activity);
        root.addView(editor);
        activity.setContentView(root);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ims.getLanguage() != null;
            }
        });
    }

    /**
     * Starts input in the editor with these options and shows the input view.
     */
    public void startInput(String privateImeOptions, int inputType, int imeOptions) {
        EditorInfo ei = new EditorInfo();
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        editor.setPrivateImeOptions(privateImeOptions);
        editor.requestFocus();
        // a new start finishes the input view shown for the last one, as the system does
        if (view != null) ims.onFinishInputView(true);
        im = ims.onCreateInputMethodInterface();
        // key events reach the focused editor as the system dispatches them
        InputConnection ic = new InputConnectionWrapper(editor.onCreateInputConnection(ei), true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return editor.dispatchKeyEvent(event);
            }
        };
        ei.packageName = "com.example.editor";
        im.startInput(ic, ei);
        if (view == null) {
            view = (MazecView) ims.onCreateInputView();
            root.addView(view);
        }
        ims.onStartInputView(ei, false);
        idle();
    }

    public void startInput() {
        startInput(null, EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE, 0);
    }

    public void close() {
        ims.onFinishInputView(true);
        ims.onFinishInput();
        controller.destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock going on by 10 ms a turn, until the condition holds; for up
     * to 20 s of background work.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Presses this button of the dialog shown last. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The message of the alert shown last. */
    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A private field of the object, read through reflection. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    public View find(String id) {
        return view.getRootView().findViewById(RHelper.getResource("id." + id));
    }

    /** A touch event at view coordinates, with the raw position on the screen. */
    public static void touch(View v, int action, float x, float y) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
        e.setLocation(x, y);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        idle();
    }

    /**
     * Holds the button until its popup is up, slides by (dx, dy) from where it went down and lets
     * go there.
     */
    public static void slide(View button, float dx, float dy) {
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        touch(button, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy);
        touch(button, MotionEvent.ACTION_UP, 5 + dx, 5 + dy);
        idle();
    }

    /** A stroke through the points (x, y pairs) of view coordinates. */
    public static void stroke(View v, float... xy) {
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i + 3 < xy.length; i += 2) {
            for (int k = 1; k <= 8; k++) {
                touch(v, MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * k / 8, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / 8);
            }
        }
        int n = xy.length;
        for (int k = 1; k <= 8; k++) {
            touch(v, MotionEvent.ACTION_MOVE, xy[n - 4] + (xy[n - 2] - xy[n - 4]) * k / 8, xy[n - 3] + (xy[n - 1] - xy[n - 3]) * k / 8);
        }
        touch(v, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1]);
    }
}
