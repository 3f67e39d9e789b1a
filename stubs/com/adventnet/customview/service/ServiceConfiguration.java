/*
 * Stand-in for the maker's custom view framework (com.adventnet.customview.service): a setting that a
 * custom view request carries to the services that produce its data.
 */
package com.adventnet.customview.service;

public interface ServiceConfiguration {

    /** The name that the request keeps the setting under. */
    String getServiceName();
}
