/*
 * Runs a local-network peer transport for the web layer. start binds a TCP server on an ephemeral
 * port and a UDP socket on the beacon port, then pool tasks accept sockets and read beacons while
 * a scheduler broadcasts this device's id and port every 2.5 seconds. Each TCP socket, whether
 * accepted or dialed by connect, is registered under a generated id, read line by line on its own
 * pool task, and reported as open, data and closed events; send writes one line to it. The running
 * flag and the current server and udp fields are shared by every loop, and stopAll clears them so
 * loops from an earlier start exit.
 */
package com.syvofen.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * LAN transport: newline-delimited text lines over plain TCP sockets between
 * peers on the local network. Peers are discovered through UDP broadcast
 * beacons.
 */
@CapacitorPlugin(name = "SyvofenLan")
public class SyvofenLanPlugin extends Plugin {
  /**
   * UDP port both bound for receiving and used as the destination of every beacon, so all peers
   * must use the same value.
   */
  static final int BEACON_PORT = 47123;
  /**
   * Limit in chars on one line, checked on outgoing data in send and on incoming lines in
   * readLoop.
   */
  static final int MAX_LINE = 96 * 1024;
  /**
   * Connection cap: connect rejects with busy, and acceptLoop closes new sockets, once conns holds
   * this many.
   */
  static final int MAX_CONNS = 24;

  private ServerSocket server;
  private DatagramSocket udp;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private ScheduledExecutorService beat;
  private volatile boolean running = false;
  /**
   * Sixteen lowercase hex chars once started; beacons carry it, and udpLoop drops packets carrying
   * it as its own.
   */
  private String myId = null;
  private WifiManager.MulticastLock mlock;
  /**
   * Open connections keyed by generated id; close removes the entry first, so only one caller per
   * connection closes the socket and emits closed.
   */
  private final Map<String, Conn> conns = new ConcurrentHashMap<>();
  /**
   * Source of connection ids c1, c2, c3 and so on; ids are not reused within one plugin instance.
   */
  private final AtomicInteger seq = new AtomicInteger(1);

  /**
   * Per-connection state; send writes through writer while holding this object's lock, so lines
   * from concurrent sends do not interleave.
   */
  private static final class Conn {
    String id;
    Socket socket;
    BufferedWriter writer;
    String host;
  }

  // --- lifecycle ---------------------------------------------------------

  @PluginMethod
  public void start(PluginCall call) {
    String nid = call.getString("id", "");
    // The id must be exactly 16 lowercase hex digits, e.g. 0123456789abcdef; uppercase or shorter
    // values are rejected.
    if (nid == null || !nid.matches("[0-9a-f]{16}")) {
      call.reject("bad_id");
      return;
    }
    // A repeated start with the same id while running changes nothing and only reports the current
    // port.
    if (running && nid.equals(myId) && server != null) {
      call.resolve(portResult());
      return;
    }
    // Any earlier session is torn down first, freeing the beacon port and setting running to false
    // for the old loops.
    stopAll();
    try {
      server = new ServerSocket(0); // ephemeral port
      // Configure then bind, so SO_REUSEADDR is in effect.
      udp = new DatagramSocket(null);
      udp.setReuseAddress(true);
      udp.setBroadcast(true);
      udp.bind(new InetSocketAddress(BEACON_PORT));
    } catch (Exception e) {
      // Cleanup also covers a server that opened before the UDP bind failed.
      stopAll();
      call.reject("lan_unavailable: " + e.getMessage());
      return;
    }
    // Set only after both sockets bind, so a failed start leaves running false.
    myId = nid;
    running = true;
    // Hold a multicast lock so broadcast beacons keep being received.
    try {
      WifiManager wm = (WifiManager) getContext().getApplicationContext()
          .getSystemService(Context.WIFI_SERVICE);
      if (wm != null) {
        mlock = wm.createMulticastLock("syvofen-lan");
        // Not reference counted, so the single release in stopAll drops it.
        mlock.setReferenceCounted(false);
        mlock.acquire();
      }
    } catch (Throwable ignored) {}
    // Each loop gets the exact socket it serves and compares it with the field on every pass, so
    // after a restart the old loops stop instead of touching the new sockets.
    ServerSocket s = server;
    DatagramSocket u = udp;
    pool.execute(() -> acceptLoop(s));
    pool.execute(() -> udpLoop(u));
    beat = Executors.newSingleThreadScheduledExecutor();
    // The first beacon goes out immediately, then one every 2500 ms until stopAll shuts the
    // scheduler down.
    beat.scheduleAtFixedRate(this::beacon, 0, 2500, TimeUnit.MILLISECONDS);
    call.resolve(portResult());
  }

  private JSObject portResult() {
    JSObject r = new JSObject();
    ServerSocket s = server;
    // Reports zero when no server is bound.
    r.put("port", s != null ? s.getLocalPort() : 0);
    return r;
  }

  @PluginMethod
  public void stop(PluginCall call) {
    stopAll();
    call.resolve();
  }

