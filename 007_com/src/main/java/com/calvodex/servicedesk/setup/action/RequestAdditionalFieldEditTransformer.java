package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * The transformer of the request's additional fields' list, which no file of the tree held: the list views'
 * default transformer under the name that SCPRequestAdditionalFieldEditTransformer extends. The files call
 * none of its own members.
 */
public class RequestAdditionalFieldEditTransformer extends SDDefaultTransformer {
}
