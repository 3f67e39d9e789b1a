package com.calvodex.servicedesk.sdpapi.v2.framework;

/** The older API's (v2) refer entities: a record that an input names, found by its id or name (APIReferEntityUtil). */
public interface APIReferEntityInterface {
}
