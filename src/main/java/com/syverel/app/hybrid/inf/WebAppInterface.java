/*
 * Bridge object exposed to JavaScript in a WebView, giving page scripts read access to item
 * details. Each annotated getter reads one string from the Bundle passed at construction, caches
 * it in a field and returns it. The setters only change the field, and the next getter call
 * overwrites it from the Bundle.
 */
package com.syverel.app.hybrid.inf;

import android.content.Context;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
  Context mContext;
  Bundle mBundle;
  String pic;
  String stock;
  String price;
  String level;
  String title;
  String score;

  public WebAppInterface(Context c,Bundle mBundle) {
    mContext = c;
    this.mBundle=mBundle;
  }
  
  @JavascriptInterface 
  public void showToast(String toast) {
    Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
  }
  @JavascriptInterface
  public String getPic() {
    pic=mBundle.getString("pic");
    return pic;
  }
  public void setPic(String pic) {
    this.pic = pic;
  }
  @JavascriptInterface
  public String getStock() {
    stock=mBundle.getString("stock");
    return stock;
  }
  public void setStock(String stock) {
    this.stock = stock;
  }
  @JavascriptInterface
  public String getPrice() {
    price=mBundle.getString("price");
    return price;
  }
  public void setPrice(String price) {
    this.price = price;
  }
  @JavascriptInterface
  public String getLevel() {
    // The level value is read from the Bundle key "level_lower".
    level=mBundle.getString("level_lower");
    return level;
  }
  public void setLevel(String level) {
    this.level = level;
  }
  @JavascriptInterface
  public String getTitle() {
    title=mBundle.getString("title");
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  @JavascriptInterface
  public String getScore() {
    score=mBundle.getString("score");
    return score;
  }
  public void setScore(String score) {
    this.score = score;
  }
}
