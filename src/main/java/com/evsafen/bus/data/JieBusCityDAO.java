/*
 * Holds the city tags and display labels as two parallel arrays, plus the tag of the current city.
 * The route, pass and favorite DAOs switch on that tag.
 */
package com.evsafen.bus.data;

/**
 * 公車城市資料：城市標籤與名稱，以及目前選擇的城市
 */
public class JieBusCityDAO {
    // 目前的公車城市標籤（由主畫面設定）
    public static String currentCity = "";

    // 公車城市標籤
    public static final String[] cityTagArray = {
            "Taipei",
            "Taoyuan",
            "Taichung",
            "Tainan",
            "KinmenCounty",
            "Hsinchu",
            "MiaoliCounty",
            "ChanghuaCounty",
            "NantouCounty",
            "YunlinCounty",
            "Chiayi",
            "PingtungCounty",
            "YilanCounty",
            "HualienCounty",
            "TaitungCounty",
            "PenghuCounty",
            "LienchiangCounty",
            "InterCity",
    };
    // 公車城市名稱，與標籤一一對應
    public static final String[] cityLabelArray = {
            "臺北市",
            "桃園市",
            "臺中市",
            "臺南市",
            "金門縣",
            "新竹縣市",
            "苗栗縣",
            "彰化縣",
            "南投縣",
            "雲林縣",
            "嘉義縣市",
            "屏東縣",
            "宜蘭縣",
            "花蓮縣",
            "臺東縣",
            "澎湖縣",
            "連江縣",
            "公路客運",
    };

    /**
     * 取得城市名稱；未知的標籤回傳 ""
     */
    public static String getCityLabel(String cityTag) {
        // This is a linear search whose index also reads the label array, so both arrays must keep
        // the same length and order. For example, "Tainan" is at index 3, which gives "臺南市".
        for (int i = 0; i < cityTagArray.length; i++) {
            if (cityTagArray[i].equals(cityTag)) {
                return cityLabelArray[i];
            }
        }
        return "";
    }
}
