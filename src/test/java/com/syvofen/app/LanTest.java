/*
 * Tests the SyvofenLan plugin on real loopback sockets. start opens a listening port and reports
 * each valid UDP beacon sent to BEACON_PORT from another id as a peer event. connect, send and
 * close drive line-based connections whose open, data and closed events reach the harness
 * listener. Failures come back as short error codes, which lan() returns in place of the result.
 */
package com.syvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.PluginCall;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.json.JSONArray;
import org.junit.Test;

public class LanTest extends AppHarness {
  /**
   * A 16-character hex id; the four-character id in the first test is refused with bad_id.
   */
  private static final String ID = "0123456789abcdef";

  private String lan(String method, String json) throws Exception {
    PluginCall c = call("SyvofenLan", method, json);
    return c.error() != null ? c.error() : c.result().toString();
  }

  private int start() throws Exception {
    return call("SyvofenLan", "start", "{\"id\":\"" + ID + "\"}").result().getInt("port");
  }

  private long count(String prefix) {
    return events.stream().filter(e -> e.startsWith(prefix)).count();
  }

  private static void beacon(String text) throws Exception {
    byte[] b = text.getBytes("US-ASCII");
    try (DatagramSocket u = new DatagramSocket()) {
      u.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), SyvofenLanPlugin.BEACON_PORT));
    }
  }

  @Test
  public void startFindsPeersByBeacon() throws Exception {
    assertEquals("bad_id", lan("start", "{\"id\":\"0123\"}"));
    JSONArray mine = call("SyvofenLan", "addresses", "{}").result().getJSONArray("addresses");
    for (int i = 0; i < mine.length(); i++) {
      InetAddress a = InetAddress.getByName(mine.getString(i));
      assertTrue("LAN addresses only", a.isSiteLocalAddress() || a.isLinkLocalAddress());
    }
    int port = start();
    assertEquals("starting again keeps the port", port, start());
    // Only the last of these four beacons is reported: the first carries this device's own id, the
    // second an id with a non-hex character and the third port 0.
    beacon("SYVOFEN1 " + ID + " 40001");
    beacon("SYVOFEN1 fedcba987654321x 40002");
    beacon("SYVOFEN1 fedcba9876543210 0");
    beacon("SYVOFEN1 fedcba9876543210 40000");
    until(() -> count("SyvofenLan.peer") > 0);
    // The pause gives any later peer events time to arrive, so the check proves that exactly one
    // was sent.
    Thread.sleep(200);
    assertEquals("[SyvofenLan.peer {\"id\":\"fedcba9876543210\",\"host\":\"127.0.0.1\",\"port\":40000}]", events.toString());
  }

  @Test
  public void connectSendCloseAndRejects() throws Exception {
    assertEquals("bad_target", lan("connect", "{\"host\":\"127.0.0.1\",\"port\":1}"));
    int port = start();
    // Port 1 and port 70000 are both refused with bad_target.
    assertEquals("bad_target", lan("connect", "{\"host\":\"127.0.0.1\",\"port\":70000}"));
    assertEquals("not_local", lan("connect", "{\"host\":\"8.8.8.8\",\"port\":80}"));
    int free;
    // Binding to port 0 and closing again yields a port where nothing listens, so connect fails.
    try (ServerSocket s = new ServerSocket(0)) {
      free = s.getLocalPort();
    }
    assertEquals("connect_failed", lan("connect", "{\"host\":\"127.0.0.1\",\"port\":" + free + "}"));

    String out = call("SyvofenLan", "connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}").result().getString("conn");
    // Connecting to this device's own port opens two ends, outgoing and incoming, and each sends
    // an open event.
    until(() -> count("SyvofenLan.open") == 2);
    // Takes the incoming end's conn id, in the form c plus digits, from its open event.
    String in = events.stream().filter(e -> e.contains("\"incoming\":true")).findFirst().get().replaceAll(".*\"conn\":\"(c\\d+)\".*", "$1");
    assertEquals("{}", lan("send", "{\"conn\":\"" + out + "\",\"data\":\"hello\"}"));
    until(() -> events.contains("SyvofenLan.data {\"conn\":\"" + in + "\",\"data\":\"hello\"}"));
    // Data with a newline, or longer than MAX_LINE, is refused with bad_data.
    assertEquals("bad_data", lan("send", "{\"conn\":\"" + out + "\",\"data\":\"a\\nb\"}"));
    assertEquals("bad_data", lan("send", "{\"conn\":\"" + out + "\",\"data\":\"" + "x".repeat(SyvofenLanPlugin.MAX_LINE + 1) + "\"}"));
    assertEquals("no_conn", lan("send", "{\"conn\":\"c99\",\"data\":\"x\"}"));
    lan("close", "{\"conn\":\"" + out + "\"}");
    until(() -> count("SyvofenLan.closed") == 2);

    // Each loopback connect opens two ends, so MAX_CONNS / 2 connects fill the limit and the next
    // connect is refused as busy.
    for (int i = 0; i < SyvofenLanPlugin.MAX_CONNS / 2; i++) lan("connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}");
    until(() -> count("SyvofenLan.open") == 2 + SyvofenLanPlugin.MAX_CONNS);
    assertEquals("busy", lan("connect", "{\"host\":\"127.0.0.1\",\"port\":" + port + "}"));
    // stop closes every open connection, each with a closed event.
    lan("stop", "{}");
    until(() -> count("SyvofenLan.closed") == 2 + SyvofenLanPlugin.MAX_CONNS);
    assertFalse(events.toString().contains("SyvofenLan.peer"));
  }
}
