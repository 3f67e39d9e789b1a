/*
 * Plain stand-in for the canvas library's views store. The library (its own tables of canvas views) is not part
 * of this program and is not rebuilt: it keeps no views here, so there are none to delete; a delete is logged.
 */
package com.zoho.canvas.util;

import com.zoho.canvas.pojo.CanvasParameters;

import java.util.List;
import java.util.logging.Logger;

public class CanvasViewUtil {

    private static final Logger LOGGER = Logger.getLogger(CanvasViewUtil.class.getName());

    /** Deletes the views of a module tab or of the given ids: none are kept without the library. */
    public static void deleteCanvasViews(CanvasParameters param) {
        LOGGER.info("No canvas library: no views to delete for tab " + param.getTabId() + ", ids " + param.getCanvasIds());
    }

    /** Takes the related lists of the given sub forms or sub entities out of the views: none are kept. */
    public static void deleteStaticRelatedListFromCanvas(List<String> ids) {
        LOGGER.info("No canvas library: no related lists to remove for " + ids);
    }
}
