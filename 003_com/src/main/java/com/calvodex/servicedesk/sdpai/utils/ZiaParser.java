package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;

/** The AI's mail parser of the current portal: its data file (ZIA/dataset/parser-data-<portal>.json) exists once it was trained. */
public class ZiaParser {

    private static ZiaParser instance = null;

    public static synchronized ZiaParser getInstance() {
        if (instance == null) {
            instance = new ZiaParser();
        }
        return instance;
    }

    public boolean parserDataJsonFileExists() {
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset"
                + File.separator + "parser-data-" + MDHThreadLocal.getHelpdesk() + ".json").exists();
    }

    /** The parser's data (the file above) of the current portal; null while it was not trained. */
    public org.json.JSONObject readParserDataJson() throws Exception {
        File file = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset"
                + File.separator + "parser-data-" + MDHThreadLocal.getHelpdesk() + ".json");
        if (!file.exists()) {
            return null;
        }
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8));
    }
}
