/*
 * Stand-in for the maker's module framework (a host, not rebuilt): at the program's start
 * (SDServer.start) it makes and starts the services that services.conf names on the class path
 * (a service class a line), each with an empty configuration.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.WritableDataObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ServiceStarter {

    public static List<Service> startServices() throws Exception {
        List<Service> services = new ArrayList<>();
        try (InputStream in = ServiceStarter.class.getResourceAsStream("/services.conf")) {
            if (in == null) {
                return services;
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                Service service = (Service) Class.forName(line.trim()).getDeclaredConstructor().newInstance();
                service.create(new WritableDataObject());
                service.start();
                services.add(service);
            }
        }
        return services;
    }
}
