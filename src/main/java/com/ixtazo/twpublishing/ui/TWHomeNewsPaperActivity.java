package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * Home style 1. Like TWHomeActivity, all behaviour comes from SideMenuMainActivity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeNewsPaperActivity extends SideMenuMainActivity implements HomeInterface{}
