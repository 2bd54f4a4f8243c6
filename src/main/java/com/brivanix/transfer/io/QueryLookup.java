/*
 * Holds a single static, publicly writable map from strings to strings.
 */
package com.brivanix.transfer.io;

import java.util.HashMap;

public class QueryLookup {
    public static HashMap<String, String> map = new HashMap<String, String>();
}
