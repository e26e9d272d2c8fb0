/*
 * Watches activity lifecycles and, when the main activity resumes, adds a round microphone button
 * beside the first text field in its view tree; tapping it opens VoiceActivity, which uses the
 * same weak reference and field search to fill in the spoken text. The field may not exist yet on
 * resume, so insertion is retried on the main thread. Each new insertion also shows a one-time
 * welcome dialog and, at most every six hours, fetches version JSON on a background thread,
 * offering a download link when it reports a newer version code.
 */
package org.lanvarex.mobile.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VoiceApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Weak so the application does not keep a finished activity alive; VoiceActivity reads it to
     * find the field to fill.
     */
    static WeakReference<Activity> main = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Compared by exact class name, so only that class triggers injection, not subclasses.
        if (activity.getClass().getName().equals("org.lanvarex.mobile.pro.MainActivity")) {
            main = new WeakReference<>(activity);
            // The first attempt waits 300 ms and each retry 500 ms; with at most twenty retries,
            // attempts end after about 300 + 20 × 500 = 10300 ms.
            retryAttach(activity, 0);
        }
    }

    void retryAttach(Activity activity, int count) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(() -> {
            boolean attached = attach(activity);

            // Stops once attach returns true, which includes finding a button already present.
            if (!attached && count < 20) {
                retryAttach(activity, count + 1);
            }
        }, count == 0 ? 300 : 500);
    }

    boolean attach(Activity activity) {
        EditText edit = find(activity.getWindow().getDecorView());

        if (edit == null) return false;

        ViewParent parent = edit.getParent();

        // The button is added as a sibling inside the field's own LinearLayout; any other parent
        // type counts as not ready and is retried.
        if (!(parent instanceof LinearLayout)) return false;

        LinearLayout bar = (LinearLayout) parent;

        // The tag check makes repeated resumes harmless: it returns true without adding a second
        // button, showing the dialog or checking for updates again.
        if (bar.findViewWithTag("onetouch_voice") != null) return true;

        TextView mic = new TextView(activity);

        mic.setTag("onetouch_voice");
        mic.setText("🎤");
        mic.setTextSize(20);
        mic.setTextColor(Color.WHITE);
        mic.setGravity(Gravity.CENTER);
        mic.setContentDescription("البحث الصوتي");

        GradientDrawable circle = new GradientDrawable();
        circle.setColor(0xFFF47B20);
        circle.setShape(GradientDrawable.OVAL);

        mic.setBackground(circle);

        // Converted from dp to pixels, e.g. density 2.0 gives an 88 × 88 px circle with 8 px side
        // margins.
        int size = dp(activity, 44);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(dp(activity, 4), 0, dp(activity, 4), 0);

        bar.addView(mic, params);

        mic.setOnClickListener(v -> activity.startActivity(new Intent(activity, VoiceActivity.class)));

        // Reached only when a button was newly added.
        showVoiceWelcome(activity);
        checkForFutureUpdate(activity);

        return true;
    }

    void showVoiceWelcome(Activity activity) {
        SharedPreferences preferences = getSharedPreferences("onetouch_voice_update", MODE_PRIVATE);

        // The flag is written before the dialog is shown, so it appears at most once for these
        // preferences.
        if (preferences.getBoolean("voice_welcome_237", false)) return;

        preferences.edit().putBoolean("voice_welcome_237", true).apply();

        new AlertDialog.Builder(activity)
                .setTitle("تحديث OneTouch الجديد")
                .setMessage("يمكنك الآن البحث عن طريق الصوت\n\nاضغط على زر الميكروفون وقل اسم الجهاز أو رقم الموديل.")
                .setPositiveButton("حسنًا", null)
                .show();
    }

    void checkForFutureUpdate(Activity activity) {
        SharedPreferences preferences = getSharedPreferences("onetouch_voice_update", MODE_PRIVATE);

        long now = System.currentTimeMillis();
        long last = preferences.getLong("last_update_check", 0);

        // 21600000 ms is six hours; the missing-key default of 0 makes the first call always
        // check, and storing the time before the request means a failed request still waits out
        // the interval.
        if (now - last < 21600000) return;

        preferences.edit().putLong("last_update_check", now).apply();

        new Thread(() -> {
            try {
                // Uses the stored update_url when one exists, otherwise the default address.
                URL url = new URL(preferences.getString("update_url", "https://updates.example/api/app-version"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);

                // Lines are joined without separators, which still yields valid JSON text for
                // parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                } finally {
                    // Closing and disconnecting in finally releases the connection even if reading
                    // throws.
                    reader.close();
                    connection.disconnect();
                }

                JSONObject object = new JSONObject(builder.toString());

                // A missing versionCode falls back to the same value as current, so no prompt
                // appears.
                int latest = object.optInt("versionCode", 37);
                int current = 37;

                if (latest > current) {
                    String message = object.optString("message", "يتوفر تحديث جديد لتطبيق OneTouch.");
                    String downloadUrl = object.optString("downloadUrl", "https://updates.example/api/download-app?source=app");

                    // The dialog is built on the UI thread because this code runs on the
                    // background thread.
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setTitle("يتوفر تحديث جديد")
                            .setMessage(message)
                            .setNegativeButton("لاحقًا", null)
                            .setPositiveButton("قم بالتحديث", (dialog, which) ->
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))))
                            .show());
                }

            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Depth-first, in child order: returns the first EditText found, or null when the tree has
     * none.
     */
    static EditText find(View view) {
        if (view instanceof EditText) return (EditText) view;

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }

        return null;
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest whole pixel.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
