/*
 * Holds the settings of one network adapter. Scalar fields hold the name, MAC, host, domain and
 * DHCP data, and lists hold the addresses, DNS servers, gateways and subnets. Each list starts
 * empty and its setter appends one entry, so a caller adds several values by calling the setter
 * repeatedly. toString renders everything except index and dhcpServer on one line.
 */
package com.adventnet.servicedesk.asset;

import java.util.ArrayList;

/**
 * The NetworkInfo Class defines the Network related information for a particular Computer.
 * <p>
 */

public class NetworkInfo{

	private String name;

	public void setName(String nameArg) {
		name = nameArg;
	}

	public String getName() {
		return name;
	}

	private String macAddress;

	public void setMacAddress(String macAddressArg) {
		macAddress = macAddressArg;
	}

	public String getMacAddress() {
		return macAddress;
	}

	private String index;

	public void setIndex(String indexArg) {
		index = indexArg;
	}

	public String getIndex() {
		return index;
	}

	private String host;

	public void setHost(String hostArg) {
		host = hostArg;
	}

	public String getHost() {
		return host;
	}

	private String domain;

	public void setDomain(String domainArg) {
		domain = domainArg;
	}

	public String getDomain() {
		return domain;
	}

	private String dhcpEnabled;

	/**
	 * Maps "True" or "False" in any case, with surrounding spaces, to lowercase "true" or "false".
	 * Any other text is stored trimmed, and null is ignored so an earlier value remains.
	 */
	public void setDhcpEnabled(String dhcpEnabledArg) {
		if(dhcpEnabledArg != null){
			dhcpEnabledArg = dhcpEnabledArg.trim();
			if(dhcpEnabledArg.equalsIgnoreCase("True")){
				dhcpEnabled = "true";
			} else if(dhcpEnabledArg.equalsIgnoreCase("False")){
				dhcpEnabled = "false";
			} else {
				dhcpEnabled = dhcpEnabledArg;
			}
		}
	}

	public String getDhcpEnabled() {
		return dhcpEnabled;
	}

	private String dhcpObtained;

	public void setDhcpObtained(String dhcpObtainedArg) {
		dhcpObtained = dhcpObtainedArg;
	}

	public String getDhcpObtained() {
		return dhcpObtained;
	}

	private String dhcpExpiry;

	public void setDhcpExpiry(String dhcpExpiryArg) {
		dhcpExpiry = dhcpExpiryArg;
	}

	public String getDhcpExpiry() {
		return dhcpExpiry;
	}

	private String dhcpServer;

	public void setDhcpServer(String dhcpServerArg) {
		dhcpServer = dhcpServerArg;
	}

	public String getDhcpServer() {
		return dhcpServer;
	}

	/**
	 * Each setIpAddress call appends rather than replaces, and duplicates and nulls are kept.
	 * getIpAddress returns this list itself, so additions made through it by a caller show up here
	 * and in toString.
	 */
	private ArrayList ipAddress = new ArrayList();

	public void setIpAddress(String ipAddressArg) {
		ipAddress.add(ipAddressArg);
	}

	public ArrayList getIpAddress() {
		return ipAddress;
	}

	/**
	 * Same append-and-return-the-list pattern as ipAddress.
	 */
	private ArrayList dnsServer = new ArrayList();

	public void setDnsServer(String dnsServerArg) {
		dnsServer.add(dnsServerArg);
	}

	public ArrayList getDnsServer() {
		return dnsServer;
	}

	private ArrayList gateway = new ArrayList();

	public void setGateway(String gatewayArg) {
		gateway.add(gatewayArg);
	}

	public ArrayList getGateway() {
		return gateway;
	}

	private ArrayList subnet = new ArrayList();

	public void setSubnet(String subnetArg) {
		subnet.add(subnetArg);
	}

	public ArrayList getSubnet() {
		return subnet;
	}

	@Override
	public String toString() {
		// Every list entry is followed by a comma, and an empty list prints "-": entries "a" and
		// "b" give "IpAddress :a,b,". The casts to String assume entries came through the String
		// setters; another type added through a returned list would throw ClassCastException here.
		StringBuffer sb = new StringBuffer();
		sb.append("NIC name :")
				.append(name)
				.append(", MAC Address :")
				.append(macAddress)
				.append(", Host :")
				.append(host)
				.append(", Domain :")
				.append(domain)
				.append(", Dhcp Enabled :")
				.append(dhcpEnabled)
				.append(", Dhcp Obtained :")
				.append(dhcpObtained)
				.append(", Dhcp Expiry :")
				.append(dhcpExpiry);
		sb.append(", IpAddress :");
		if(ipAddress == null || ipAddress.size() == 0){
			sb.append("-");
		} else{
			for(int i = 0 ; i < ipAddress.size(); i++){
				sb.append((String)ipAddress.get(i)).append(",");
			}
		}
		sb.append(", DnsServer :");
		
		if(dnsServer == null || dnsServer.size() == 0){
			sb.append("-");
		} else{
			for(int i = 0 ; i < dnsServer.size(); i++){
				sb.append((String)dnsServer.get(i)).append(",");
			}
		}
		sb.append(", Gateway :");
		if(gateway == null || gateway.size() == 0){
			sb.append("-");
		} else{
			for(int i = 0 ; i < gateway.size(); i++){
				sb.append((String)gateway.get(i)).append(",");
			}
		}
		sb.append(", Subnet :");
		if(subnet == null || subnet.size() == 0){
			sb.append("-");
		} else{
			for(int i = 0 ; i < subnet.size(); i++){
				sb.append((String)subnet.get(i)).append(",");
			}
		}
  return sb.toString();
	}

}
