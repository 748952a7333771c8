/*
 * Reuses the gift rows for orders; the constructor repoints the third column at the "number" key
 * before any row is bound.
 */
package com.syverel.app.hybrid.Adapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的订单：每行显示 name、status、number、time
 */
public class MyOrderAdp extends MyGiftAdp{
	public MyOrderAdp(ArrayList<HashMap<String, String>> listData){
		super(listData);
		valueKey = "number";
		valueLabel = "订单号：";
	}
}
