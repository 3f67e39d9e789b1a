package com.adventnet.servicedesk.util;

/**
 * The service desk's caches under the name the knowledge base's SolutionUtil calls them by: a named value is
 * kept until a write to one of the tables it was read from drops it, as CacheUtil keeps it.
 */
public class SDCacheUtil extends CacheUtil {
}
