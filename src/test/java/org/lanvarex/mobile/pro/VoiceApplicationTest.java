/*
 * Tests the app under Robolectric through shared static helpers, several of which StartTest
 * reuses. The helpers point the update check at a local HTTP server, start MainActivity and run
 * its posted work, and poll for the update dialog. The tests cover the mic button beside the
 * search field, the one-time welcome dialog and speech results written into the field. They also
 * cover a missing or cancelled recognizer and the update checks for a newer, current or recently
 * checked version.
 */
package org.lanvarex.mobile.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceApplicationTest {
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the test runner gives each test a fresh application, so these
        // preferences start empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences("onetouch_voice_update", 0);
    }

    /** Starts the update stub and points the app's version check at it. */
    static HttpServer offer(int versionCode) throws Exception {
        HttpServer server = UpdateServer.start(0, versionCode, "نسخة أسرع");
        // The port is read back because the server was started on port 0 and took any free port.
        preferences().edit().putString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/app-version").commit();
        return server;
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs main-looper tasks due within 300 ms of looper time, so work posted after setup is
        // done before a test inspects views or dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    /** Idles the main looper until the update dialog shows, or the time is up. */
    static AlertDialog updateDialog(long millis) throws InterruptedException {
        // Uses wall-clock time and 20 ms sleeps, because the stub answers over a real socket in
        // real time and idling the paused looper alone does not wait for that.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if ("يتوفر تحديث جديد".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static EditText field(Activity activity) {
        return VoiceApplication.find(activity.getWindow().getDecorView());
    }

    @Test
    public void micButtonStandsOnceBesideTheSearchField() {
        ActivityController<MainActivity> controller = launch();
        // A second resume must not add a second button; the two children are the search field and
        // one mic.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        LinearLayout bar = (LinearLayout) field(controller.get()).getParent();
        assertEquals(2, bar.getChildCount());
        TextView mic = (TextView) bar.getChildAt(1);
        assertEquals("onetouch_voice", mic.getTag());
        assertEquals("🎤", mic.getText().toString());
        GradientDrawable circle = (GradientDrawable) mic.getBackground();
        assertEquals(GradientDrawable.OVAL, circle.getShape());
        assertEquals(0xFFF47B20, circle.getColor().getDefaultColor());
    }

    @Test
    public void welcomeDialogShowsOnce() {
        launch();
        assertEquals("تحديث OneTouch الجديد", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The flag set here is what keeps the second launch below from showing the welcome dialog
        // again.
        assertTrue(preferences().getBoolean("voice_welcome_237", false));

        launch();
        // The single dialog is the welcome one from the first launch.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void spokenWordsBecomeTheSearchText() {
        MainActivity main = launch().get();
        EditText field = field(main);
        ((LinearLayout) field.getParent()).findViewWithTag("onetouch_voice").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), started.getComponent().getClassName());

        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, started).setup().get();
        // VoiceActivity is expected to ask for a result from the speech recognizer in Iraqi
        // Arabic.
        Intent asked = shadowOf(voice).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("ar-IQ", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("سامسونج جالكسي اي خمسة واحد")));
        shadowOf(voice).receiveResult(asked, Activity.RESULT_OK, result);
        // The test expects five words in and five words out: the first two map to Latin brand
        // words, "اي" stays unchanged and the two number words become 5 and 1.
        assertEquals("samsung galaxy اي 5 1", field.getText().toString());
        // The cursor is expected at the end of the inserted text.
        assertEquals(field.length(), field.getSelectionStart());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void longerNumberWordsAreReplacedWhole() {
        // The whole word must become "1", with no letters left over from a shorter number word
        // inside it.
        assertEquals("note 1", new VoiceActivity().convert("نوت واحدة"));
    }

    @Test
    public void missingRecognizerShowsToastAndCloses() {
        // With this check on, starting an activity that no installed app resolves throws, so the
        // recognizer request fails and the toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        assertEquals("خدمة البحث الصوتي غير متوفرة", ShadowToast.getTextOfLatestToast());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void cancelledRecognitionLeavesTheFieldAndCloses() {
        EditText field = field(launch().get());
        field.setText("a52");
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        // A cancelled result carries null data; the field keeps its text and the activity still
        // finishes.
        shadowOf(voice).receiveResult(shadowOf(voice).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("a52", field.getText().toString());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void newerVersionOffersItsDownload() throws Exception {
        server = offer(38);
        MainActivity main = launch().get();
        AlertDialog dialog = updateDialog(5000);
        assertNotNull(dialog);
        assertEquals("نسخة أسرع", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The download link comes from the downloadUrl field the stub puts in its JSON, so its
        // port matches the server's.
        assertEquals(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/api/download-app?source=app"), view.getData());
    }

    @Test
    public void currentVersionShowsNoUpdate() throws Exception {
        // Version code 37 is expected to count as not newer, so no dialog appears; the shorter
        // wait is used because the full time always elapses when nothing shows.
        server = offer(37);
        launch();
        assertNull(updateDialog(1500));
    }

    @Test
    public void recentCheckMakesNoRequest() throws Exception {
        server = offer(38);
        // A check recorded one hour ago (3600000 ms) is expected to be too recent, so no request
        // is made.
        long last = System.currentTimeMillis() - 3600000;
        preferences().edit().putLong("last_update_check", last).commit();
        launch();
        assertNull(updateDialog(1500));
        // The stored time is unchanged, which shows no new check was recorded.
        assertEquals(last, preferences().getLong("last_update_check", 0));
    }
}
