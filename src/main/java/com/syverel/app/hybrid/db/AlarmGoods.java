/*
 * Plain record for one reminded item, mirroring the AlarmGoods table columns; every field is a
 * string, including start_time in epoch seconds.
 */
package com.syverel.app.hybrid.db;

public class AlarmGoods {

    public String id;
    public String title;
    public String price;
    public String start_time;
    public String pic_url;
    public String click_url;
    public String end_time;

    public AlarmGoods(){

    }

    public AlarmGoods(String id,String title,String price,String start_time,String pic_url,String click_url,String end_time){
        this.id = id;
        this.title = title;
        this.price = price;
        this.start_time = start_time;
        this.pic_url = pic_url;
        this.click_url = click_url;
        this.end_time = end_time;
    }
}
