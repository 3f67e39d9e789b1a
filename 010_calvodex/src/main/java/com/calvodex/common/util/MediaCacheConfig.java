package com.calvodex.common.util;

import java.util.Collections;
import java.util.Map;

/**
 * How browsers may keep the images of modules' fields: for each module, the fields whose images have
 * their own cache control. No module sets one here, so every image is served with the default.
 */
public class MediaCacheConfig {

    /** The cache control of an image field. */
    public static class CacheControl {
    }

    public static final Map<String, Map<String, CacheControl>> MODULE_VS_CONFIG = Collections.emptyMap();
}
