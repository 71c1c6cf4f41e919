// Stands in for the maker's servers (remote config, and the account, order, licence, ticket and update endpoints added beside it): one small local HTTP server.
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Listens on a loopback port and answers from the data files in its data folder (stubs/server by
 * default) and from what each request sends. Each path group has one handler (a
 * {@link StubHandler}); a new group is one more createContext line in the constructor.
 * <p>
 * Run: {@code java stubserver.StubServer [port [data folder]]}; no port, or 0, takes a free one.
 */
public class StubServer {

    private final HttpServer mServer;
    private final File mDataDir;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public StubServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext(RemoteConfigHandler.PATH, new RemoteConfigHandler(this));
        mServer.createContext(UpdateFileHandler.PATH, new UpdateFileHandler(this));
        mServer.createContext(OrderHandler.PATH, new OrderHandler(this));
        mServer.createContext(AccountHandler.PATH, new AccountHandler(this));
        mServer.createContext(VerificationCodeHandler.MAIL_PATH, new VerificationCodeHandler(this));
        mServer.createContext(VerificationCodeHandler.PHONE_PATH, new VerificationCodeHandler(this));
        mServer.createContext(LicenseHandler.PATH, new LicenseHandler(this));
        mServer.createContext(FreshdeskTicketHandler.PATH, new FreshdeskTicketHandler(this));
    }

    public void start() {
        mServer.start();
    }

    /**
     * The address that the app is pointed at, e.g. "http://127.0.0.1:40123".
     */
    public String getAddress() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /**
     * A file of the data folder, read afresh on each request, so a change to it shows in the next
     * answer.
     */
    public File getDataFile(String name) {
        return new File(mDataDir, name);
    }

    /**
     * Every request received so far, as "METHOD URI" (e.g. "GET /api/v1/config/melbenex?..."),
     * oldest first; a test may clear it.
     */
    public List<String> getRequests() {
        return mRequests;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server");
        StubServer server = new StubServer(port, dataDir);
        server.start();
        System.out.println("Stub server at " + server.getAddress() + ", data in " + dataDir.getAbsolutePath());
    }
}
