package com.calvodex.servicedesk.perf;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkMonitoringUtil
{
	/**
	 * Bound passed to InetAddress.isReachable, so a successful reading never exceeds about 3000 ms
	 * and a slower reply counts as a failure (-1).
	 */
	private static final int PING_TIMEOUT = 3000; // timeout in milliseconds
	private static final int DEFAULT_HIGH_LATENCY_THRESHOLD = 30; // default threshold in ms
	private static final Logger ACCESS_SLOW_IP_LOGGER = Logger.getLogger("AccessLogSlowIPs");
	private static final Logger LOGGER = Logger.getLogger(NetworkMonitoringUtil.class.getName());
	// Map to store IP addresses by subnet mask instead of per unique IP
	private static final ConcurrentHashMap<String, String> IP_STORAGE_BY_SUBNET = new ConcurrentHashMap<>();
	// Maximum number of IP addresses to store (adjust based on memory constraints)
	private static final int MAX_STORAGE_SIZE = 500;
	// 24 hours
	private static final long ONE_DAY_IN_MS = 1000 * 60 * 60 * 24;
	/**
	 * Per-source time of the last sent notification. Starting at 0 lets the first notification of
	 * each source through.
	 */
	private static long last_notification_time_client = 0;
    private static long last_notification_time_db = 0;

	/**
	 * Empty when the value is unset, unreadable, not an integer or negative, so callers fall back
	 * to the 30 ms default. For example "abc" or "-5" both give the default.
	 */
	private static Optional<Integer> getHighLatencyThreshold()
	{
		Optional<String> maybe_threshold = Optional.empty();
		try
		{
			final String threshold = (String) StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("HIGH_LATENCY_THRESHOLD", "PerformanceMonitor");
			maybe_threshold = Optional.ofNullable(threshold);
		} catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Failed to load HIGH_LATENCY_THRESHOLD from config, using default value of 30ms", e);
			return Optional.empty();
		}

		return maybe_threshold.flatMap(t ->
		{
			try
			{
				Integer parsed = Integer.parseInt(t);
				return parsed < 0 ? Optional.empty() : Optional.of(parsed);
			} catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Failed to parse threshold as unsigned integer, using default value", e);
				return Optional.empty();
			}
		});
	}

	/**
	 * Extract subnet mask from IP address (assuming /24 for IPv4 and /64 for IPv6)
	 */
	private static String getSubnetMask(String ipAddress)
	{
		if (ipAddress == null || ipAddress.isEmpty())
		{
			return null;
		}

		if (ipAddress.contains(":"))
		{
			// IPv6 - extract first 64 bits (4 segments)
			String[] hextets = ipAddress.split(":");
			// Text compressed with "::" splits into fewer pieces, so "fe80::1" gives 3 pieces and
			// null. "2001:db8:a:b:c:d:e:f" gives "2001:db8:a:b::/64".
			if (hextets.length >= 4)
			{
				StringBuilder subnet = new StringBuilder();
				for (int i = 0; i < 4; i++)
				{
					if (i > 0)
						subnet.append(":");
					// An empty piece from "::" is written as "0".
					subnet.append(hextets[i].isEmpty() ? "0" : hextets[i]);
				}

				return subnet.toString() + "::/64";
			}
		}
		else if (ipAddress.contains("."))
		{
			// IPv4 - extract first 3 octets for /24 subnet
			String[] octets = ipAddress.split("\\.");
			if (octets.length == 4)
			{
				return octets[0] + "." + octets[1] + "." + octets[2] + ".0/24";
			}
		}

		return null;
	}

	/**
	 * Store an IP address by its subnet mask for later latency checking
	 */
	public static void storeIPAddress(String ipAddress)
	{
		// Once 500 subnets are held, every new IP is dropped, including IPs from subnets already
		// stored, until a check empties the map.
		if (ipAddress == null || ipAddress.isEmpty() || IP_STORAGE_BY_SUBNET.size() >= MAX_STORAGE_SIZE)
		{
			return;
		}

		String subnetMask = getSubnetMask(ipAddress);
		if (subnetMask == null)
		{
			LOGGER.log(Level.FINEST, "Unable to determine subnet for IP: {0}", ipAddress);
			return;
		}

		// Store the IP address with its subnet mask as the key
		IP_STORAGE_BY_SUBNET.put(subnetMask, ipAddress);
		LOGGER.log(Level.FINEST, "Stored IP {0} for subnet {1}", new Object[]
		{ ipAddress, subnetMask });
	}

	public static void sendPingLatencyNotification(String source_type, String ip_address, Long ping_latency_time)
	{
		try
		{
			long current_time = new Date().getTime();
			// && binds tighter than ||, so each time stamp is compared only for its own source.
			// Any source_type other than exactly "Client" or "DB host" never notifies. A null
			// source_type throws and is handled by the catch below.
			if ((current_time - last_notification_time_client) > ONE_DAY_IN_MS && source_type.equals("Client")
			|| (current_time - last_notification_time_db) > ONE_DAY_IN_MS && source_type.equals("DB host"))
			{
				// Both the global email switch and the latency-specific switch must be on.
				boolean is_notification_required = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
				boolean is_latency_notification_required = (boolean) StabilityGlobalConfigUtil.getInstance().getStabilityConfigPerformanceEmailNotification("ENABLE_NETWORK_LATENCY_NOTIFICATION").orElse(false);

				boolean send_notification = is_notification_required && is_latency_notification_required;
				if (send_notification)
				{
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					String title = bnd.getString("sdp.notification.performace.networkLatency.warning", new Object[]
					{ XSSEncoder.getInstance().encodeHTML(source_type) });
					StringBuilder content = new StringBuilder();
					// Initialize content with the first part
					if (RebrandUtil.getInstance().isRebrand())
					{
						content.append(bnd.getString("sdp.notification.performace.networkLatency.content1", new Object[]
						{ XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()),
								XSSEncoder.getInstance().encodeHTML(source_type),
								XSSEncoder.getInstance().encodeHTML(ip_address) }));
					}
					else
					{
						content.append(bnd.getString("sdp.notification.performace.networkLatency.content1", new Object[]
						{ bnd.getString("common.calvodex"), XSSEncoder.getInstance().encodeHTML(source_type),
								XSSEncoder.getInstance().encodeHTML(ip_address) }));
					}
					content.append(
							bnd.getString("sdp.notification.performace.networkLatency.content2", new Object[]
							{ XSSEncoder.getInstance().encodeHTML(SDDataManager.getInstance().getProductName()),
									XSSEncoder.getInstance().encodeHTML(source_type),
									XSSEncoder.getInstance().encodeHTML(ip_address), ping_latency_time }));
					content.append(bnd.getString("sdp.notification.performace.networkLatency.content3"));
					// Execute the notification
					DBMonitoring.getInstance().notifySystemError(title, content.toString());
					// The time is recorded only after a notification is sent. While notifications
					// are disabled, the daily window never starts.
					if (source_type.equals("Client"))
						last_notification_time_client = current_time;
					else
						last_notification_time_db = current_time;
					ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Network",
							"Network latency crossed threshold. Notification sent.", "Threshold crossed.", 3, 1);
				}
			}
		}
		catch (Exception e)
		{
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Network",
						"Error while notifying users regarding PING latency", e.toString(), 1, 1);
			}
			catch (Exception e1)
			{
				LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Check network latency for all stored IP addresses by subnet
	 */
	public static void checkNetworkLatency()
	{
		ACCESS_SLOW_IP_LOGGER.log(Level.INFO, "Checking network latency for {0} subnets", IP_STORAGE_BY_SUBNET.size());

		// Ping each stored IP address by subnet
		Iterator<Map.Entry<String, String>> iterator = IP_STORAGE_BY_SUBNET.entrySet().iterator();
		// The threshold is read once per run and applies to every entry in it.
		long threshold = getHighLatencyThreshold().orElse(DEFAULT_HIGH_LATENCY_THRESHOLD);
		// ConcurrentHashMap iteration is weakly consistent. IPs stored during the run may or may
		// not be visited.
		while (iterator.hasNext())
		{
			Map.Entry<String, String> entry = iterator.next();
			String subnetMask = entry.getKey();
			String ipAddress = entry.getValue();
			// First ping attempt
			long latency = pingIpAddress(ipAddress);
			// Check if latency exceeds threshold or if the ping failed
			if (latency > threshold || latency == -1)
			{
				// Each slow or failed entry adds a 5 s wait, so a run can take up to about 8 s per
				// stored subnet.
				try
				{
					// Wait for 5 seconds
					Thread.sleep(5000);

					// Ping again
					long secondLatency = pingIpAddress(ipAddress);

					// Report only if the second reading is also above the threshold
					if (secondLatency > threshold)
					{
						// A second failed ping returns -1, which is never above a non-negative
						// threshold, so an unreachable host is not reported.
						logLatencyIssue(ipAddress, subnetMask, secondLatency);
						sendPingLatencyNotification("Client", ipAddress + " (Subnet Mask " + subnetMask + ")", latency);
					}
				}
				catch (InterruptedException e)
				{
					ACCESS_SLOW_IP_LOGGER.log(Level.WARNING, "Interrupted while waiting to retry ping {0}", e.getStackTrace());
					// The interrupt flag is restored. Every later Thread.sleep in this loop then
					// throws at once, so the remaining slow entries skip their retry and are still
					// removed.
					Thread.currentThread().interrupt();
				}
			}

			// Remove the IP and its subnet from storage after processing (one-time check)
			iterator.remove();
		}
	}

	/**
	 * Ping an IP address and return the latency in milliseconds
	 * @return latency in milliseconds, or -1 if ping failed
	 */
	public static long pingIpAddress(String ipAddress)
	{
		try
		{
			// Accepts host names as well as IP text. A name lookup happens here, outside the timed
			// section, and an unknown host ends in the IOException branch.
			InetAddress address = InetAddress.getByName(ipAddress);

			long startTime = System.currentTimeMillis();
			// Java uses ICMP echo when it has the privilege, otherwise a TCP connection to port 7,
			// so blocked probes read as failures.
			boolean reachable = address.isReachable(PING_TIMEOUT);
			long endTime = System.currentTimeMillis();

			if (reachable)
			{
				long latency = endTime - startTime;
				LOGGER.log(Level.FINE, "Ping to {0} successful, latency: {1}ms", new Object[]
				{ ipAddress, latency });
				return latency;
			}
			else
			{
				LOGGER.log(Level.FINE, "Ping to {0} failed (timeout)", ipAddress);
				return -1;
			}
		}
		catch (IOException e)
		{
			LOGGER.log(Level.FINE, "Error pinging " + ipAddress, e.getStackTrace());
			return -1;
		}
	}

	/**
	 * Log high latency issues to a separate access log file
	 */
	public static void logLatencyIssue(String ipAddress, String subnetMask, long latency)
	{
		try
		{
			// Created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = dateFormat.format(new Date());
			ACCESS_SLOW_IP_LOGGER.log(Level.INFO, timestamp + " - High latency detected for IP: " + ipAddress +
								" (Subnet: " + subnetMask + ") - Latency: " + latency + "ms\n");

		}
		catch (Exception e)
		{
			ACCESS_SLOW_IP_LOGGER.log(Level.SEVERE, "Error writing to latency log file {0}", e.getStackTrace());
		}
	}

	/**
	 * Checks the latency of the configured DB host and sends an email notification
	 * if it stays above the threshold
	 */
	public static void checkDBHostLatency()
	{
		Logger dbLogger = Logger.getLogger("CheckDBConnection");
		try
		{
			// If Postgres, skip the latency check
			if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()))
			{
				return;
			}
			// Use SystemInfoUtil to read the DB host from the DB configuration
			Class<?> sysInfoClazz = Class.forName("com.calvodex.servicedesk.tools.SystemInfoUtil");
			Object sysInfoInstance = sysInfoClazz.getMethod("getInstance").invoke(null);
			// Host is always read from the "mssql" DB configuration.
			Map<String, Object> dbConf = (Map<String, Object>) sysInfoClazz.getMethod("getDBDetailsFromConf", String.class).invoke(sysInfoInstance, "mssql");
			String host = (String) dbConf.get("HOST");
			if (host == null || host.isEmpty())
			{
				dbLogger.log(Level.WARNING, "DB host is not configured.");
				return;
			}
			long latency = pingIpAddress(host);
			long threshold = getHighLatencyThreshold().orElse(DEFAULT_HIGH_LATENCY_THRESHOLD);
			// If the first reading is high but the second is within the threshold, nothing is
			// logged.
			if (latency > threshold || latency == -1)
			{
				// Wait for 5 seconds
				Thread.sleep(5000);
				// Ping again
				long secondLatency = pingIpAddress(host);
				// Report only if the second reading is also above the threshold
				if (secondLatency > threshold)
				{
					dbLogger.log(Level.WARNING, "High DB host latency detected: " + latency + " ms (host: " + host + ")");
					sendPingLatencyNotification("DB host", host, latency); // send email notification
				}
			}
			else
			{
				dbLogger.log(Level.INFO, "DB host latency is normal: " + latency + " ms (host: " + host + ")");
			}
		} catch (Exception e)
		{
			dbLogger.log(Level.SEVERE, "Error while checking DB host latency {0}", e.getStackTrace());
		}
	}

	/**
	 * Trigger network latency check on all stored IPs
	 */
	public static void checkClientNetworkLatency()
	{
		// Skips the check, and its log line, when nothing has been stored since the last run.
		if (IP_STORAGE_BY_SUBNET.isEmpty())
		{
			LOGGER.log(Level.FINE, "No IPs stored for network monitoring");
			return;
		}

		LOGGER.log(Level.FINE, "Checking network latency for {0} subnets from stored IPs", IP_STORAGE_BY_SUBNET.size());

		checkNetworkLatency();
	}


}
