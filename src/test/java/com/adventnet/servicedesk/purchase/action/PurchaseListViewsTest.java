/*
 * Checks a purchase order's invoice and payment list views over HTTP on the shared test server.
 * Setup writes two orders, each with one invoice and one payment, and each of those rows is tied
 * to a payment notification of its own that the administrator owns. Each test fetches a view for
 * one order and checks that only that order's rows appear. The invoice test also checks that
 * markup in a value is escaped and that an unsigned call is refused.
 */
package com.adventnet.servicedesk.purchase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The purchase order's invoice and payment list views, served by the view framework's stand-in (webclient-views.properties) on SDServer.start. */
@Tag("server")
class PurchaseListViewsTest {

	static Tomcat tomcat;
	static String base;
	/**
	 * Generated keys of the two orders; a second order exists so each test can check that the
	 * other order's rows stay out of the view.
	 */
	static long order;
	static long otherOrder;

	@BeforeAll
	static void start() throws Exception {
		tomcat = TestServer.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
		// Orders must exist before their invoices and payments, which reference them by these
		// keys.
		order = insert("INSERT INTO PurchaseOrder (PONAME) VALUES (?)", "Laptops");
		otherOrder = insert("INSERT INTO PurchaseOrder (PONAME) VALUES (?)", "Desks");
		// The invoice id carries HTML tags, so the view's page shows whether values are escaped.
		invoice(order, "INV-<b>1</b>");
		invoice(otherOrder, "INV-2");
		payment(order, 120.5);
		payment(otherOrder, 99.0);
	}

	/**
	 * Binds the values in order to the 1-based parameters, runs the insert and returns the first
	 * generated key as a long, so the SQL must insert a row that yields a key. It uses a
	 * connection of its own from newConnection, closed with the statement.
	 */
	static long insert(String sql, Object... values) throws Exception {
		try (Connection c = RelationalAPI.getInstance().newConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	/** A payment notification of the order, owned by the administrator. */
	static long notification(long po) throws Exception {
		// INSERT ... SELECT takes the owner's USER_ID from the AaaLogin row named administrator,
		// and every notification gets an amount due of 500.0.
		return insert("INSERT INTO POPaymentNotification (PURCHASEORDERID, AMOUNTDUE, OPERATIONOWNERID) SELECT ?, ?, USER_ID FROM AaaLogin WHERE NAME = ?",
				po, 500.0, "administrator");
	}

	static void invoice(long po, String invoiceId) throws Exception {
		// notification(po) runs before the outer insert, so each invoice gets a new notification
		// rather than sharing one.
		insert("INSERT INTO InvoiceDetails (INVOICEID, PURCHASEORDERID, POPAYMENTNOTIFYID) VALUES (?, ?, ?)", invoiceId, po, notification(po));
	}

	static void payment(long po, double amount) throws Exception {
		// As with invoices, each payment gets a fresh notification of its own.
		insert("INSERT INTO PaymentDetails (AMOUNTPAID, PURCHASEORDERID, POPAYMENTNOTIFYID) VALUES (?, ?, ?)", amount, po, notification(po));
	}

	static HttpResponse<String> get(String path, boolean signedIn) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		if (signedIn) {
			// Basic credentials are the Base64 of "administrator:administrator" in UTF-8; without
			// them the request goes out unsigned.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:administrator".getBytes(StandardCharsets.UTF_8)));
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void invoiceListViewListsTheOrdersInvoicesEncoded() throws Exception {
		HttpResponse<String> page = get("/InvoiceListView.cc?poID=" + order, true);
		assertEquals(200, page.statusCode());
		// The tags must come back as entities; the body is the failure message so a miss shows the
		// page.
		assertTrue(page.body().contains("INV-&lt;b&gt;1&lt;/b&gt;"), page.body());
		// The owner column shows the login name of the notification's OPERATIONOWNERID.
		assertTrue(page.body().contains("<td>administrator</td>"));
		// INV-2 belongs to otherOrder, so its absence shows the view is filtered by poID.
		assertFalse(page.body().contains("INV-2"));
		assertEquals(401, get("/InvoiceListView.cc?poID=" + order, false).statusCode()); // the sign-in host lets no one in unsigned
	}

	@Test
	void paymentListViewListsTheOrdersPayments() throws Exception {
		HttpResponse<String> page = get("/PaymentListView.cc?poID=" + otherOrder, true);
		assertEquals(200, page.statusCode());
		// The double 99.0 is rendered as "99.0"; 120.5 is the other order's payment and must not
		// appear.
		assertTrue(page.body().contains("<td>99.0</td>"), page.body());
		assertFalse(page.body().contains("120.5"));
	}
}
