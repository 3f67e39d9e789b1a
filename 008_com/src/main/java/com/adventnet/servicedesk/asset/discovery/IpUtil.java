/*
 * Network helpers for asset discovery: reachability checks, an external command runner that
 * captures both output streams, IPv4 arithmetic on dotted strings packed into longs, and a UDP
 * broadcast that collects the addresses of responders. ping is the main entry. It honours a global
 * DISABLE_PING setting, tries pingHost, and on any exception falls back to the OS ping command
 * through executeCommand, parsing its output and then trying javaPing. The address helpers chain
 * getAddrArray into getAddrLong and back through convertAddr, with 0 serving as the "invalid"
 * result. performBroadcast sends one datagram to the computed broadcast address, and receive
 * gathers the replies until six timeouts have passed.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.manageengine.servicedesk.network.util.NetworkUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpUtil extends NetworkUtil {

    /**
     * Read once per instance. It picks both the pingHost strategy and the ping command syntax used
     * in ping.
     */
    private String osName = System.getProperty("os.name");
    private static List ipList = null;
    private static Logger logger = Logger.getLogger(IpUtil.class.getName());

    private static boolean enableDNS = true;
    private static Integer syncDNSName = new Integer(0);
    /**
     * Digit lookup used by byteToString to write each decimal place of an octet.
     */
    private static final char[] DIGIT = {
        '0', '1', '2', '3', '4',
        '5', '6', '7', '8', '9'
    };
    
    /**
     * Returns true only when a TCP connect to port 11000 succeeds within 2 milliseconds on Linux
     * or SunOS. Every other case throws, and ping treats that exception as the signal to fall back
     * to the OS ping command.
     */
    public boolean pingHost(String host) throws Exception {
        Object[] param = {host};
        logger.entering("IpUtil", "pingHost", param);
        boolean inetRet = false;
        try {
            if (osName.startsWith("Linux") || osName.startsWith("SunOS")) {
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, 11000), 2);
                } catch (Exception e1) {
                    // A failed connect is turned into an exception rather than false, so an
                    // unreachable host and an unsupported OS both lead ping to its fallback.
                    throw new Exception("Operation Not Supported");
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }
            } else {
                throw new Exception("Operation Not Supported");
            }
            inetRet = true;
        } catch(IOException e) {
            // Only an IOException, for example from close, reaches here; it is rewrapped with its
            // message and cause.
            throw new Exception(e.getMessage(), e);
        } finally {
            logger.exiting("IpUtil", "pingHost", new Boolean(inetRet));
        }
        return inetRet;
    }

    /**
     * Makes a single attempt, because the loop condition count < 1 allows one pass, using
     * InetAddress.isReachable with a 5000 ms timeout. Resolution or other errors are logged and
     * give false.
     */
    public boolean javaPing(String host) throws Exception {
        logger.log(Level.INFO, "Going to Java ping host - {0}", host);
        boolean pingResult = false;
        int count = 0;

        while (!pingResult && count < 1) {
            count++;
            try {
                InetAddress address = InetAddress.getByName(host);
                pingResult = address.isReachable(5000);
            } catch (Exception e) {
                logger.log(Level.INFO, "Failed in java ping with the error : "+e.toString());
            }
        }
        return pingResult;
    }

    public String isReachable(String nodeName) throws Exception {
        boolean success = ping(nodeName);
        if (!success) {
            String[] s = nodeName.split("\\.");
            if (!nodeName.equals(s[0])) {
                boolean isIPAddress = false;
                try {
                    // The parse is done only to tell a numeric first label, meaning an IP address,
                    // from a host name.
                    Integer.valueOf(Integer.parseInt(s[0]));
                    isIPAddress = true;
                    nodeName = null;
                } catch (NumberFormatException exp) {
                    isIPAddress = false;
                }
                if (!isIPAddress) {
                    String simpleHostName = s[0];
                    success = ping(simpleHostName);
                    if (success) {
                        nodeName = simpleHostName;
                    } else {
                        nodeName = null;
                    }
                }
            } else {
                nodeName = null;
            }
        }
        return nodeName;
    }

    public boolean ping(String host) throws Exception {
        // A null or blank host is never pinged and gives false.
        if (host != null && !"".equals(host.trim())) {
            boolean inetRes = false;
            DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            String isPingDisabled = null;
            // Looks up the DISABLE_PING parameter in the cached global configuration. A value of
            // "true", in any letter case, makes every host count as reachable without sending
            // anything.
            isPingDisabled = (String) gcDO.getValue("GlobalConfig", "PARAMVALUE", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "DISABLE_PING", 0, false));
            if (isPingDisabled != null && isPingDisabled.equalsIgnoreCase("true")) {
                logger.log(Level.INFO, "***** Ping disabled : *****");
                inetRes = true;
                return inetRes;
            }
            try {
                boolean isValidIP = AssetUtil.getInstance().isValidIp(host);
                if (isValidIP && host.endsWith(".255")) {
                    return false;
                }
                inetRes = this.pingHost(host);
            } catch (Exception ex) {
                logger.log(Level.FINEST, "OS is windows to exec will be used ");
                try {
                    String result = null;
                    if ((osName.toLowerCase().contains("windows")) || (osName.toLowerCase().contains("microsoft"))) {
                        // Windows sends one echo with a 5000 ms wait, and Linux sends one packet
                        // with a 5 s deadline. Any other OS, SunOS included, throws to the caller.
                        result = this.executeCommand(host, "ping -n 1 -w 5000 ");//to ping windows hosts we have to use the -n command for ping
                    } else if (osName.indexOf("Linux") != -1) {
                        result = this.executeCommand(host, "ping -c 1 -w 5 ");//for linux the -c command can be used
                    } else {
                        throw new Exception("Cannot find the command to execute ping in the server OS : " + osName);
                    }
                    boolean mat = false;
                    // Windows output counts as success only if both "Reply from" and "time"
                    // appear. Linux output needs all four markers: "bytes from", "icmp_seq",
                    // "time" and "ttl".
                    if ((osName.toLowerCase().contains("windows")) || (osName.toLowerCase().contains("microsoft"))) {
                        Pattern p1 = Pattern.compile("Reply\\p{Blank}from");
                        Pattern p3 = Pattern.compile("time");
                        Matcher m1 = p1.matcher(result);
                        Matcher m3 = p3.matcher(result);
                        mat = m1.find() && m3.find();
                    } else if (osName.indexOf("Linux") != -1) {

                        Pattern lp1 = Pattern.compile("bytes\\p{Blank}from");
                        Pattern lp2 = Pattern.compile("icmp_seq");
                        Pattern lp3 = Pattern.compile("time");
                        Pattern lp4 = Pattern.compile("ttl");

                        Matcher lm1 = lp1.matcher(result);
                        Matcher lm2 = lp2.matcher(result);
                        Matcher lm3 = lp3.matcher(result);
                        Matcher lm4 = lp4.matcher(result);

                        mat = lm1.find() && lm2.find() && lm3.find() && lm4.find();
                    }
                    // If the markers are missing, javaPing is tried next. As a last check, any
                    // "TTL" or "ttl" anywhere in the command output also counts as reachable.
                    if (!mat) {
                        logger.log(Level.INFO, "Normal PING failed for the workstation : {0}.  Result of ping : {1}.", 
                                new Object[] {host, result});
                        mat = this.javaPing(host);
                        logger.log(Level.INFO, "Java PING Result for the workstation : {0}.  Result of ping : {1}.", 
                                new Object[] {host, mat});

                        if (!mat) {
                            Pattern p5 = Pattern.compile("TTL|ttl");
                            Matcher m5 = p5.matcher(result);
                            mat = m5.find();
                            logger.log(Level.INFO, "ping result is " + mat);
                        }
                    }
                    inetRes = mat;
                } catch (Exception ex1) {
                    throw ex1;
                }
            }
            return inetRes;
        }
        return false;
    }

    /**
     * The command is split on whitespace into separate arguments, and the host is appended as one
     * more argument, so exec runs the program directly without a shell. A host that is empty after
     * trimming, starts with "-", or contains whitespace is refused so it cannot turn into an
     * option or several arguments.
     */
    public String executeCommand(String host, String command) throws Exception {
        logger.entering("IpUtil", "executeCommand", new Object[]{host, command});
        StringBuffer str = new StringBuffer();
        try {
            String cmdStr = null;
            List<String> cmdList = new ArrayList<String>();
            StringTokenizer cmdTokens = new StringTokenizer(command);
            while (cmdTokens.hasMoreTokens()) {
                cmdList.add(cmdTokens.nextToken());
            }
            if (host != null) {
                String hostArg = host.trim();
                if (hostArg.length() == 0 || hostArg.startsWith("-") || hostArg.matches(".*\\s.*")) {
                    throw new Exception("Invalid host name : " + host);
                }
                cmdList.add(hostArg);
                // cmdStr is used only for logging. Callers pass commands ending in a space, so
                // "ping -c 1 -w 5 " plus "h" reads as one line.
                cmdStr = command + hostArg;
            } else {
                cmdStr = command;
            }
            logger.log(Level.INFO, "Command String formed is {0} ", cmdStr);
            Process p = Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
            // ErrReader reads the process's standard output on its own thread while this thread
            // reads standard error. Both append to the same StringBuffer, so lines from the two
            // streams may interleave.
            ErrReader err = new ErrReader();
            err.sBuf = str;
            err.proc = p;
            err.start();
            String tempStr = null;
            BufferedReader ip = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            // Polling loop: it reads a line whenever one is ready. Otherwise exitValue throws
            // IllegalThreadStateException while the process is still running, and the thread
            // sleeps 100 ms. The loop ends once the process has exited and no data is ready.
            while (true) {
                if (ip.ready()) {
                    tempStr = ip.readLine();
                    str.append(tempStr + "\n");
                } else {
                    try {
                        p.exitValue();
                        break;
                    } catch (IllegalThreadStateException itse) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            // Loop again
                        }
                    }
                }
            }
            try {
                // Waits until the reader thread has finished, so standard output is fully in str
                // before the result is returned.
                while (!err.finished) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
            ip.close();
            p.destroy();
            return str.toString();
        } catch (IOException e) {
            throw new Exception(e.getMessage(), e);
        } finally {
            logger.exiting("IpUtil", "executeCommand", str);
        }
    }

    /**
     * Reader thread for the process's standard output. executeCommand sets sBuf and proc before
     * calling start. finished is volatile so the waiting thread sees the change, and it is set in
     * finally so the wait ends even after an IOException.
     */
    class ErrReader extends Thread {

        StringBuffer sBuf = null;
        Process proc = null;
        volatile boolean finished = false;

        @Override
        public void run() {
            // Uses the same ready/exitValue/sleep polling as executeCommand, but on the input
            // stream.
            BufferedReader tst = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            try {
                String tempStr = null;
                while (true) {
                    if (tst.ready()) {
                        tempStr = tst.readLine();
                        sBuf.append(tempStr + "\n");
                    } else {
                        try {
                            proc.exitValue();
                            break;
                        } catch (IllegalThreadStateException itse) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // Loop again
                            }
                        }
                    }
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Error running command: {0}", e);
            } finally {
                finished = true;
                try {
                    tst.close();
                } catch (IOException ie) {
                    logger.log(Level.WARNING, "Error closing ErrorStream {0}", ie);
                }
            }
        }
    }

    /**
     * Writes each byte as an unsigned decimal number, with dots between them. For example, byte
     * -64 becomes 192 after the mask, giving '1', '9', '2'. The array reserves four chars per
     * byte, up to three digits plus a dot. The final length i - 1 drops the trailing dot. A null
     * or empty array returns null.
     */
    private String byteToString(byte bytes[]) {
        if (bytes != null && bytes.length != 0) {
            char chars[] = new char[bytes.length * 4];
            int i = 0;
            boolean flag = false;
            for (int k = 0; k < bytes.length; k++) {
                int j = bytes[k] & 0xff;
                if (j > 99) {
                    chars[i++] = DIGIT[j / 100];
                    j %= 100;
                    chars[i++] = DIGIT[j / 10];
                    j %= 10;
                } else if (j > 9) {
                    chars[i++] = DIGIT[j / 10];
                    j %= 10;
                }
                chars[i++] = DIGIT[j];
                chars[i++] = '.';
            }
            return new String(chars, 0, i - 1);
        } else {
            return null;
        }
    }
    
    public static long getAddrLong(String address) throws Exception {
        logger.entering("IpUtil", "getAddrLong", address);

        // Check the address is valid
        int addr[] = getAddrArray(address);
        if (addr == null) {
            logger.log(Level.WARNING, "Invalid network address argument. {0}", address);
            return 0L;
        }
        long laddr = 0L;
        // Shift each byte into its position, the first one 24 bits to the left
        for (int i = 0; i < 4; i++) {
            laddr |= ((long) addr[i]) << (8 * (3 - i));
        }
        logger.exiting("IpUtil", "getAddrLong", new Long(laddr));
        return laddr;
    }

    /**
     * Accepts exactly four dot-separated tokens, each from 0 to 255; anything else gives null.
     * StringTokenizer skips empty tokens, so "1..2.3" has three tokens and is rejected, while
     * "1.2.3.4." has four and is accepted. "-1" parses as a number but fails the range check.
     */
    public static int[] getAddrArray(String address) throws Exception {
        logger.entering("IpUtil", "getAddrArray", address);
        if (address == null) {
            logger.log(Level.WARNING, "NULL Address passed as an argument");
            return null;
        }
        StringTokenizer st = new StringTokenizer(address, ".");
        if (st.countTokens() != 4) {
            logger.log(Level.WARNING, "Address {0} is not an IPv4 Address", address);
            return null;
        }
        int[] addr = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                addr[i] = Integer.parseInt(st.nextToken());
            }
        } catch (NumberFormatException ne) {
            logger.log(Level.WARNING, "Invalid IPv4 Address passed as an argument, should be a number");
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (addr[i] < 0 || addr[i] > 255) {
                logger.log(Level.WARNING, "Invalid IPv4 Address passed as an argument, more than a 8 bit value");
                return null;
            }
        }
        logger.exiting("IpUtil", "getAddrArray", addr);
        return addr;
    }

    /**
     * Inverse of getAddrLong. Masking with 0xFF keeps only the low 32 bits, so the high bits set
     * by ~netMask in performBroadcast do not reach the string.
     */
    public static String convertAddr(long address) throws Exception {
        logger.entering("IpUtil", "convertAddr", new Long(address));
        // Need to bitmask the long
        // Each Byte would be put into this
        int addr[] = new int[4];
        // Retreive each of the bytes from address,  Just as we packed it
        // earlier.
        for (int i = 0; i < 4; i++) {
            addr[i] = (int) ((address >> (8 * (3 - i))) & 0xFF);
        }

        // Retrieve the four octat
        String str = addr[0] + "." + addr[1] + "." + addr[2] + "." + addr[3];
        return str;
    }

    public static String getNetAddr(String ipaddr, String netmask) throws Exception {
        logger.entering("IpUtil", "getNetAddr", new Object[]{ipaddr, netmask});

        if (ipaddr != null && netmask != null) {
            if (ipaddr.equals(netmask)) {
                netmask = "255.255.255.0";
            }
            if (netmask.equals("255.255.255.255")) {
                netmask = "255.255.255.0";
            }
            if (netmask.equals("0.0.0.0")) {
                netmask = "255.255.255.0";
            }
        }

        long lNetmask = getAddrLong(netmask);
        // Find the Network address
        long address = getAddrLong(ipaddr);
        long lNet = address & lNetmask;
        String convertedAddr = convertAddr(lNet);

        logger.exiting("IpUtil", "getNetAddr", convertedAddr);
        return convertedAddr;
    }

    public static long getNumIPs(String net, String netmask) throws Exception {
        logger.entering("IpUtil", "getNumIPs", new Object[]{net, netmask});
        // First all ones
        long allmask = getAddrLong("255.255.255.255");
        long lNetmask = getAddrLong(netmask);
        // If netmask is all one than the subnet
        // has only one address Subtracting one
        // on a unsigned integer is not good
        if (lNetmask == allmask) {
            return 0L;
        }

        long lNet = getAddrLong(net);
        long nsize = allmask ^ lNetmask;
        if (lNetmask == 0L || lNet == 0L || lNetmask > allmask || nsize > allmask) {
            logger.log(Level.WARNING, "Invalid network address or netmask.  Net: {0} Mask: {1}",
                    new Object[]{net, netmask});
            return 0L;
        }
        logger.exiting("IpUtil", "getNumIPs", new Long(nsize));
        return nsize;
    }

    public static String getDefaultNetMask(String net) throws Exception {
        logger.entering("IpUtil", "getDefaultNetMask", net);
        String netMask = null;
        if (net == null || net.indexOf(".") == -1) {
            logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}", net);
            return null;
        }
        int addr[] = getAddrArray(net);
        if (addr == null) {
            logger.log(Level.WARNING, "Get Network Mask: Invalid network argument. {0}", net);
            return null;
        }
        // We only deal with three types of network (class A,B and C)
        // Class A is assumed to have mask of 255.0.0.0 B also
        // has 255.255.0.0 and C 255.255.255
        if (addr[0] < 128) {
            netMask = "255.0.0.0";
        } else if (addr[0] < 192) {
            netMask = "255.255.0.0";
        } else {
            netMask = "255.255.255.0";
        }
        logger.exiting("IpUtil", "getDefaultNetMask", netMask);
        return netMask;
    }

    public static boolean inNet(String ipaddr, String net, String netmask) throws Exception {
        logger.entering("IpUtil", "inNet", new Object[]{ipaddr, net, netmask});
        // Get all ones first
        long allmask = getAddrLong("255.255.255.255");
        long lNetmask = getAddrLong(netmask);
        long lNet = getAddrLong(net);
        lNet &= lNetmask;
        long nsize = allmask ^ lNetmask;
        long laddr = getAddrLong(ipaddr);
        if (laddr == 0L) {
            return false;
        }
        return (laddr < (lNet + nsize) && laddr >= lNet);
    }

    /**
     * Inclusive range check that returns true when both bounds are null. A single null bound
     * converts to 0: a null low bound then sets no lower limit, while a null high bound makes
     * endIp 0, so the result is false.
     */
    public static boolean isAddressInRange(
            String ipAddr, String lowAddr, String hiAddr) throws Exception {
        logger.entering("IpUtil", "isAddressInRange", new Object[]{ipAddr, lowAddr, hiAddr});
        if (lowAddr == null && hiAddr == null) {
            return true;
        }
        long currentIp = getAddrLong(ipAddr);
        if (currentIp == 0L) {
            return false;
        }
        // Check the low address value
        long startIp = getAddrLong(lowAddr);

        // Check the hi address value
        long endIp = getAddrLong(hiAddr);
        return (currentIp <= endIp && currentIp >= startIp);
    }

    public List performBroadcast(String networkAddress, String netmask, int timeout) throws Exception {
        logger.entering("IpUtil", "performBroadcast", new Object[]{networkAddress, netmask, new Integer(timeout)});
        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        long ipAddress = IpUtil.getAddrLong(networkAddress);
        long netMask = IpUtil.getAddrLong(netmask);
        long broadAddress = ipAddress | (~netMask);
        packet.setAddress(InetAddress.getByName(IpUtil.convertAddr(broadAddress)));
        packet.setPort(7);//Port number 7 is the default echo port, and so the workstations are connected to it
        socket.send(packet);
        return receive(socket, timeout);
    }

    private List receive(DatagramSocket socket, int timeout) throws SocketException, IOException {
        int count = 0;
        List database = new ArrayList();
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                socket.setSoTimeout(timeout);
                socket.receive(packet);
                //the above code will be stuck till it receives a reply packet or the maximum time which is significantly called the timeout is reached

                String dataElements = this.byteToString(packet.getAddress().getAddress());
                if (!dataElements.equals("0.0.0.0") && !database.contains(dataElements))//for some router ips the host address is coming as zero
                {
                    logger.log(Level.FINEST, "Address recieved from broadcast is {0}", dataElements);
                    database.add(dataElements.trim());
                }
            } catch (InterruptedIOException InIOEx) {
                count++;
                if (count > 5) {
                    return database;
                }
            }
        }
    }
}
