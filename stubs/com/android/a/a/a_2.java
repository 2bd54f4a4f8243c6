// Stand-in: renamed BasicNetwork of the HTTP request library (Volley), handing on to com.android.volley.toolbox.BasicNetwork.
package com.android.a.a;

import com.android.volley.toolbox.BasicNetwork;

public class a_2 extends BasicNetwork {

    public a_2(i stack) {
        super(stack);
    }
}
