/*
 * Gson envelope of a poll response: a status code and question JSON strings.
 */
package com.baidu.zxl.herodemo;

import java.util.List;

public class Result {
    public int code;
    public List<String> result; //里面的每一个都是一个question对象的json
}
