/*
 * Shows live quiz questions from a polled server, next to search help for choosing an answer.
 * onCreate binds the views and starts a one-second interval whose ticks call getAnswers on the
 * main thread. getAnswers fetches the selected channel on an IO thread, unwraps the response and
 * parses it into an Answer. When the question id is new, it either fills the answer views, loads a
 * search page and highlights keywords, or hides that panel. The spinner sets channelKey, which the
 * next tick reads, and the static ans list carries keywords from ajustShowJsoup to getBuilder.
 */
package com.baidu.zxl.herodemo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate. remark shows the 1-based position of the chosen result, and jsoupTv
     * is only ever hidden.
     */
    private TextView title, as1, as2, as3, jsoupTv, remark, result, info_title, info_content;
    private WebView web;
    private LinearLayout aaa;
    /**
     * Channel keys are indexed by spinner position, so the spinner's entries must follow this
     * order; position 2 selects cddh.
     */
    String[] titlesV = new String[]{"xigua", "huajiao", "cddh", "zscr"};
    private Spinner spinner;
    String agent = " Mozilla/5.0 (Linux; Android 6.0.1; Le X820 Build/FEXCNFN5902012151S; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/49.0.2623.91 Mobile Safari/537.36 " +
            "SogouSearch Android1.0 version3.0 AppVersion/5903";
    private Gson g = new Gson();
    /**
     * The last question drawn. Only its cd_id is read, to tell whether a polled question is new.
     */
    private Answer data;
    /**
     * Kept so that onDestroy can end the interval.
     */
    private Subscription poll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item);

        // A launcher MAIN intent that reaches an instance which is not its task's root closes that
        // instance at once, leaving the existing screen in front.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar shows no title text, because the question text goes into the title view
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        title = findViewById(R.id.title);
        spinner = findViewById(R.id.sp);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting a channel makes no request itself; the next tick, at most a second
                // later, uses the new key.
                channelKey = titlesV[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        as1 = findViewById(R.id.as1);
        as2 = findViewById(R.id.as2);
        as3 = findViewById(R.id.as3);
        remark = findViewById(R.id.remark);
        aaa = findViewById(R.id.aaa);
        web = findViewById(R.id.web);
        jsoupTv = findViewById(R.id.jsoup);
        result = findViewById(R.id.answer);
        info_title = findViewById(R.id.info_title);
        info_content = findViewById(R.id.info_sub);


        // Poll for new answers every second
        poll = Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long l) {
                        // The interval starts with zero delay, so the first request goes out as
                        // soon as onCreate subscribes. After that, each tick starts an independent
                        // request.
                        getAnswers();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Polling stops with the screen
        if (poll != null) {
            poll.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * The channel sent as the key parameter. It starts as the first spinner key and changes with
     * every selection.
     */
    String channelKey = "xigua";

    /**
     * Only the network call runs on the IO scheduler. observeOn comes before both maps, so parsing
     * and the subscriber run on the main thread.
     */
    private void getAnswers() {
        Network.getApi().getAnswers(channelKey)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<ResponseBody, String>() {
                    @Override
                    public String call(ResponseBody s) {
                        try {
                            // Strip the JSONP-style wrapper around the JSON payload
                            String origin = s.string().trim();
                            // For a body of length n, this keeps characters 10 to n-2, so the
                            // wrapper must be exactly ten characters in front and one behind. A
                            // body shorter than 11 characters throws here, and the catch then
                            // returns null.
                            String json = origin.substring(10, origin.length() - 1);
                            Result result = g.fromJson(json, Result.class);
                            // A response counts only with code zero and a non-empty list. The last
                            // string is taken as the current question; for example, with three
                            // strings it is the one at index 2.
                            if (result.code == 0 && result.result != null && result.result.size() > 0) {
                                return result.result.get(result.result.size() - 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The null travels through the next map, where Gson returns null for it,
                        // and the subscriber ignores it.
                        return null;

                    }
                })
                .map(new Func1<String, Answer>() {
                    @Override
                    public Answer call(String s) {
                        // Each result string is itself a question's JSON, so a second parse
                        // produces the Answer.
                        return g.fromJson(s, Answer.class);
                    }
                })
                .subscribe(new Action1<Answer>() {
                    @Override
                    public void call(Answer item) {
                        // The screen is only redrawn when the question id changes. Because data is
                        // assigned only after the redraw, repeated polls of the same question do
                        // nothing. No question (null) changes nothing either.
                        if (item != null && (data == null || !data.cd_id.equals(item.cd_id))) {
                            title.setText(item.title);
                            // Only ids with this prefix get the answer panel and the search page.
                            // Any other new id updates just the title and hides everything else.
                            if (item.cd_id.startsWith("android_")) {
                                as1.setVisibility(View.VISIBLE);
                                as2.setVisibility(View.VISIBLE);
                                as3.setVisibility(View.VISIBLE);
                                aaa.setVisibility(View.VISIBLE);
                                web.setVisibility(View.VISIBLE);
                                //load page
                                String url = "https://wap.sogou.com/web/searchList.jsp?keyword=" + Uri.encode(item.title);
                                String url1 = "https://wap.baidu.com/s?wd=" + Uri.encode(item.title);

                                WebSettings setting = web.getSettings();
                                // The device model and release are prepended to the WebView's
                                // current agent string, once.
                                String prefix = Build.MODEL + "/Android " + Build.VERSION.RELEASE + "/";
                                if (!setting.getUserAgentString().startsWith(prefix)) {
                                    setting.setUserAgentString(prefix + setting.getUserAgentString());
                                }
                                // Runs for every new question, setting the same values again each
                                // time.
                                setSettings(setting);
                                // A new client is installed for each question drawn.
                                web.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String s) {
                                        // Returning true after loadUrl keeps followed links inside
                                        // this WebView.
                                        view.loadUrl(s);
                                        return true;
                                    }

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        // After any page finishes, including pages reached through
                                        // links, the view scrolls 330 pixels down.
                                        view.scrollTo(0, 330);
                                        super.onPageFinished(view, url);
                                    }

                                    @Override
                                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                        // A certificate error cancels the load instead of
                                        // proceeding.
                                        handler.cancel();
                                    }
                                });
                                // Only the first of the two search URLs is loaded.
                                web.loadUrl(url);

                                // Needs at least three answers; exactly the first three are shown.
                                as1.setText(item.answers.get(0));
                                as2.setText(item.answers.get(1));
                                as3.setText(item.answers.get(2));
                                // indexOf plus one gives the 1-based slot of the result. A result
                                // equal to the second answer shows 2, and a result matching no
                                // answer shows 0.
                                remark.setText((item.answers.indexOf(item.result) + 1) + "");
                                // Runs after the answer views are set, rebuilding the keyword list
                                // and highlighting the first search hit.
                                ajustShowJsoup(url, item);
                            } else {
                                as1.setVisibility(View.GONE);
                                as2.setVisibility(View.GONE);
                                as3.setVisibility(View.GONE);
                                aaa.setVisibility(View.GONE);
                                info_title.setVisibility(View.GONE);
                                info_content.setVisibility(View.GONE);
                                web.setVisibility(View.GONE);
                            }

                            // Recorded only after drawing, so each question id is drawn once,
                            // however many polls return it.
                            data = item;
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are only printed. The failure ends this tick's chain, but the
                        // interval keeps polling.
                        throwable.printStackTrace();
                    }
                });
    }


    private void setSettings(WebSettings setting) {
        setting.setJavaScriptEnabled(true);//js
        setting.setBuiltInZoomControls(true);//zoom;
        setting.setDisplayZoomControls(false);//hide
        setting.setSupportZoom(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        setting.setLoadWithOverviewMode(true);
        setting.setUseWideViewPort(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, https pages never load http subresources.
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    /**
     * Connector words used to split answers; the last one is a single space.
     */
    static String[] and = {"和", "或", " "};
    /**
     * Negation words, highlighted in black where they first appear in a hit.
     */
    static String[] no = {"不是", "不属于", "不包含", "不在", "不对"};
    /**
     * Static keyword list, refilled by ajustShowJsoup and read by getBuilder, so it is shared by
     * every instance of the activity.
     */
    static List<String> ans = new ArrayList<>();

    private void ajustShowJsoup(String url, Answer item) {
        // Split each answer into keywords on the connector words
        ans.clear();
        for (String answer : item.answers) {
            boolean split = false;
            for (String s : and) {
                if (answer.contains(s)) {
                    split = true;
                    // Each connector splits the whole answer, not earlier pieces. For example,
                    // "A和B" has only the first connector and yields "A" and "B", which are added
                    // if not already present.
                    String[] key = answer.split(s);
                    for (String s1 : key) {
                        if (!ans.contains(s1)) {
                            ans.add(s1);
                        }
                    }
                }
            }
            // An answer containing no connector is added whole, without the duplicate check.
            if (!split) {
                ans.add(answer);
            }
        }
        // Only the first search result is displayed; with none, the search views are hidden.
        if (item.search_infos == null || item.search_infos.isEmpty()) {
            info_title.setVisibility(View.GONE);
            info_content.setVisibility(View.GONE);
            return;
        }
        Answer.SearchInfosBean search = item.search_infos.get(0);
        info_title.setVisibility(View.VISIBLE);
        info_content.setVisibility(View.VISIBLE);
        // The hit's views take the place of jsoupTv, which stays hidden.
        jsoupTv.setVisibility(View.GONE);
        info_title.setText(getBuilder(search.title));
        info_content.setText(getBuilder(search.summary));
    }

    // Highlights answer keywords and negation words found in the content
    private static SpannableStringBuilder getBuilder(String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        for (String key : ans) {
            // indexOf finds only the first occurrence of each keyword; in "cat cat", only
            // characters 0 to 2 are styled for "cat".
            int keyStart = content.indexOf(key);
            if (keyStart != -1) {
                // The true flag makes 24, like the 20 below, a size in density-independent pixels.
                builder.setSpan(new AbsoluteSizeSpan(24, true), keyStart, keyStart + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.MAGENTA), keyStart, keyStart + key
                                .length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Negation words get a smaller black style, and their spans are added after the keyword
        // spans.
        for (String key : no) {
            int keyStart = content.indexOf(key);
            if (keyStart != -1) {
                builder.setSpan(new AbsoluteSizeSpan(20, true), keyStart, keyStart + key.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), keyStart, keyStart + key
                                .length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return builder;
    }
}
