/*
 * Two-outcome callback used by the HTTP client and the DAOs. The one-argument overloads forward
 * with a null passObject, so implementers write only the two-argument methods.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 事件反應處理物件：成功時收到結果，失敗時收到訊息
 */
public abstract class JieResponse {
    public abstract void onSuccess(Object obj, JiePassObject passObject);

    public abstract void onFailure(String failureMessage, JiePassObject passObject);

    public void onSuccess(Object obj) {
        onSuccess(obj, null);
    }

    public void onFailure(String failureMessage) {
        onFailure(failureMessage, null);
    }
}
