package com.adventnet.servicedesk.utils;

/**
 * The settings of the server's stability checks (disk and log file thresholds, performance mails):
 * GlobalConfig rows, a value per parameter of a category, as GlobalConfigUtil reads them.
 */
public class StabilityGlobalConfigUtil {

    private static final StabilityGlobalConfigUtil INSTANCE = new StabilityGlobalConfigUtil();

    public static StabilityGlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The parameter's value, null when it has none. */
    public String getStabilityConfigValue(String parameter, String category) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** Whether the performance mail of the kind is to be sent (category PerformanceEmailNotification); empty when unset or unreadable. */
    public java.util.Optional<Boolean> getStabilityConfigPerformanceEmailNotification(String parameter) {
        try {
            return java.util.Optional.ofNullable(getStabilityConfigValue(parameter, "PerformanceEmailNotification")).map(Boolean::valueOf);
        } catch (Exception e) {
            return java.util.Optional.empty();
        }
    }

    /** As getStabilityConfigValue: the settings are read where they are kept, so a change is seen at once. */
    public String getStabilityConfigValueFromCache(String parameter, String category) throws Exception {
        return getStabilityConfigValue(parameter, category);
    }

    /** Sets the parameter's value, adding it when it isn't there. */
    public void updateStabilityGlobalConfigValue(String parameter, String category, String value) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
    }
}
