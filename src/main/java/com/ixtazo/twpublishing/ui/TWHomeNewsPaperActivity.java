package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Home style 1. Like TWHomeActivity, all behaviour comes from TWHomeBaseActivity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeNewsPaperActivity extends TWHomeBaseActivity implements HomeInterface{}