  @PluginMethod
  public void addresses(PluginCall call) {
    JSArray arr = new JSArray();
    // Lists IPv4 site-local or link-local addresses of up, non-loopback interfaces; the list is
    // empty if enumeration fails.
    for (String ip : localAddresses()) arr.put(ip);
    JSObject r = new JSObject();
    r.put("addresses", arr);
    call.resolve(r);
  }

  // --- connections --------------------------------------------------------

  @PluginMethod
  public void connect(PluginCall call) {
    final String host = call.getString("host", "");
    final int port = call.getInt("port", 0);
    // These checks run synchronously; the lookup and the dial happen on a pool thread and settle
    // the call later.
    if (!running || host == null || host.isEmpty() || port <= 0 || port > 65535) {
      call.reject("bad_target");
      return;
    }
    // Compares against the count at call time; acceptLoop applies the same cap to incoming
    // sockets.
    if (conns.size() >= MAX_CONNS) { call.reject("busy"); return; }
    pool.execute(() -> {
      try {
        // The host may be a name; the resolved address is the one that is checked and dialed.
        InetAddress ia = InetAddress.getByName(host);
        // LAN only: never connect to anything routable.
        if (!ia.isSiteLocalAddress() && !ia.isLinkLocalAddress() && !ia.isLoopbackAddress()) {
          call.reject("not_local");
          return;
        }
        Socket s = new Socket();
        // 4000 ms connect timeout; a timeout or refusal lands in the catch and rejects with
        // connect_failed.
        s.connect(new InetSocketAddress(ia, port), 4000);
        // register emits the open event before this call resolves, so listeners can see the id
        // before connect returns it.
        Conn c = register(s, false);
        JSObject r = new JSObject();
        r.put("conn", c.id);
        call.resolve(r);
      } catch (Exception e) {
        call.reject("connect_failed");
      }
    });
  }

  @PluginMethod
  public void send(PluginCall call) {
    // An unknown or missing conn id yields null and rejects with no_conn.
    final Conn c = conns.get(call.getString("conn", ""));
    final String data = call.getString("data", "");
    if (c == null || data == null) { call.reject("no_conn"); return; }
    // A newline ends a frame, so data containing one would arrive as two lines at the peer; the
    // length is counted in chars, not UTF-8 bytes.
    if (data.length() > MAX_LINE || data.indexOf('\n') >= 0) { call.reject("bad_data"); return; }
    pool.execute(() -> {
      try {
        synchronized (c) {
          c.writer.write(data);
          c.writer.write('\n');
          c.writer.flush();
        }
        call.resolve();
      } catch (Exception e) {
        // A failed write closes the connection, which emits closed, before the call is rejected.
        close(c);
        call.reject("send_failed");
      }
    });
  }

  @PluginMethod
  public void close(PluginCall call) {
    Conn c = conns.get(call.getString("conn", ""));
    // Closing an unknown or already closed id still resolves.
    if (c != null) close(c);
    call.resolve();
  }

  @Override
  protected void handleOnDestroy() {
    // Releases the sockets, the scheduler and the multicast lock when the host is destroyed.
    stopAll();
    super.handleOnDestroy();
  }

  // --- discovery (UDP broadcast) ------------------------------------------

