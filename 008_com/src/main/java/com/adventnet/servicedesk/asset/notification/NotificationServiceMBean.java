/*
 * Marker service interface through which the notification service is managed.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.mfw.service.Service;

public interface NotificationServiceMBean extends Service {
    
}
