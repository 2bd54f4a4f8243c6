/*
 * Opens an InputStream for a URL and keeps trying until one opens or the attempts run out. A null
 * or empty URL returns null at once, and if every attempt fails the result is also null, with each
 * failure's stack trace printed.
 */
package com.draberen.update;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;

public class UrlStreamLoader
{
    public InputStream fetchStream(String url)
    {
        InputStream is = null;

        if (!TextUtils.isEmpty(url))
        {
            // up to three attempts
            int count = 3;
            // count-- > 0 tests the value before decrementing, so starting from 3 the body runs
            // with 3, 2 and 1.
            while (count-- > 0)
            {
                is = openStream(url);
                if (null != is)
                {
                    return is;
                }
            }
        }
        return is;
    }

    public InputStream openStream(String urlString)
    {
        InputStream is = null;
        try
        {
            is = new URL(urlString).openStream();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return is;
    }
}
