// Stand-in: renamed HurlStack of the HTTP request library (Volley), handing on to com.android.volley.toolbox.HurlStack.
package com.android.a.a;

import com.android.volley.toolbox.HurlStack;

public class j extends HurlStack implements i {
}
