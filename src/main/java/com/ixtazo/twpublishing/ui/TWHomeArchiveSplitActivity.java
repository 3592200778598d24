package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * Home style 2. Like TWHomeActivity, all behaviour comes from SideMenuMainActivity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeArchiveSplitActivity extends SideMenuMainActivity implements HomeInterface{}
