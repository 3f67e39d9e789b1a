package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.ReadOnlyPersistence;

/**
 * The persistence services by purpose: reading, reading across every portal, and writing across every
 * portal without sending notifications. This server holds one database that every portal shares and
 * sends no notifications from its persistence, so each is the data layer's persistence.
 */
public class SDPersistenceBeanUtil {

    public static final ReadOnlyPersistence READONLY_PERSISTENCE = PersistenceImpl.getInstance();

    public static final ReadOnlyPersistence ALL_PORTAL_READONLY_PERSISTENCE = PersistenceImpl.getInstance();

    public static final Persistence ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = PersistenceImpl.getInstance();

    public static final Persistence ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION = PersistenceImpl.getInstance();
}
