/*
 * Fetches a URL and wraps the reply text in a JieHTML, folding JieHttpClient's two outcomes into a
 * single completion callback.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.vo.JieHTML;

/**
 * 網頁載入；完成時回傳 JieHTML，載入失敗時其 data 為 ""
 */
public class JieHTMLLoader {
    public static void loadUrl(String url, final JieCallback callback) {
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                JieHTML html = new JieHTML();
                html.data = obj.toString();
                callback.onComplete(html);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                // On failure the message is logged and the callback still runs with a fresh
                // JieHTML. Callers therefore tell failure apart by its data, not by a separate
                // error path.
                callback.onComplete(new JieHTML());
            }
        });
    }
}
