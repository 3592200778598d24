package com.ixtazo.twpublishing.ui.flanderstoday;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

/**
 * Home style 5. It is the side menu home; the replica reader it hosts closes back to it.
 */
public class FTHomeActivity extends SideMenuMainActivity {
}
