// Starts both stand-in servers for a manual run of the app: the radio stations (RadioServer) on
// http://127.0.0.1:8000/station1..4 and the radio-browser API (RadioBrowserServer) on
// https://127.0.0.1:8443 with target/stub-keystore.p12. Run from the project folder.
package stubserver;

public class StubServers {

    public static void main(String[] args) throws Exception {
        RadioServer radio = RadioServer.start(8000);
        RadioBrowserServer browser = RadioBrowserServer.start(8443, "target/stub-keystore.p12", radio.port());
        System.out.println("Stub radio server on " + radio.url(1) + " .. " + radio.url(4));
        System.out.println("Stub radio-browser server on https://127.0.0.1:" + browser.port() + "/");
        Thread.currentThread().join();
    }
}
