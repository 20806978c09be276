/*
 * A plain pair of latitude and longitude values.
 */
package com.evsafen.ui.vo;

/**
 * 地點資訊物件
 */
public class JieLocation {
    public double lat = 0;
    public double lng = 0;

    public JieLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
