/*
 * An abstract countdown footer that refreshes one route's timetable. The route is fixed in the
 * constructor. update() asks a new JieBusTableDAO for the table, records the update time on
 * success, and forwards the reply unchanged. On failure it calls updateFail and also
 * response.onFailure. While counting, it shows a reminder that times may be off by one to two
 * minutes.
 */
package com.evsafen.bus.util;

import com.evsafen.bus.data.JieBusTableDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.view.JieUIUpdateTimerStatusFooter;

/**
 * 公車路線時刻表更新計時狀態底部版面配置(JieBusTableUpdateTimerStatusFooter)
 */
public abstract class JieBusTableUpdateTimerStatusFooter extends JieUIUpdateTimerStatusFooter {
    /**
     * 公車路線物件
     */
    private JieBusRoute route = null;

    /**
     * 公車路線時刻表更新計時狀態底部版面配置建構子
     *
     * @param activity 顯示更新計時狀態的 Activity
     * @param route    公車路線物件
     */
    public JieBusTableUpdateTimerStatusFooter(JieUIActivity activity, JieBusRoute route) {
        // 倒數幾秒後可更新
        super(activity, 15, 180);

        this.route = route;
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

        // A new DAO is made on each update, while the same route from the constructor is sent
        // every time.
        JieBusTableDAO tableDAO = new JieBusTableDAO();
        tableDAO.getTable(route, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // The last-update time changes only on success, before the caller gets the table.
                updateLastUpdateTime();

                response.onSuccess(obj);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                updateFail(failureMessage, response);
                response.onFailure(failureMessage);
            }
        });
    }
}
