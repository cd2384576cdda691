/*
 * Holds one quiz question as Gson parses it from a JSON string: its id, title, candidate answers,
 * chosen result and search hits. Equality depends only on the id.
 */
package com.baidu.zxl.herodemo;

import java.util.List;

public class Answer {
    public String cd_id;
    public String title;
    public List<String> answers;
    public String result;
    public int error;
    public String choices;
    public String uid;
    public String recommend;
    public String channel;

    public List<SearchInfosBean> search_infos;

    // Two answers are the same question when their cd_id matches
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Answer
                ? ((Answer) obj).cd_id.equals(this.cd_id)
                : super.equals(obj);
    }

    /**
     * One search hit. The activity shows only the first hit's title and summary.
     */
    public static class SearchInfosBean {
        public String title;
        public String summary;
        public String url;
    }
}
