/*
 * Stand-in for the VMware client's ServiceInstance in the build of the client that the asset scan was written
 * against (VMWareDataCollectionUtil): that build, which no registry serves, signs in with a time-out,
 * (URL, user, password, ignoreCert, timeout), which yavijava, the served fork in the pom, lacks. This class takes
 * yavijava's ServiceInstance's place and hands the work on to yavijava: its SOAP stub (VimPortType) fetches the
 * host's service content and signs in; the other managed objects are yavijava's own, made from the references the
 * service content holds. Only the members that the product's code and yavijava's classes call are here.
 */
package com.vmware.vim25.mo;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

public class ServiceInstance extends ManagedObject {

    private final ServiceContent serviceContent;

    /** Signs in to the host's web service at the URL; the time-out (milliseconds) bounds connecting and each read. */
    public ServiceInstance(URL url, String username, String password, boolean ignoreCert, int timeout) throws RemoteException, MalformedURLException {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("ServiceInstance");
        mor.setVal("ServiceInstance");
        setMOR(mor);
        VimPortType vimService = new VimPortType(url.toString(), ignoreCert);
        vimService.getWsc().setConnectTimeout(timeout);
        vimService.getWsc().setReadTimeout(timeout);
        serviceContent = vimService.retrieveServiceContent(mor);
        if (serviceContent.getAbout() != null && serviceContent.getAbout().getApiVersion() != null) {
            vimService.getWsc().setSoapActionOnApiVersion(serviceContent.getAbout().getApiVersion());
        }
        ServerConnection connection = new ServerConnection(url, vimService, this);
        setServerConnection(connection);
        connection.setUserSession(vimService.login(serviceContent.getSessionManager(), username, password, null));
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public AboutInfo getAboutInfo() {
        return serviceContent.getAbout();
    }

    public Folder getRootFolder() {
        return new Folder(getServerConnection(), serviceContent.getRootFolder());
    }

    public PropertyCollector getPropertyCollector() {
        return new PropertyCollector(getServerConnection(), serviceContent.getPropertyCollector());
    }

    public SessionManager getSessionManager() {
        return new SessionManager(getServerConnection(), serviceContent.getSessionManager());
    }
}
