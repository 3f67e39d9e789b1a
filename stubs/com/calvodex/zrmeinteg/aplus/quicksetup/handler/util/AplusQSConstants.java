/*
 * Stand-in for the reports integration's quick setup constants (com.calvodex.zrmeinteg.aplus.quicksetup): the quick
 * setup that downloads, installs and joins the analytics server (another program, not rebuilt). No constant of it is
 * read by the product's handlers.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

public interface AplusQSConstants {
}
