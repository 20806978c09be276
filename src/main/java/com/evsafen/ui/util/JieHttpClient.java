/*
 * Sends GET and POST requests with HttpURLConnection inside a JieLoader and reports each outcome
 * to a JieResponse. Every request gets its own loader. Its load step fills either body or failure,
 * and its complete step reads those fields to choose onSuccess or onFailure, so complete relies on
 * load having finished. Non-ASCII bytes and spaces in the URL are percent-encoded before the
 * connection opens.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 網路客戶端：請求在背景執行，結果在主執行緒以 onSuccess(內容文字) 或 onFailure(網址與原因) 回傳
 */
public class JieHttpClient {
    // 預設逾時（毫秒）
    private static final int DEFAULT_TIME_OUT = 15000;

    public static void get(String url, JieResponse response) {
        request("GET", url, null, response, DEFAULT_TIME_OUT);
    }

    public static void get(String url, HashMap<String, String> headers, JieResponse response) {
        request("GET", url, headers, response, DEFAULT_TIME_OUT);
    }

    public static void get(String url, JieResponse response, int timeOut) {
        request("GET", url, null, response, timeOut);
    }

    public static void post(String url, HashMap<String, String> headers, JieResponse response) {
        request("POST", url, headers, response, DEFAULT_TIME_OUT);
    }

    private static void request(final String method, final String url, final Map<String, String> headers,
                                final JieResponse response, final int timeOut) {
        new JieLoader() {
            // These are per-request. A set failure wins over body, even if body was read first.
            private String body;
            private String failure;

            @Override
            public void load() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
                    connection.setRequestMethod(method);
                    // Both connecting and reading give up after timeOut ms, which is 15000 unless
                    // the caller passes another value.
                    connection.setConnectTimeout(timeOut);
                    connection.setReadTimeout(timeOut);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (method.equals("POST")) {
                        // 以標頭傳送表單值，本體為空
                        connection.setDoOutput(true);
                        // setDoOutput must come before getOutputStream. Closing the stream at once
                        // ends the empty body before the response is read.
                        connection.getOutputStream().close();
                    }
                    int code = connection.getResponseCode();
                    // Any code outside 200 to 299, such as 404, becomes a failure text like url +
                    // " (HTTP 404)", and the body is not read.
                    if (code < 200 || code > 299) {
                        failure = url + " (HTTP " + code + ")";
                        connection.disconnect();
                        return;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        // The whole body is decoded as UTF-8, whatever charset the response
                        // declares.
                        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    // Timeouts, unknown hosts and malformed URLs all land here. The text holds the
                    // unencoded url and the exception.
                    failure = url + " (" + e + ")";
                }
            }

            @Override
            public void complete() {
                if (failure != null) {
                    response.onFailure(failure);
                } else {
                    response.onSuccess(body);
                }
            }
        };
    }

    /**
     * 將網址中的非 ASCII 字元與空白以 UTF-8 百分比編碼
     */
    private static String encodeUrl(String url) {
        StringBuilder builder = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // UTF-8 bytes of non-ASCII characters are negative as Java bytes, and b & 0xff prints
            // them as two hex digits. A space becomes %20, and one Chinese character becomes three
            // %XX groups. Other ASCII bytes, including '%', '?' and quotes, pass through
            // unchanged.
            if (b < 0 || b == ' ') {
                builder.append(String.format("%%%02X", b & 0xff));
            } else {
                builder.append((char) b);
            }
        }
        return builder.toString();
    }
}
