/*
 * Stand-in for the Deluge engine's cache of connection authorizations (com.zoho.dre.onpremise.cache), which the
 * product hands the engine. The engine is not rebuilt and no file calls a member of the cache.
 */
package com.zoho.dre.onpremise.cache;

public interface DRERedisAuthorizationCache {
}
