/*
 * Holds the user's last known location for other screens, and converts Location.distanceBetween
 * results into kilometres.
 */
package com.evsafen.ui.util;

import android.location.Location;

import com.evsafen.ui.vo.JieLocation;

/**
 * 地點工具
 */
public class JieLocationTools {
    /**
     * 使用者位置（裝置最後已知的位置，由主畫面設定）
     */
    public static JieLocation userLocation = null;

    /**
     * 兩點間的距離（公里）
     */
    public static double getDistanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        // Android writes the distance in metres into results[0], so dividing by 1000 turns 1500 m
        // into 1.5.
        return results[0] / 1000.0;
    }
}
