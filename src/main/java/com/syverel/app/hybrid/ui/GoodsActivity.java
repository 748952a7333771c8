package com.syverel.app.hybrid.ui;

/**
 * A goods page: WebActivity showing the extra "url".
 */
public class GoodsActivity extends WebActivity {
}
