package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Home style 2. Like TWHomeActivity, all behaviour comes from TWHomeBaseActivity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeArchiveSplitActivity extends TWHomeBaseActivity implements HomeInterface{}
