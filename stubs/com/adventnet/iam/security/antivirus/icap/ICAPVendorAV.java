// Stand-in for the security layer's antivirus client (com.adventnet.iam.security.antivirus.icap): the
// antivirus server is another program, reached over ICAP (RFC 3507). testIcapServer asks the server for
// the service's OPTIONS and tells whether it answers 200.
package com.adventnet.iam.security.antivirus.icap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ICAPVendorAV {

    private static final int TIMEOUT = 10000;

    public static boolean testIcapServer(String host, int port, String service) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            String request = "OPTIONS icap://" + host + ":" + port + "/" + (service == null ? "" : service) + " ICAP/1.0\r\n" // No I18N
                    + "Host: " + host + "\r\n" + "Encapsulated: null-body=0\r\n\r\n"; // No I18N
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            return status != null && status.matches("ICAP/1\\.0 200\\b.*"); // No I18N
        }
    }
}
