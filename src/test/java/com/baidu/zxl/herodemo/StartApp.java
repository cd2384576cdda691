package com.baidu.zxl.herodemo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Starts the app as its host does; the default test run leaves it out:
 * mvn -q test -Dtest=StartApp [-Dchannel=cddh] [-Dseconds=60]
 * MainActivity comes from the manifest's launcher intent, the channel is picked in its spinner,
 * and the main looper runs while the app polls; each time the screen changes it is printed, with
 * highlighted keywords in [ ] and negation words in < >.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = MainActivityTest.fromLauncher().setup().get();
        Spinner spinner = activity.findViewById(R.id.sp);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(System.getProperty("channel"))) {
                spinner.setSelection(i);
            }
        }
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.println(shown = screen);
            }
            Thread.sleep(100);
        }
    }

    private static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder("---- channel " + activity.channelKey + "\n");
        for (int id : new int[]{R.id.title, R.id.as1, R.id.as2, R.id.as3, R.id.remark, R.id.info_title, R.id.info_sub}) {
            TextView view = activity.findViewById(id);
            out.append(line(view)).append(marked(view.getText())).append('\n');
        }
        WebView web = activity.findViewById(R.id.web);
        return out.append(line(web)).append(shadowOf(web).getLastLoadedUrl()).toString();
    }

    private static String line(View view) {
        return view.getResources().getResourceEntryName(view.getId())
                + (view.isShown() ? ": " : " (hidden): ");
    }

    private static String marked(CharSequence text) {
        StringBuilder out = new StringBuilder(text);
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            ForegroundColorSpan[] spans = spanned.getSpans(0, text.length(), ForegroundColorSpan.class);
            // From the last span back, so that the earlier offsets still hold
            Arrays.sort(spans, (a, b) -> spanned.getSpanStart(b) - spanned.getSpanStart(a));
            for (ForegroundColorSpan span : spans) {
                boolean keyword = span.getForegroundColor() == Color.MAGENTA;
                out.insert(spanned.getSpanEnd(span), keyword ? "]" : ">")
                        .insert(spanned.getSpanStart(span), keyword ? "[" : "<");
            }
        }
        return out.toString();
    }
}
