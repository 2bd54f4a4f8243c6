// Stand-in: renamed HttpStack of the HTTP request library (Volley).
package com.android.a.a;

import com.android.volley.toolbox.HttpStack;

public interface i extends HttpStack {
}
