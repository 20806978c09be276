/*
 * Single-result callback. The one-argument onComplete forwards with a null passObject.
 */
package com.evsafen.ui.handler;

import com.evsafen.ui.util.JiePassObject;

/**
 * 完成時回呼物件
 */
public abstract class JieCallback {
    public abstract void onComplete(Object obj, JiePassObject passObject);

    public void onComplete(Object obj) {
        onComplete(obj, null);
    }
}
