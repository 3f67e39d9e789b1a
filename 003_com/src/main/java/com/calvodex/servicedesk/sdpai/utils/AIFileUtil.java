package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** The files of the AI's data sets, under ZIA/dataset of the server's home. */
public class AIFileUtil {

    /**
     * Writes a training's requests (its data list of AIWorkOrder) as the module's corpus, one line a request: its
     * label, a tab, its subject on one line; the file is "<action>-corpus-<portal>.csv", written anew.
     */
    public static File writeDataIntoFile(TrainingParameter trParams) throws Exception {
        File folder = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset");
        folder.mkdirs();
        File file = new File(folder, trParams.getAimodule().getAction() + "-corpus-" + MDHThreadLocal.getHelpdesk() + ".csv");
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            for (Object item : trParams.getDataList()) {
                AIWorkOrder workOrder = (AIWorkOrder) item;
                String subject = workOrder.getSubject() == null ? "" : workOrder.getSubject().replaceAll("[\\t\\r\\n]+", " ");
                writer.println(workOrder.getLabel() + "\t" + subject);
            }
        }
        return file;
    }
}
