package com.adventnet.servicedesk.setup.action;

import java.util.Collections;
import java.util.List;

/**
 * The MSP edition's default configurations of an account, which no file of the tree held: the files call only its
 * NOTIFYLIST, the notification types whose templates each account keeps for itself. They come with the edition's
 * licence, which this program does not have (as the edition's AccountUtil), so there are none.
 */
public abstract class MSPDefaultConfigAction {

    public static final List NOTIFYLIST = Collections.EMPTY_LIST;
}
