package com.calvodex.deluge.connection;

import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;

/**
 * The product's cache of the Deluge engine's connection authorizations, which DREConnectionsInterfaceImpl hands the
 * engine. No file calls a member of it.
 */
public class DREAuthorizationCacheImpl implements DRERedisAuthorizationCache {
}
