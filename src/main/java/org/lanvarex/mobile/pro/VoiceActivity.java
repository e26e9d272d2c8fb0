/*
 * Launches the platform speech recognizer for free-form Iraqi Arabic speech and, when a result
 * comes back, writes the top transcription into the first EditText of the main activity tracked by
 * VoiceApplication. Before it is written, the text has spoken digits and brand names rewritten as
 * Latin text. The activity finishes after any result, or at once if recognition cannot start.
 */
package org.lanvarex.mobile.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

public class VoiceActivity extends Activity {
    /**
     * Matched in onActivityResult so that results for any other request code are ignored.
     */
    static final int REQUEST = 91;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-IQ");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "قل اسم الجهاز أو رقم الموديل");

        try {
            // Throws when no installed activity handles the recognition intent; the catch shows a
            // toast and finishes so nothing is left open.
            startActivityForResult(intent, REQUEST);
        } catch (Exception e) {
            Toast.makeText(this, "خدمة البحث الصوتي غير متوفرة", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed recognition skips straight to finish().
        if (requestCode == REQUEST && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The main activity is held only weakly and may already be gone, in which case the
            // text is dropped.
            Activity activity = VoiceApplication.main.get();

            // Only the first entry, the recognizer's top candidate, is used.
            if (results != null && !results.isEmpty() && activity != null) {
                EditText target = VoiceApplication.find(activity.getWindow().getDecorView());
                if (target != null) {
                    target.setText(convert(results.get(0)));
                    // Places the cursor after the inserted text.
                    target.setSelection(target.length());
                }
            }
        }

        // Runs on every path, returning the user to the main screen.
        finish();
    }

    // Replaces spoken Arabic digits and brand names with the text used for searching.
    String convert(String input) {
        // Pairs are applied in array order with plain substring replacement, so each longer
        // spelling must precede any shorter word it contains; replacing "واحد" before "واحدة"
        // would leave "1ة" instead of "1".
        String[][] mapping = {
                {"صفر", "0"}, {"واحدة", "1"}, {"واحد", "1"}, {"اثنين", "2"}, {"اثنان", "2"},
                {"ثلاثة", "3"}, {"أربعة", "4"}, {"اربعة", "4"}, {"خمسة", "5"}, {"ستة", "6"},
                {"سبعة", "7"}, {"ثمانية", "8"}, {"تسعة", "9"},
                {"سمارت", "smart"}, {"هوت", "hot"}, {"نوت", "note"}, {"سبارك", "spark"},
                {"جالكسي", "galaxy"}, {"سامسونج", "samsung"}, {"أوبو", "oppo"}, {"اوبو", "oppo"},
                {"ريلمي", "realme"}, {"إنفنكس", "infinix"}, {"انفنكس", "infinix"}, {"تكنو", "tecno"},
                {"آيفون", "iphone"}, {"ايفون", "iphone"}
        };

        for (String[] pair : mapping) {
            input = input.replace(pair[0], pair[1]);
        }

        return input;
    }
}
