/*
 * An abstract countdown footer that refreshes the routes passing one stop. The stop is fixed in
 * the constructor and reused on every refresh. update() asks JieBusPassDAO for the pass list,
 * records the update time on success, and forwards the reply unchanged. On failure it calls
 * updateFail and also response.onFailure. While counting, it shows a reminder that times may be
 * off by one to two minutes.
 */
package com.evsafen.bus.util;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

/**
 * 公車路線通過站牌更新計時狀態底部版面配置(JieBusPassUpdateTimerStatusFooter)
 */
public abstract class JieBusPassUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {
    /**
     * 公車站牌物件
     */
    private JieBusStop stop = null;

    /**
     * 公車路線通過站牌更新計時狀態底部版面配置建構子
     *
     * @param activity 顯示更新計時狀態的 Activity
     * @param stop     公車站牌物件
     */
    public JieBusPassUpdateTimerStatusFooter(JieUIActivity activity, JieBusStop stop) {
        // 倒數幾秒後可更新
        super(activity, 15, 180);

        this.stop = stop;
    }

    @Override
    public void counting() {
        descTextView.setText("提醒您：網路或交通延遲等因素\n可能誤差約1-2分，請提早候車。");
    }

    @Override
    public void update(final JieResponse response) {
        valueTextView.setText("正在更新動態中...");
        // Clearing the reminder leaves only the loading text while the request runs.
        descTextView.setText("");

        // The pass list is fetched again on every update and handed on as the DAO returns it.
        JieBusPassDAO.getPassList(stop, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // The last-update time is recorded only on success. A failure goes through
                // updateFail instead and leaves the time unchanged.
                updateLastUpdateTime();

                response.onSuccess(obj);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                updateFail(failureMessage, response);
                // The caller is told directly as well as through updateFail.
                response.onFailure(failureMessage);
            }
        });
    }
}
