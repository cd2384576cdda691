package com.baidu.zxl.herodemo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** MainActivity as the launcher starts it, polling stubs/AnswerServer.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AnswerServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("answer.server", "http://127.0.0.1:" + started.replaceAll("\\D", "") + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Posts one question to a channel; ' stands for ". */
    static void post(String channel, String question) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("answer.server") + "ans2?key=" + channel).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(question.replace('\'', '"').getBytes("UTF-8"));
        assertEquals(204, connection.getResponseCode());
    }

    static ActivityController<MainActivity> fromLauncher() {
        return Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage("com.baidu.zxl.herodemo"));
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(MainActivity activity, String title) throws InterruptedException {
        return await(() -> text(activity, R.id.title).equals(title));
    }

    static MainActivity startShowing(String title) throws InterruptedException {
        MainActivity activity = fromLauncher().setup().get();
        assertTrue(shows(activity, title));
        return activity;
    }

    @Test
    public void launchShowsToolbarAndChannels() throws Exception {
        post("huajiao", "{'cd_id':'h_1','title':'before'}");
        ActivityController<MainActivity> controller = fromLauncher().setup();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        Spinner spinner = activity.findViewById(R.id.sp);
        assertEquals(4, spinner.getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.titlesV[i], spinner.getItemAtPosition(i));
        }
        spinner.setSelection(1);
        assertTrue(shows(activity, "before"));
        // Polling stops with the screen; a request already under way is let finish first
        controller.destroy();
        Thread.sleep(500);
        post("huajiao", "{'cd_id':'h_2','title':'after'}");
        assertFalse(await(() -> text(activity, R.id.title).equals("after")));
    }

    @Test
    public void secondCopyFromLauncherFinishes() {
        ActivityController<MainActivity> controller = fromLauncher();
        shadowOf(controller.get()).setIsTaskRoot(false);
        assertTrue(controller.create().get().isFinishing());
    }

    @Test
    public void pickedChannelIsPolled() throws Exception {
        post("cddh", "{'cd_id':'cddh_1','title':'from cddh'}");
        MainActivity activity = fromLauncher().setup().get();
        ((Spinner) activity.findViewById(R.id.sp)).setSelection(2);
        assertTrue(shows(activity, "from cddh"));
    }

    @Test
    public void newestQuestionShowsAndBadAnswersChangeNothing() throws Exception {
        post("xigua", "{'cd_id':'q_1','title':'first'}");
        post("xigua", "{'cd_id':'q_2','title':'second'}");
        MainActivity activity = startShowing("second");
        post("xigua", "not a question");
        assertFalse(await(() -> !text(activity, R.id.title).equals("second")));
        post("xigua", "{'cd_id':'q_3','title':'third'}");
        assertTrue(shows(activity, "third"));
        // zscr has no questions: the server answers a non-zero code
        ((Spinner) activity.findViewById(R.id.sp)).setSelection(3);
        assertFalse(await(() -> !text(activity, R.id.title).equals("third")));
    }

    @Test
    public void androidQuestionShowsAnswersAndSearchPage() throws Exception {
        post("xigua", "{'cd_id':'android_1','title':'capital','answers':['Rome','Paris','Oslo'],'result':'Paris',"
                + "'search_infos':[{'title':'t','summary':'s'}]}");
        MainActivity activity = startShowing("capital");
        assertEquals("Rome Paris Oslo 2", text(activity, R.id.as1) + " " + text(activity, R.id.as2) + " "
                + text(activity, R.id.as3) + " " + text(activity, R.id.remark));
        assertTrue(activity.findViewById(R.id.aaa).isShown());
        WebView web = activity.findViewById(R.id.web);
        assertTrue(web.isShown());
        assertEquals("https://wap.sogou.com/web/searchList.jsp?keyword=capital", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString()
                .startsWith(Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/"));
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "https://example.com/next");
        assertEquals(330, web.getScrollY());
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void searchResultHighlightsKeywordsAndNegations() throws Exception {
        post("xigua", "{'cd_id':'android_2','title':'colour','answers':['红和绿','蓝 黄','白或红'],'result':'白或红',"
                + "'search_infos':[{'title':'红色不是绿','summary':'黄与白不对'},{'title':'x','summary':'y'}]}");
        MainActivity activity = startShowing("colour");
        assertEquals(View.GONE, activity.findViewById(R.id.jsoup).getVisibility());
        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.info_title)).getText();
        assertEquals("红色不是绿", title.toString());
        assertStyled(title, 0, 1, 24, Color.MAGENTA);
        assertStyled(title, 4, 5, 24, Color.MAGENTA);
        assertStyled(title, 2, 4, 20, Color.BLACK);
        Spanned summary = (Spanned) ((TextView) activity.findViewById(R.id.info_sub)).getText();
        assertStyled(summary, 0, 1, 24, Color.MAGENTA);
        assertStyled(summary, 2, 3, 24, Color.MAGENTA);
        assertStyled(summary, 3, 5, 20, Color.BLACK);
        // A question with no search result hides the last one's
        post("xigua", "{'cd_id':'android_5','title':'no search','answers':['a','b','c'],'result':'a'}");
        assertTrue(shows(activity, "no search"));
        assertEquals(View.GONE, activity.findViewById(R.id.info_title).getVisibility());
    }

    /** Exactly start to end carries one size span of dip dp and one colour span. */
    static void assertStyled(Spanned text, int start, int end, int dip, int color) {
        AbsoluteSizeSpan[] sizes = text.getSpans(start, end, AbsoluteSizeSpan.class);
        ForegroundColorSpan[] colors = text.getSpans(start, end, ForegroundColorSpan.class);
        assertEquals(1, sizes.length);
        assertTrue(sizes[0].getDip() && sizes[0].getSize() == dip && colors[0].getForegroundColor() == color);
        assertEquals(start + "-" + end, text.getSpanStart(sizes[0]) + "-" + text.getSpanEnd(sizes[0]));
    }

    @Test
    public void otherQuestionShowsOnlyTitle() throws Exception {
        post("xigua", "{'cd_id':'android_3','title':'shown','answers':['a','b','c'],'result':'a',"
                + "'search_infos':[{'title':'t','summary':'s'}]}");
        MainActivity activity = startShowing("shown");
        post("xigua", "{'cd_id':'web_4','title':'title only'}");
        assertTrue(shows(activity, "title only"));
        for (int id : new int[]{R.id.as1, R.id.as2, R.id.as3, R.id.aaa, R.id.info_title, R.id.info_sub, R.id.web}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }
}
