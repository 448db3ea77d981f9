/*
 * Only sets the shop layout on top of the inherited navigation screen.
 */
package com.jaltelin.tnbo;

import android.os.Bundle;

public class ShopActivity extends NavigationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_activity);
    }
}
