package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * All behaviour comes from TWHomeBaseActivity; the annotation marks Honeycomb API use for lint.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWHomeActivity extends TWHomeBaseActivity implements HomeInterface{}
