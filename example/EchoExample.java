/*
 * Starts a TLS server socket on a free loopback port and accepts one connection on a second
 * thread, which echoes back one line. Meanwhile the main thread connects a client, handshakes,
 * prints the negotiated protocol and cipher suite, sends a line and prints what comes back. The
 * server socket is listening before the echo thread starts, so the client can connect whether or
 * not accept has been reached yet. Shutdown waits for the echo thread before the listening socket
 * is closed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import com.ibm.jsse2.SSLServerSocketFactoryImpl;
import com.ibm.jsse2.SSLSocketFactoryImpl;

/*
 * Uses the library as its users do: a server socket and a client socket from the
 * provider's default factories on 127.0.0.1, the handshake, and one line written
 * by the client and echoed by the server.
 *
 * Run after the build:  java -cp target/classes example/EchoExample.java
 */
public class EchoExample
{
    public static void main(String[] args) throws Exception
    {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back through getLocalPort; a
        // backlog of 1 is enough for the single client.
        final ServerSocket server = new SSLServerSocketFactoryImpl().createServerSocket(0, 1, loopback);
        System.out.println("server listening on 127.0.0.1:" + server.getLocalPort());

        Thread echo = new Thread()
        {
            public void run()
            {
                try
                {
                    Socket peer = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream(), "UTF-8"));
                    // Autoflush is on so that println pushes the echoed line out at once;
                    // otherwise it would sit in the writer's buffer while the client waits in
                    // readLine.
                    PrintWriter out = new PrintWriter(new OutputStreamWriter(peer.getOutputStream(), "UTF-8"), true);
                    out.println(in.readLine());
                    peer.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        echo.start();

        SSLSocket client = (SSLSocket) new SSLSocketFactoryImpl().createSocket(loopback, server.getLocalPort());
        // Handshaking here, before any data moves, means the session printed below already holds
        // the negotiated protocol and suite.
        client.startHandshake();
        System.out.println("handshake done: " + client.getSession().getProtocol() + " " + client.getSession().getCipherSuite());

        PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), "UTF-8"), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        out.println("hello over TLS");
        System.out.println("echoed: " + in.readLine());

        client.close();
        // join waits until the echo thread has answered and closed its peer socket; only then is
        // the listening socket closed.
        echo.join();
        server.close();
    }
}
