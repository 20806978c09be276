package com.evsafen.ui.vo;

/**
 * 網頁內容物件；載入失敗時 data 為 ""
 */
public class JieHTML {
    public String data = "";
}
