/*
 * Stand-in for a network receipt printer: listens on 127.0.0.1 (port 9100, or -Dport) and keeps
 * every byte it receives in Kept's network-printer.bin.
 * Start: mvn -q compile exec:java -Dexec.mainClass=standin.NetworkPrinter
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter implements Closeable {
    private final ServerSocket server;
    private int openConnections;

    private NetworkPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("network-printer") {
            public void run() {
                try {
                    while (true) {
                        serve(server.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static NetworkPrinter start(int port) throws IOException {
        return new NetworkPrinter(port);
    }

    private synchronized void serve(final Socket socket) {
        openConnections++;
        Thread reader = new Thread("network-printer-connection") {
            public void run() {
                byte[] buffer = new byte[4096];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        Kept.append(Kept.NETWORK_PRINTER, buffer, 0, n);
                    }
                } catch (IOException e) {
                    // connection dropped
                }
                closed();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void closed() {
        openConnections--;
        notifyAll();
    }

    /** Waits until every connection so far has been closed by the sender and kept. */
    public synchronized void awaitConnectionsClosed() throws InterruptedException {
        while (openConnections > 0) {
            wait();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 9100);
        start(port);
        System.out.println("network printer on 127.0.0.1:" + port + ", keeping bytes in "
                + Kept.file(Kept.NETWORK_PRINTER).getAbsolutePath());
        Thread.currentThread().join();
    }
}
