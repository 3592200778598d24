package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * All behaviour comes from SideMenuMainActivity; the annotation marks Honeycomb API use for lint.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeActivity extends SideMenuMainActivity implements HomeInterface{}
