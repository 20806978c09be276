/*
 * A countdown footer that refreshes the status of the user's favorite stops. favoriteList is read
 * from JieBusFavoriteDAO when the footer is built and again in loading(). update() sends that list
 * to JieBusFavoriteDAO.getFavoriteStatus, keeps the list from the reply and forwards it. While
 * counting, the footer shows a reminder that times may be off by one to two minutes.
 */
package com.evsafen.bus.util;

import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

import java.util.ArrayList;

/**
 * 公車主視窗前次／下次更新計時狀態底部版面配置(JieBusFavoriteUpdateTimerStatusFooter)
 */
public class JieBusFavoriteUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {
    /**
     * 常用站牌陣列列表
     */
    protected ArrayList<JieBusFavorite> favoriteList = null;

    /**
     * 公車主視窗前次／下次更新計時狀態底部版面配置建構子
     *
     * @param activity 顯示更新計時狀態的 Activity
     */
    public JieBusFavoriteUpdateTimerStatusFooter(JieUIActivity activity) {
        // 倒數幾秒後可更新
        super(activity, 15, 180);

        favoriteList = JieBusFavoriteDAO.getList();
    }

    @Override
    public void loading() {
        // Reloading here means the next update sends the favorites as they are now stored, not as
        // they were when the footer was built.
        favoriteList = JieBusFavoriteDAO.getList();
    }

    @Override
    public void counting() {
        descTextView.setText("提醒您：網路或交通延遲等因素\n可能誤差約1-2分，請提早候車。");
    }

    @Override
    public void update(final JieResponse response) {
        valueTextView.setText("正在載入公車動態中...");
        // Clearing the reminder leaves only the loading text while the request runs.
        descTextView.setText("");

        JieBusFavoriteDAO.getFavoriteStatus(favoriteList, new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                updateLastUpdateTime();

                // The reply replaces the field, so the next update sends the list that came back.
                // The caller receives that same list.
                JieBusFavoriteUpdateTimerStatusFooter.this.favoriteList = (ArrayList<JieBusFavorite>) obj;
                response.onSuccess(favoriteList);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                // The failure goes to updateFail and is also sent directly to response.onFailure.
                updateFail(failureMessage, response);
                response.onFailure(failureMessage);
            }
        });
    }
}
