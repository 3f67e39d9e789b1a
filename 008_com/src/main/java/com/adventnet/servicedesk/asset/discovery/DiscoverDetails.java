/*
 * Holds the time of the last scan, set once at construction.
 */
package com.adventnet.servicedesk.asset.discovery;

public class DiscoverDetails 
{

    public Long  lastScanTime = null ;

    public DiscoverDetails(Long currentTime)
    {
        lastScanTime = currentTime ;
    }
}