  private void beacon() {
    if (!running) return;
    DatagramSocket u = udp;
    ServerSocket s = server;
    // Skips the tick when the sockets have already been cleared by stopAll.
    if (u == null || s == null) return;
    // ASCII beacon "SYVOFEN1 <id> <port>", e.g. "SYVOFEN1 0123456789abcdef 40123", 29 bytes.
    byte[] payload = ("SYVOFEN1 " + myId + " " + s.getLocalPort())
        .getBytes(StandardCharsets.US_ASCII);
    List<InetAddress> targets = new ArrayList<>();
    // The setting syvofen.lan.beacon, when set, names the only address beacons go to.
    String only = System.getProperty("syvofen.lan.beacon");
    if (only != null) {
      try { targets.add(InetAddress.getByName(only)); } catch (Exception ignored) {}
    } else {
      // By default the targets are the limited broadcast address plus each interface's directed
      // broadcast, with duplicates removed, so each tick sends one beacon per distinct address.
      try { targets.add(InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) {}
      try {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          if (!ni.isUp() || ni.isLoopback()) continue;
          for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
            InetAddress b = ia.getBroadcast();
            if (b != null && !targets.contains(b)) targets.add(b);
          }
        }
      } catch (Exception ignored) {}
    }
    for (InetAddress t : targets) {
      // Errors are ignored per target, so one unreachable interface does not stop the rest.
      try { u.send(new DatagramPacket(payload, payload.length, t, BEACON_PORT)); }
      catch (Exception ignored) {}
    }
  }

  private void udpLoop(DatagramSocket u) {
    // 256 bytes holds a beacon; the receive truncates longer datagrams to this size.
    byte[] buf = new byte[256];
    // Exits when stopped, or when start has replaced udp with a newer socket.
    while (running && u == udp) {
      try {
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        u.receive(pkt);
        String msg = new String(pkt.getData(), 0, pkt.getLength(), StandardCharsets.US_ASCII).trim();
        String[] parts = msg.split(" ");
        // Requires exactly three space-separated fields, the magic word and a 16-hex id; e.g.
        // "SYVOFEN1 0123456789abcdef 40123" passes.
        if (parts.length != 3 || !"SYVOFEN1".equals(parts[0]) || !parts[1].matches("[0-9a-f]{16}")) continue;
        if (parts[1].equals(myId)) continue; // our own beacon
        // A non-numeric port throws NumberFormatException, which the catch below absorbs, skipping
        // the packet.
        int port = Integer.parseInt(parts[2]);
        if (port <= 0 || port > 65535) continue;
        JSObject ev = new JSObject();
        ev.put("id", parts[1]);
        // The host comes from the datagram's source address, not from the payload.
        ev.put("host", pkt.getAddress().getHostAddress());
        ev.put("port", port);
        // Emitted for every valid beacon, so the same peer is reported again each time it beacons.
        notifyListeners("peer", ev);
      } catch (Exception e) {
        // Closing udp in stopAll makes receive throw; with running false the loop ends, otherwise
        // the error is skipped and receiving resumes.
        if (!running) return;
      }
    }
  }

  // --- connection plumbing ------------------------------------------------

  private void acceptLoop(ServerSocket s) {
    while (running && s == server) {
      try {
        Socket sock = s.accept();
        InetAddress ra = sock.getInetAddress();
        // Sockets over the cap or from non-local addresses are closed at once and produce no
        // event.
        if (conns.size() >= MAX_CONNS
            || (!ra.isSiteLocalAddress() && !ra.isLinkLocalAddress() && !ra.isLoopbackAddress())) {
          try { sock.close(); } catch (Exception ignored) {}
          continue;
        }
        register(sock, true);
      } catch (Exception e) {
        // server.close in stopAll unblocks accept with an exception; this ends the loop only once
        // running is false.
        if (!running) return;
      }
    }
  }

  private Conn register(Socket s, boolean incoming) throws Exception {
    // Nagle is off so short lines go out at once; keepalive lets the OS detect dead peers.
    s.setTcpNoDelay(true);
    s.setKeepAlive(true);
    Conn c = new Conn();
    c.id = "c" + seq.getAndIncrement();
    c.socket = s;
    c.host = s.getInetAddress().getHostAddress();
    c.writer = new BufferedWriter(
        new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
    // Stored before the reader starts, so a readLoop that ends at once can still find and close
    // the connection.
    conns.put(c.id, c);
    JSObject open = new JSObject();
    open.put("conn", c.id);
    open.put("host", c.host);
    open.put("incoming", incoming);
    notifyListeners("open", open);
    // One reader task per connection on the cached pool.
    pool.execute(() -> readLoop(c));
    return c;
  }

  private void readLoop(Conn c) {
    try {
      Reader rd = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8);
      StringBuilder line = new StringBuilder();
      char[] cb = new char[8192];
      int n;
      // read returns -1 when the peer closes, and throws when the socket is closed locally; either
      // way the finally block closes the connection.
      while (running && (n = rd.read(cb)) > 0) {
        for (int i = 0; i < n; i++) {
          char ch = cb[i];
          // Each newline emits the buffered text, without the newline, as a data event; a partial
          // line still pending at end of stream is not emitted.
          if (ch == '\n') {
            JSObject ev = new JSObject();
            ev.put("conn", c.id);
            ev.put("data", line.toString());
            notifyListeners("data", ev);
            line.setLength(0);
          } else {
            line.append(ch);
            // A line longer than MAX_LINE chars aborts the connection.
            if (line.length() > MAX_LINE) throw new Exception("line too long");
          }
        }
      }
    } catch (Exception ignored) {
    } finally {
      close(c);
    }
  }

  private void close(Conn c) {
    // The remove acts as a once-only guard, so concurrent closes from readLoop, send and stopAll
    // emit a single closed event.
    if (conns.remove(c.id) == null) return; // already closed
    try { c.socket.close(); } catch (Exception ignored) {}
    JSObject ev = new JSObject();
    ev.put("conn", c.id);
    notifyListeners("closed", ev);
  }

  private void stopAll() {
    // Cleared first, so every loop treats the socket errors caused below as shutdown and exits.
    running = false;
    if (beat != null) { beat.shutdownNow(); beat = null; }
    try { if (server != null) server.close(); } catch (Exception ignored) {}
    try { if (udp != null) udp.close(); } catch (Exception ignored) {}
    server = null;
    udp = null;
    // Iterates over a copy, since close removes entries from conns.
    for (Conn c : new ArrayList<>(conns.values())) close(c);
    try { if (mlock != null && mlock.isHeld()) mlock.release(); } catch (Throwable ignored) {}
    mlock = null;
  }

  static List<String> localAddresses() {
    List<String> out = new ArrayList<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
          // Keeps only IPv4 private or link-local addresses; IPv6 and public addresses are left
          // out.
          if (a instanceof Inet4Address && (a.isSiteLocalAddress() || a.isLinkLocalAddress()))
            out.add(a.getHostAddress());
        }
      }
    } catch (Exception ignored) {}
    return out;
  }
}
