package com.calvodex.servicedesk.tools;

/** The migration's set-up of its destination database: whether it runs on a production server. */
public class CreateDestDbGUI {

    public static boolean isProduction = true;
}
