/*
 * Starts MainActivity under Robolectric while an update server offers version code 38, and waits
 * up to five seconds for the update dialog. It then checks that the application is a
 * VoiceApplication and that the search hint is set. Finally it prints the hint, the text of the
 * button tagged onetouch_voice and the title and message of each shown dialog.
 */
package org.lanvarex.mobile.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the manifest joins it, with the update stub in place, and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheSearchScreen() throws Exception {
        // The server is stopped before any assertion runs, so a failing assertion cannot leave it
        // listening.
        HttpServer server = VoiceApplicationTest.offer(38);
        MainActivity main = VoiceApplicationTest.launch().get();
        // The dialog returned is ignored; the wait only lets it appear for the printing loop
        // below.
        VoiceApplicationTest.updateDialog(5000);
        server.stop(0);

        assertTrue(RuntimeEnvironment.getApplication() instanceof VoiceApplication);
        EditText field = VoiceApplicationTest.field(main);
        assertEquals("ابحث عن جهاز أو موديل", field.getHint().toString());

        System.out.println("Search field: " + field.getHint() + ", button beside it: "
                + ((TextView) ((LinearLayout) field.getParent()).findViewWithTag("onetouch_voice")).getText());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }
}
