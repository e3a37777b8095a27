package example;

import com.brirevia.pos.app.xprinter.NettyClient;
import com.brirevia.pos.app.xprinter.NettyReciveCallback;

import org.junit.Test;

/**
 * Does the app's part for the push client: connects with -DtmnNo, -Dhost and -Dport, prints each
 * message that reaches the callback, and ends with uninit() after -Dseconds.
 */
public class PushExample {

    @Test
    public void run() throws Exception {
        NettyClient client = NettyClient.getInstance(System.getProperty("tmnNo", "POS-01"),
                System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 9500),
                new NettyReciveCallback() {
                    public void onReciveMessage(String message) {
                        System.out.println("pushed: " + message);
                    }
                });
        client.connect();
        Thread.sleep(Integer.getInteger("seconds", 30) * 1000L);
        client.uninit();
    }
}
