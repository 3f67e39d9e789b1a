/*
 * Stand-in for the security layer's zip reader (com.zoho.security.api.wrapper.ZipInputStreamWrapper):
 * a zip read entry by entry (java.util.zip).
 */
package com.zoho.security.api.wrapper;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper extends ZipInputStream {

    public ZipInputStreamWrapper(InputStream in) {
        super(in);
    }
}
