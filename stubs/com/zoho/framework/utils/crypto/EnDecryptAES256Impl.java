/*
 * Stand-in for the maker's AES-256 utility (com.zoho.framework.utils.crypto.EnDecryptAES256Impl):
 * EnDecryptAESImpl with a 256-bit derived key, the implementation that CryptoUtil is told to use
 * (CryptoUtil.setEnDecryptInstance).
 */
package com.zoho.framework.utils.crypto;

public class EnDecryptAES256Impl extends EnDecryptAESImpl {

    public EnDecryptAES256Impl() {
        super(2048, 256);
    }
}
