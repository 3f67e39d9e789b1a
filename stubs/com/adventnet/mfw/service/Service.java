/*
 * Stand-in for the maker's module framework (a host, not rebuilt): a service that the framework
 * makes and starts when the program starts (ServiceStarter) and stops when it ends.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {

    /** Made, with the service's configuration rows. */
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
