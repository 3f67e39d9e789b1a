package com.adventnet.servicedesk.mesolutions.sso;

/** A sign-on ticket that SDPAuthenticationUtil hands out: its id, the user (principal) with their domain, and the address it was made for. */
public class Ticket {

    public String ticketId;

    public String principal;

    public String ipaddress;

    public String domainName;
}
