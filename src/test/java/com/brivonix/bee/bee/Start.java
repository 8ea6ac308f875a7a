package com.brivonix.bee.bee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonix.bee.bee.component.School;
import com.brivonix.bee.bee.main.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's start (README "Start"): the stand-in server (started by AppTest), then the app's
 * launcher activity as Android starts it; the splash hands over to the home screen, which on a
 * first start opens the school list, where the school named by -Dschool (a name or an id; the
 * first school if none) is tapped. Prints the home screen's texts and writes it as a PNG to -Dpng
 * (target/home.png if none). Runs with the other tests too.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        IndexActivity home = startApp(System.getProperty("school", "")).get();
        View root = home.getWindow().getDecorView();
        layout(root);
        // Picasso hands its results over in batches after 200 ms of the (Robolectric) clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return images(root);
        });
        layout(root);
        List<String> texts = texts(root, new ArrayList<String>());
        System.out.println("Home screen texts:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File(System.getProperty("png", "target/home.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Home screen PNG: " + png);
        assertTrue(texts.contains(((TextView) home.findViewById(R.id.current_area)).getText().toString()));
        assertTrue(png.length() > 0);
    }

    /**
     * Starts the app from its launcher intent, follows the splash to the home screen and, on a
     * first start, taps the school (by name or id, "" for the first) in the school list and
     * returns to the home screen as Android does: onRestart, onStart, onActivityResult, onResume.
     * Returns the home screen once its list shows that school's stores.
     */
    public static ActivityController<IndexActivity> startApp(String school) throws Exception {
        Activity splash = open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        @SuppressWarnings("unchecked")
        ActivityController<IndexActivity> index =
                (ActivityController<IndexActivity>) open(shadowOf(splash).getNextStartedActivity());
        ShadowActivity.IntentForResult pick = shadowOf(index.get()).getNextStartedActivityForResult();
        if (pick != null) {
            index.pause().stop();
            chooseSchool(index, pick, school, () -> true);
        }
        waitFor(() -> index.get().findViewById(R.id.store_list) != null
                && ((ListView) index.get().findViewById(R.id.store_list)).getCount() > 0);
        return index;
    }

    /**
     * Taps the school in the school list opened by the home screen, and returns to the home screen,
     * handing it the result once started holds after its onStart.
     */
    public static void chooseSchool(ActivityController<IndexActivity> index, ShadowActivity.IntentForResult pick,
                                    String school, Callable<Boolean> started) throws Exception {
        Activity select = open(pick.intent).get();
        ListView list = (ListView) select.findViewById(R.id.school_listView);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        int position = school.isEmpty() ? 0 : -1;
        for (int i = 0; i < list.getCount(); i++) {
            School row = (School) list.getItemAtPosition(i);
            if (school.equals(row.school_name) || school.equals(String.valueOf(row.school_id))) {
                position = i;
            }
        }
        assertTrue("no school " + school, position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        assertTrue(select.isFinishing());
        index.restart();
        waitFor(started);
        shadowOf(index.get()).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        index.resume();
        String name = ((School) list.getItemAtPosition(position)).school_name;
        waitFor(() -> name.equals(((TextView) index.get().findViewById(R.id.current_area)).getText().toString()));
    }

    /** Builds and starts the activity that the intent names, as Android does. */
    public static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Whether every shown store image has been loaded. */
    static boolean images(View view) {
        if (view.getId() == R.id.shop_store_img && view.getVisibility() == View.VISIBLE) {
            return ((android.widget.ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!images(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The texts of the shown TextViews, in the order of the view tree. */
    public static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
