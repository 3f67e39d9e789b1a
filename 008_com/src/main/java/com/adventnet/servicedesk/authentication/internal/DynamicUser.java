package com.adventnet.servicedesk.authentication.internal;

/**
 * A user added on the fly at sign-in (a user of a directory or single sign-on who has no account yet): the
 * service desk's implementation (DynamicUserImpl) creates the user with its login.
 */
public interface DynamicUser {

    void addDynamicUserDetails(String userName, String userPassword, String domainName) throws Exception;
}
