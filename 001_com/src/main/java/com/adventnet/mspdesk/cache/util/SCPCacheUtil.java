package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

/**
 * The customer portal edition's caches under the name its files call them by: a named or keyed value is kept
 * until a write to one of the tables it was read from drops it, as CacheUtil keeps it.
 */
public class SCPCacheUtil extends CacheUtil {
}
