package com.adventnet.servicedesk.tasks.transformer;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * The MSP edition's transformer of the task list, which no file of the tree held (nor a core task list
 * transformer): the list views' default transformer, as the SCP edition's SCPShowTaskDetailsListTransformer
 * extends it. The files call none of its own members.
 */
public class MSPShowTaskDetailsListTransformer extends SDDefaultTransformer {
}
