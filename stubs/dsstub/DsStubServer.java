// Stand-in for the older program's servers, reached through KeyConfig.dns ("localhost:PORT"):
//   https://{dns}/DSSyncServer/DSSyncServer.asmx        DS sync SOAP service (server/AndroidDSClient)
//   https://{dns}/ConfigMktAreaService/ConfigMktArea.asmx market-area SOAP service (server/AndroidMarketAreaClient)
//   http://{dns}/ekeystatus/ekeystatus.ashx              heartbeat (heartbeat/AndroidHeartbeatClient)
// One port on localhost takes both schemes: the first byte of a connection (0x16, a TLS handshake)
// picks the HTTPS side, anything else the plain HTTP side; both are JDK com.sun.net.httpserver
// servers with the same handlers. The certificate is self-signed for "localhost" (made once with
// the JDK's keytool); trustStandIn() makes this JVM trust it. Answers come from a DsStubStore.
//
// Start by hand:  java -cp <classes> dsstub.DsStubServer --port 8443 --seed stubs/dsstub/seed.xml
// From a test:    DsStubServer server = DsStubServer.start(0, DsStubStore.fromFile(DsStubServer.DEFAULT_SEED));
//                 DsStubServer.trustStandIn();  System.setProperty("ekey.dns", server.getDns());  ...  server.stop();
//                 (under Robolectric with @ConscryptMode(OFF), and org.apache.http taken from httpclient 4.5:
//                 see server/DSClientActivationTest)
package dsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import dsstub.DsStubStore.Agent;
import dsstub.DsStubStore.Feedback;
import dsstub.DsStubStore.Field;
import dsstub.DsStubStore.Key;
import dsstub.DsStubStore.Keybox;
import dsstub.DsStubStore.Listing;
import dsstub.DsStubStore.Message;
import dsstub.DsStubStore.Removed;
import dsstub.DsStubStore.Tracking;

public class DsStubServer
{
    public static final String DEFAULT_SEED = "stubs/dsstub/seed.xml";
    static final String APP_ID = "AE3Rev43";
    static final String DS_NAMESPACE = "http://tempuri.org/";
    static final String MARKET_AREA_NAMESPACE = "http://gesecurity.com/WebService/ConfigureMarketArea/";
    static final String SESSION_COOKIE = "ASP.NET_SessionId";
    private static final String TLS_PASSWORD = "dsstub";
    private static final Pattern SESSION_PATTERN = Pattern.compile(SESSION_COOKIE + "=([0-9a-f]+)");

    private static final String[][] KEY_CONFIG_FIELDS = {
        { "ServerDateTime", "char", "14" }, { "PDADateTime", "char", "14" }, { "DaySavingsEnabled", "uint8", "1" },
        { "DaySavingsOffset", "uint8", "1" }, { "ExtraShowings", "uint8", "1" }, { "UpdateBoxTime", "uint8", "1" },
        { "KeyboxAssignmentListDate", "char", "14" }, { "DNS", "char", "26" }, { "PhoneSelected", "uint8", "1" },
        { "Phone1", "char", "20" }, { "Phone2", "char", "20" }, { "Phone3", "char", "20" }, { "DialPrefixEnabled", "uint8", "1" },
        { "DialPrefix", "char", "10" }, { "CallWaitingEnabled", "uint8", "1" }, { "CallWaitingNumber", "char", "10" },
        { "WaitForDialDoneEnabled", "uint8", "1" }, { "WaitForDialTonetime", "char", "10" }, { "UsernamePrefix", "char", "20" },
        { "NetworkPassword", "char", "20" }, { "ServiceLevel", "char", "1" }, { "KeyType", "char", "10" },
        { "RegistrationRequired", "uint8", "1" }, { "RegistrationStatus", "uint8", "1" }, { "RegistrationExpired", "uint8", "1" },
        { "TCPPort", "uint16", "2" }, { "SecureKEY", "uint8", "1" }, { "SequenceCounter", "uint32", "4" } };
    private static final String[][] ROSTER_FIELDS = {
        { "UserName", "char", "20" }, { "Phone", "char", "10" }, { "AgentId", "char", "16" },
        { "OfficeName", "char", "14" }, { "OfficePhone", "char", "10" }, { "Email", "char", "45" } };
    private static final String[][] FIELD_HEADER_FIELDS = {
        { "FieldType", "uint8", "1" }, { "FieldName", "char", "7" }, { "SearchType", "uint8", "1" },
        { "DataLength", "uint16", "2" }, { "ComparisonType", "uint8", "1" }, { "EnumNames", "embedded", "255" } };
    private static final String[][] FEEDBACK_FIELDS = {
        { "Kbserno", "char", "10" }, { "Trandate", "char", "15" }, { "Interest", "char", "15" }, { "Price", "char", "22" },
        { "RecPrice", "char", "22" }, { "Contact", "char", "20" }, { "Notes", "char", "60" }, { "Esource", "char", "20" } };

    /** One DS session: from AuthorizeClient to SyncAcknowledged, carried by the session cookie. */
    private static class Session
    {
        Key key;
        String challengeType;
        byte[] syncCode, kPinCode, newSyncCode;
        boolean authorized;
        long rosterMark = -1, listingMark = -1;
        int syncMessagesSent;
    }

    private final DsStubStore store;
    private final Map<String, Session> sessions = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "dsstub");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket front;
    private HttpServer http;
    private HttpsServer https;

    private DsStubServer(DsStubStore store)
    {
        this.store = store;
    }

    public static DsStubServer start(int port, DsStubStore store) throws Exception
    {
        DsStubServer server = new DsStubServer(store);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        for (HttpServer s : new HttpServer[] { server.http, server.https })
        {
            s.createContext("/DSSyncServer/DSSyncServer.asmx", server.soap(true));
            s.createContext("/ConfigMktAreaService/ConfigMktArea.asmx", server.soap(false));
            s.createContext("/ekeystatus/ekeystatus.ashx", server::heartbeat);
            s.setExecutor(server.pool);
            s.start();
        }
        server.front = new ServerSocket(port, 50, loopback);
        server.pool.execute(server::acceptLoop);
        return server;
    }

    public int getPort()
    {
        return front.getLocalPort();
    }

    /** The value for KeyConfig.dns / the "ekey.dns" setting. */
    public String getDns()
    {
        return "localhost:" + getPort();
    }

    public DsStubStore getStore()
    {
        return store;
    }

    public void stop()
    {
        try
        {
            front.close();
        }
        catch (IOException ignored)
        {
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception
    {
        int port = 8443;
        String seed = DEFAULT_SEED;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if ("--port".equals(args[i]))
            {
                port = Integer.parseInt(args[i + 1]);
            }
            else if ("--seed".equals(args[i]))
            {
                seed = args[i + 1];
            }
        }
        DsStubStore store = DsStubStore.fromFile(seed);
        DsStubServer server = start(port, store);
        System.out.println("DS/market-area/heartbeat stand-in on " + server.getDns() + " (set ekey.dns or KeyConfig.dns to it)");
        System.out.println("Trust store for its certificate: " + trustStoreFile() + " (password " + TLS_PASSWORD + ", PKCS12)");
        for (Key k : store.keys.values())
        {
            if (k.authorizationPending)
            {
                System.out.println("Authorization code for key " + k.serial + " (" + k.name + "): " + store.issueAuthorizationCode(k.serial));
            }
        }
    }

    //=========================================
    //              Transport: one port, http and https
    //=========================================

    private void acceptLoop()
    {
        while (!front.isClosed())
        {
            try
            {
                Socket client = front.accept();
                pool.execute(() -> route(client));
            }
            catch (IOException ex)
            {
                return;
            }
        }
    }

    private void route(Socket client)
    {
        try
        {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0)
            {
                client.close();
                return;
            }
            int target = (first == 0x16) ? https.getAddress().getPort() : http.getAddress().getPort();
            Socket backend = new Socket(InetAddress.getLoopbackAddress(), target);
            backend.getOutputStream().write(first);
            pool.execute(() -> pump(in, backend, client));
            pump(backend.getInputStream(), client, backend);
        }
        catch (IOException ex)
        {
            close(client);
        }
    }

    private static void pump(InputStream in, Socket to, Socket from)
    {
        byte[] buffer = new byte[8192];
        try
        {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                out.flush();
            }
        }
        catch (IOException ignored)
        {
        }
        close(to);
        close(from);
    }

    private static void close(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException ignored)
        {
        }
    }

    //=========================================
    //              TLS
    //=========================================

    private static File tlsFolder()
    {
        return new File(System.getProperty("java.io.tmpdir"), "dsstub-tls");
    }

    private static File keyStoreFile() throws Exception
    {
        File file = new File(tlsFolder(), "server.p12");
        if (!file.exists())
        {
            tlsFolder().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD)
                .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0)
            {
                throw new IOException("keytool failed to make " + file);
            }
        }
        return file;
    }

    private static KeyStore load(File file) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            ks.load(in, TLS_PASSWORD.toCharArray());
        }
        return ks;
    }

    /** The server side of the localhost certificate; the API stand-in's bill-pay page uses it too. */
    public static SSLContext serverContext() throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStoreFile()), TLS_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A PKCS12 trust store that holds the stand-in's certificate alone. */
    public static synchronized File trustStoreFile() throws Exception
    {
        File file = new File(tlsFolder(), "trust.p12");
        Certificate cert = load(keyStoreFile()).getCertificate("localhost");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("dsstub", cert);
        try (OutputStream out = new FileOutputStream(file))
        {
            trust.store(out, TLS_PASSWORD.toCharArray());
        }
        return file;
    }

    /**
     * Makes this JVM trust the stand-in's certificate (and only it): sets the javax.net.ssl trust
     * store properties, which the app's Apache HttpClient reads when it builds its TLS context, and
     * the default SSLContext / HttpsURLConnection factory.
     */
    public static void trustStandIn() throws Exception
    {
        File file = trustStoreFile();
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TLS_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(file));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    //=========================================
    //              SOAP
    //=========================================

    private HttpHandler soap(boolean dataServices)
    {
        return exchange -> {
            String answer;
            int status = 200;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getDocumentElement();
                Element op = DsStubStore.children(DsStubStore.child(envelope, "Body"), null).get(0);
                String name = DsStubStore.localName(op);
                String result = dataServices ? dataServices(exchange, name, op) : marketArea(name, op);
                String ns = dataServices ? DS_NAMESPACE : MARKET_AREA_NAMESPACE;
                answer = "<" + name + "Response xmlns=\"" + ns + "\"><" + name + "Result>" + result + "</" + name + "Result></" + name + "Response>";
            }
            catch (Exception ex)
            {
                status = 500;
                answer = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + attr(String.valueOf(ex)) + "</faultstring></soap:Fault>";
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        };
    }

    private String dataServices(HttpExchange exchange, String op, Element request)
    {
        synchronized (store)
        {
            if ("AuthorizeClient".equals(op))
            {
                return authorizeClient(exchange, request);
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            Matcher m = SESSION_PATTERN.matcher(cookie == null ? "" : cookie);
            Session session = m.find() ? sessions.get(m.group(1)) : null;
            if (session == null)
            {
                return error("No session; call AuthorizeClient first");
            }
            if ("RespondToChallenge".equals(op))
            {
                return respondToChallenge(session, request);
            }
            if (!session.authorized)
            {
                return error("Session not authorized");
            }
            switch (op)
            {
                case "SyncData":
                    return syncData(exchange, session, request);
                case "GetFile":
                    byte[] file = store.files.get(DsStubStore.text(request, "strFilePath"));
                    return (file == null) ? "DSSyncError: no such file" : DsStubStore.toHex(file, file.length);
                case "SyncAcknowledged":
                    return syncAcknowledged(session, request);
                default:
                    throw new IllegalArgumentException("Unknown operation " + op);
            }
        }
    }

    private static String error(String message)
    {
        return "<DSSyncError xmlns=\"\">" + text(message) + "</DSSyncError>";
    }

    /** Reads the KeyID cookie (49 bytes as hex: header, serial, system code, contact, checksum). */
    private String authorizeClient(HttpExchange exchange, Element request)
    {
        byte[] keyId = DsStubStore.hexToBytes(DsStubStore.text(DsStubStore.child(request, "oClientIdentification"), "KeyID").trim());
        if ((keyId.length < 12) || (keyId[2] != 0))
        {
            return error("Invalid KeyID");
        }
        Key key = store.key(DsStubStore.getUInt32(keyId, 4));
        if ((key == null) || (key.systemCode != DsStubStore.getUInt32(keyId, 8)) || !APP_ID.equals(DsStubStore.text(request, "strAppId")))
        {
            return error("Unknown key " + DsStubStore.getUInt32(keyId, 4));
        }
        Session session = new Session();
        session.key = key;
        // Session ids here are 24 lowercase hex digits, which SESSION_PATTERN needs, and a session
        // lasts until SyncAcknowledged removes it. ASP.NET's own session ids use letters past f,
        // and ASP.NET session state expires idle sessions.
        String id = DsStubStore.toHex(store.randomBytes(12), 12).toLowerCase(Locale.ROOT);
        sessions.put(id, session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; path=/; HttpOnly");
        if (key.authorizationPending)
        {
            // First challenge after an authorization code: the key receives its sync and KPin tokens.
            session.challengeType = "0";
            session.syncCode = store.randomBytes(16);
            session.kPinCode = store.randomBytes(16);
            return "<Challenge Type=\"0\" xmlns=\"\"><SyncCode>" + DsStubStore.toHex(session.syncCode, 16) + "</SyncCode><KpinCode>"
                + DsStubStore.toHex(session.kPinCode, 16) + "</KpinCode></Challenge>";
        }
        if (key.syncCode == null)
        {
            return error("Key " + key.serial + " is not authorized; an authorization code is needed");
        }
        // Later challenges: the key proves it holds the sync token stored at the location it gave, and gets a new one.
        session.challengeType = "1";
        session.newSyncCode = store.randomBytes(16);
        return "<Challenge Type=\"1\" xmlns=\"\"><SyncCodeLoc>" + key.syncCodeLocation + "</SyncCodeLoc><NewSyncCode>"
            + DsStubStore.toHex(session.newSyncCode, 16) + "</NewSyncCode></Challenge>";
    }

    private String respondToChallenge(Session session, Element request)
    {
        Element response = DsStubStore.child(DsStubStore.child(request, "oClientResponse"), "Response");
        Key key = session.key;
        String answer = "Denied";
        if ((response != null) && "0".equals(session.challengeType) && "0".equals(response.getAttribute("Type")))
        {
            key.syncCode = session.syncCode;
            key.kPinCode = session.kPinCode;
            key.syncCodeLocation = DsStubStore.parseLong(DsStubStore.text(response, "SyncCodeLoc"), 0);
            key.kPinCodeLocation = DsStubStore.parseLong(DsStubStore.text(response, "KpinCodeLoc"), 0);
            key.authorizationPending = false;
            answer = "Authorized";
        }
        else if ((response != null) && "1".equals(session.challengeType)
            && DsStubStore.toHex(key.syncCode, 12).equalsIgnoreCase(DsStubStore.text(response, "SyncCode").trim()))
        {
            key.syncCode = session.newSyncCode;
            key.syncCodeLocation = DsStubStore.parseLong(DsStubStore.text(response, "NewSyncCodeLoc"), 0);
            answer = "Authorized";
        }
        session.authorized = "Authorized".equals(answer);
        session.challengeType = null;
        return "<SecurityResponse xmlns=\"\">" + answer + "</SecurityResponse>";
    }

    private String syncAcknowledged(Session session, Element request)
    {
        Element ack = DsStubStore.child(DsStubStore.child(request, "oClientAcknowledgement"), "Acknowledgement");
        Key key = session.key;
        if ((DsStubStore.parseLong(DsStubStore.text(ack, "CSerno"), -1) != key.serial)
            || (Integer.parseInt(DsStubStore.text(ack, "SysCode").trim(), 16) != key.systemCode))
        {
            return "<Acknowledgement Status=\"Error\" xmlns=\"\"><Error>Acknowledgement for another key</Error></Acknowledgement>";
        }
        key.lastAcknowledged = System.currentTimeMillis();
        if (session.rosterMark >= 0)
        {
            key.rosterSentAt = session.rosterMark;
        }
        if (session.listingMark >= 0)
        {
            key.listingSentAt = session.listingMark;
        }
        key.syncMessages.subList(0, Math.min(session.syncMessagesSent, key.syncMessages.size())).clear();
        sessions.values().remove(session);
        return "<Acknowledgement Status=\"OK\" xmlns=\"\"/>";
    }

    //=========================================
    //              SyncData
    //=========================================

    private String syncData(HttpExchange exchange, Session session, Element request)
    {
        Element dsRequest = DsStubStore.child(DsStubStore.child(request, "oClientRequest"), "DSClientRequest");
        if ((dsRequest == null) || !APP_ID.equals(dsRequest.getAttribute("AppID")))
        {
            return "<DSServerResponse AppID=\"" + APP_ID + "\" xmlns=\"\">" + error("Unknown application") + "</DSServerResponse>";
        }
        Key key = session.key;
        Map<String, Element> uploads = new HashMap<>();
        for (Element e : DsStubStore.children(DsStubStore.child(dsRequest, "UploadData"), "InfoSource"))
        {
            uploads.put(e.getAttribute("Name"), DsStubStore.child(e, "Upload"));
        }
        StringBuilder uploadStatus = new StringBuilder();
        StringBuilder downloadData = new StringBuilder();
        StringBuilder downloadFiles = new StringBuilder();
        for (Element source : DsStubStore.children(DsStubStore.child(dsRequest, "InfoSourceList"), "InfoSource"))
        {
            String name = source.getAttribute("Name");
            Map<String, String> args = new HashMap<>();
            for (Element arg : DsStubStore.children(source, "Arg"))
            {
                args.put(arg.getAttribute("Name"), arg.getTextContent().trim());
            }
            if ("1".equals(source.getAttribute("Direction")))
            {
                boolean known = upload(key, name, uploads.get(name));
                uploadStatus.append(infoSource(name, known ? "" : error("Unknown info source"), known));
            }
            else
            {
                String body = download(exchange, session, name, args);
                StringBuilder target = "CheckVersions".equals(name) ? downloadFiles : downloadData;
                target.append(infoSource(name, (body == null) ? error("Unknown info source") : body, body != null));
            }
        }
        return "<DSServerResponse AppID=\"" + APP_ID + "\" xmlns=\"\">" + element("UploadStatus", uploadStatus) + element("DownloadData", downloadData)
            + (downloadFiles.length() > 0 ? "<DownloadFiles>" + downloadFiles + "</DownloadFiles>" : "") + "</DSServerResponse>";
    }

    private static String infoSource(String name, String body, boolean ok)
    {
        return element("InfoSource Name=\"" + attr(name) + "\" Status=\"" + (ok ? "ok" : "Error") + "\"", body);
    }

    /** Empty elements are written closed, because the app's kXML gives "<a></a>" an empty text child that its parsers take for an element. */
    private static String element(String tagAndAttributes, CharSequence body)
    {
        String tag = tagAndAttributes.split(" ")[0];
        return (body.length() == 0) ? "<" + tagAndAttributes + "/>" : "<" + tagAndAttributes + ">" + body + "</" + tag + ">";
    }

    /** Stores one upload info source; false for a name this service does not take. */
    private boolean upload(Key key, String name, Element upload)
    {
        List<Element> items = DsStubStore.children(upload, null);
        long now = System.currentTimeMillis();
        switch (name)
        {
            case "UploadVersions":
                for (Element v : items)
                {
                    String app = DsStubStore.text(v, "AppName");
                    key.uploads.put("version." + app, DsStubStore.text(v, "AppVersion"));
                    if ("EKEY".equals(app) || "BBeKEY".equals(app))
                    {
                        key.appVersion = DsStubStore.text(v, "AppVersion");
                    }
                }
                return true;
            case "UploadSyncInfo":
            case "UploadDeviceInfo":
            case "UploadeKEYConfigs":
            case "UploadRegistration":
                for (Element group : items)
                {
                    for (Element v : DsStubStore.children(group, null))
                    {
                        key.uploads.put(DsStubStore.localName(v), v.getTextContent());
                    }
                }
                if ("UploadRegistration".equals(name))
                {
                    key.registered = true;
                }
                if ("UploadeKEYConfigs".equals(name))
                {
                    key.sequenceCounter = DsStubStore.parseLong(key.uploads.get("SequenceCounter"), key.sequenceCounter);
                }
                return true;
            case "UploadFeedback":
                for (Element e : items)
                {
                    Feedback f = new Feedback();
                    f.fromKey = key.serial;
                    f.keyboxSerial = DsStubStore.parseLong(DsStubStore.text(e, "Kbserno"), 0);
                    f.time = compressedTime(DsStubStore.text(e, "Trandate"), now);
                    f.interest = DsStubStore.text(e, "Interest");
                    f.price = DsStubStore.text(e, "Price");
                    f.recPrice = DsStubStore.text(e, "RecPrice");
                    f.contact = DsStubStore.text(e, "Contact");
                    f.notes = DsStubStore.text(e, "Notes");
                    f.source = DsStubStore.text(e, "Esource");
                    store.feedback.add(f);
                }
                return true;
            case "UploadTracking":
                for (Element e : items)
                {
                    addTrackingOnce(DsStubStore.parseLong(DsStubStore.text(e, "Cserno"), key.serial), DsStubStore.parseLong(DsStubStore.text(e, "Kbserno"), 0),
                        (int)DsStubStore.parseLong(DsStubStore.text(e, "Actionperformed"), 0), compressedTime(DsStubStore.text(e, "tKeyboxdatetime"), now));
                }
                return true;
            case "UploadReadKeyBox":
                for (Element e : items)
                {
                    addTrackingOnce(key.serial, DsStubStore.parseLong(DsStubStore.text(e, "Kbserno"), 0), 2, compressedTime(DsStubStore.text(e, "tKeyboxtrandate"), now));
                }
                return true;
            case "UploadKeyboxAssignment":
                for (Element e : items)
                {
                    Keybox box = keybox(DsStubStore.parseLong(DsStubStore.text(e, "kbserno"), 0), key);
                    box.settings.put("shackle", DsStubStore.text(e, "shackle"));
                    box.showingsOnWeb = "Y".equals(DsStubStore.text(e, "report"));
                    box.showingsOnHandheld = "Y".equals(DsStubStore.text(e, "showing"));
                    key.keyboxAssignmentDate = now;
                }
                return true;
            case "UploadPendingSWKeybox":
                for (Element e : items)
                {
                    Keybox box = keybox(DsStubStore.parseLong(DsStubStore.text(e, "kbserno"), 0), key);
                    String listingId = DsStubStore.text(e, "listcode");
                    box.settings.put("KeyboxListCode", listingId);
                    Listing l = store.listings.get(listingId);
                    if (l != null)
                    {
                        box.settings.put("ListingAddress", l.values.getOrDefault(store.fields.get(10).name, ""));
                    }
                }
                return true;
            case "UploadKeyboxSnapshot":
                for (Element e : items)
                {
                    Keybox box = keybox(DsStubStore.parseLong(DsStubStore.text(e, "kbserno"), 0), key);
                    for (Element v : DsStubStore.children(e, null))
                    {
                        if (box.settings.containsKey(DsStubStore.localName(v)))
                        {
                            box.settings.put(DsStubStore.localName(v), v.getTextContent());
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private Keybox keybox(long serial, Key owner)
    {
        Keybox box = store.keyboxes.get(serial);
        return (box != null) ? box : store.addKeybox(serial, owner.serial);
    }

    /** Trackings come both from heartbeats and from the next sync; one opening is kept once. */
    private void addTrackingOnce(long keySerial, long keyboxSerial, int action, long time)
    {
        for (Tracking t : store.trackings)
        {
            if ((t.keySerial == keySerial) && (t.keyboxSerial == keyboxSerial) && (t.action == action) && (Math.abs(t.time - time) < 60000L))
            {
                return;
            }
        }
        store.addTracking(keySerial, keyboxSerial, action, time);
    }

    /** The body of one download info source; null for a name this service does not serve. */
    private String download(HttpExchange exchange, Session session, String name, Map<String, String> args)
    {
        Key key = session.key;
        StringBuilder sb = new StringBuilder();
        switch (name)
        {
            case "SecurityCookies":
                for (byte[] cookie : store.cookiesFor(key))
                {
                    sb.append("<Cookie><CookieData>").append(DsStubStore.toHex(cookie, cookie.length)).append("</CookieData></Cookie>");
                }
                return sb.toString();
            case "ShellConfigs":
            case "KeyboxSyncErrors":
                return "";
            case "Messages":
                for (Message m : store.messagesFor(key))
                {
                    sb.append("<Table><who>").append(text(m.who)).append("</who><subject>").append(text(m.subject)).append("</subject><createdate>")
                        .append(format("MM/dd/yy h:mma", m.created)).append("</createdate><message>").append(text(m.text)).append("</message></Table>");
                }
                return element("NewDataSet", sb);
            case "Showings":
                for (Tracking t : store.showingsFor(key))
                {
                    Key agent = store.key(t.keySerial);
                    Keybox box = store.keyboxes.get(t.keyboxSerial);
                    sb.append("<Table><kbserno>").append(t.keyboxSerial).append("</kbserno><address>").append(text(box.settings.get("ListingAddress")))
                        .append("</address><username>").append(text(agent != null ? agent.name : "Key " + t.keySerial)).append("</username><phone>")
                        .append(text(agent != null ? agent.phone : "")).append("</phone><trandate>").append(format("MM/dd/yy h:mma", t.time)).append("</trandate></Table>");
                }
                return element("NewDataSet", sb);
            case "Roster":
            {
                List<String> adds = new ArrayList<>();
                List<String> deletes = new ArrayList<>();
                boolean full = "true".equals(args.get("bRosterAll")) || (key.rosterSentAt < 0);
                for (Agent a : store.agents.values())
                {
                    if (full || (a.modified > key.rosterSentAt))
                    {
                        adds.add(record(a.record()));
                    }
                }
                for (Removed r : store.removedAgents)
                {
                    if (!full && (r.time > key.rosterSentAt))
                    {
                        deletes.add(record(r.record));
                    }
                }
                session.rosterMark = System.currentTimeMillis();
                return streamed(ROSTER_FIELDS, full, adds, deletes);
            }
            case "Listing":
            {
                List<String> adds = new ArrayList<>();
                List<String> deletes = new ArrayList<>();
                boolean full = "true".equals(args.get("bListingAll")) || (key.listingSentAt < 0);
                for (Listing l : store.marketListings(key, key.areas, key.statuses, key.classes, key.minPrice, key.maxPrice))
                {
                    if (full || (l.modified > key.listingSentAt))
                    {
                        adds.add(record(store.listingRecord(l)));
                    }
                }
                for (Removed r : store.removedListings)
                {
                    if (!full && (r.time > key.listingSentAt))
                    {
                        deletes.add(record(r.record));
                    }
                }
                session.listingMark = System.currentTimeMillis();
                return streamed(listingFields(), full, adds, deletes);
            }
            case "Personals":
            {
                List<String> rows = new ArrayList<>();
                for (Listing l : store.listings.values())
                {
                    if (key.name.equalsIgnoreCase(l.values.getOrDefault(store.fields.get(8).name, "")))
                    {
                        rows.add(record(store.listingRecord(l)));
                    }
                }
                return table(listingFields(), rows);
            }
            case "HotSheet":
                // No hot sheet is kept for the older program's keys: an empty table clears the app's.
                return table(new String[0][], new ArrayList<>());
            case "FieldHeader":
            {
                List<String> rows = new ArrayList<>();
                for (Field f : store.fields)
                {
                    rows.add(record(f.type + "^" + f.name + "^" + f.searchType + "^" + f.length + "^" + f.comparisonType
                        + (f.enums.length > 0 ? "^" + String.join("^", f.enums) : "")));
                }
                return table(FIELD_HEADER_FIELDS, rows);
            }
            case "DownloadFeedback":
            {
                List<String> rows = new ArrayList<>();
                for (Feedback f : store.feedback)
                {
                    Keybox box = store.keyboxes.get(f.keyboxSerial);
                    if ((box != null) && (box.owner() == key.serial))
                    {
                        rows.add(record(f.keyboxSerial + "^" + format("MM/dd/yyhh:mma", f.time) + "^" + field(f.interest) + "^" + field(f.price)
                            + "^" + field(f.recPrice) + "^" + field(f.contact) + "^" + field(f.notes) + "^" + field(f.source)));
                    }
                }
                return table(FEEDBACK_FIELDS, rows);
            }
            case "CheckVersions":
                for (Map.Entry<String, byte[]> file : store.files.entrySet())
                {
                    if (!key.appVersion.equals(store.fileVersions.get(file.getKey())))
                    {
                        sb.append("<File>").append(text(file.getKey())).append("</File>");
                    }
                }
                return sb.toString();
            case "DownloadeKEYConfigs":
            {
                String dns = exchange.getRequestHeaders().getFirst("Host");
                String row = format("yyyyMMddHHmmss", System.currentTimeMillis()) + "^^" + (key.daylightSavings ? 1 : 0) + "^" + key.daylightSavingsOffset
                    + "^" + key.extraShowings + "^0^" + (key.keyboxAssignmentDate > 0 ? format("yyyyMMddHHmmss", key.keyboxAssignmentDate) : "")
                    + "^" + field(dns) + "^1^^^^0^^0^^0^^^^" + key.serviceLevel + "^Key^" + (key.registrationRequired ? 1 : 0)
                    + "^" + (key.registered ? 1 : 0) + "^0^0^" + (key.secureKey ? 1 : 0) + "^" + key.sequenceCounter;
                List<String> rows = new ArrayList<>();
                rows.add(record(row));
                return table(KEY_CONFIG_FIELDS, rows);
            }
            case "SyncMessages":
                for (String message : key.syncMessages)
                {
                    sb.append("<SyncMessage><Field>").append(text(message)).append("</Field></SyncMessage>");
                }
                session.syncMessagesSent = key.syncMessages.size();
                return sb.toString();
            case "CommittedKeyboxSettings":
            {
                String[][] fields = new String[DsStubStore.SNAPSHOT_FIELDS.length][];
                for (int i = 0; i < fields.length; i++)
                {
                    fields[i] = new String[] { DsStubStore.SNAPSHOT_FIELDS[i], snapshotType(i), "60" };
                }
                List<String> rows = new ArrayList<>();
                for (Keybox box : store.keyboxes.values())
                {
                    if (box.owner() == key.serial)
                    {
                        List<String> values = new ArrayList<>();
                        for (String f : DsStubStore.SNAPSHOT_FIELDS)
                        {
                            values.add(field(box.settings.get(f)));
                        }
                        rows.add(record(String.join("^", values)));
                    }
                }
                return table(fields, rows);
            }
            case "DownloadKeyboxAssignment":
                for (Keybox box : store.keyboxes.values())
                {
                    if ((box.owner() == key.serial) && !box.settings.get("shackle").isEmpty())
                    {
                        sb.append("<CKSKeyboxAssignment><kbserno>").append(box.serial).append("</kbserno><shackle>").append(text(box.settings.get("shackle")))
                            .append("</shackle><report>").append(box.showingsOnWeb ? "Y" : "N").append("</report><showing>")
                            .append(box.showingsOnHandheld ? "Y" : "N").append("</showing></CKSKeyboxAssignment>");
                    }
                }
                return sb.toString();
            case "OneTimePassword":
            {
                List<String> rows = new ArrayList<>();
                while (key.secureKey && (key.oneTimePasswords.size() < 20))
                {
                    key.oneTimePasswords.add(DsStubStore.getUInt32(store.randomBytes(4), 0));
                }
                for (Long otp : key.oneTimePasswords)
                {
                    rows.add(otp + "|");
                }
                return table(new String[][] { { "OneTimePassword", "uint32", "4" } }, rows);
            }
            default:
                return null;
        }
    }

    private static String snapshotType(int index)
    {
        if ((index == 0) || (index == 23))
        {
            return "uint32";
        }
        if ((index >= 6) && (index <= 17) && (index % 3 != 0))
        {
            return "uint16";
        }
        boolean flag = (index == 5) || ((index >= 6) && (index <= 17)) || (index == 18) || (index == 21) || (index == 22) || ((index >= 24) && (index <= 29));
        return flag ? "uint8" : "char";
    }

    private String[][] listingFields()
    {
        String[][] out = new String[store.fields.size()][];
        for (int i = 0; i < out.length; i++)
        {
            out[i] = new String[] { store.fields.get(i).name, "char", String.valueOf(store.fields.get(i).length) };
        }
        return out;
    }

    private static String header(String[][] fields, int records)
    {
        StringBuilder sb = new StringBuilder("<DSHeader NumRecords=\"" + records + "\">");
        for (int i = 0; i < fields.length; i++)
        {
            sb.append("<DSField Name=\"").append(attr(fields[i][0])).append("\" DataType=\"").append(fields[i][1]).append("\" IsKey=\"")
                .append(i == 0 ? 1 : 0).append("\" Size=\"").append(fields[i][2]).append("\" SortOrder=\"").append(i).append("\"/>");
        }
        return sb.append("</DSHeader>").toString();
    }

    /** A full replace as InfoSourceProvider.parseDSHeaderData reads it: the header, then one CDATA of '|'-ended records. */
    private static String table(String[][] fields, List<String> rows)
    {
        return header(fields, rows.size()) + "<![CDATA[" + String.join("", rows) + "]]>";
    }

    /** Roster and listing, as ReceiverParser reads them while they arrive: full, or deletes then adds. */
    private static String streamed(String[][] fields, boolean full, List<String> adds, List<String> deletes)
    {
        if (full)
        {
            return header(fields, adds.size()) + "<![CDATA[" + String.join("", adds) + "]]>";
        }
        return header(fields, adds.size() + deletes.size()) + "<Deletes><![CDATA[" + String.join("", deletes) + "]]></Deletes><Adds><![CDATA["
            + String.join("", adds) + "]]></Adds>";
    }

    private static String record(String fields)
    {
        return fields.replace('|', ' ').replace("]]>", "]] >") + "|";
    }

    private static String field(String value)
    {
        return (value == null) ? "" : value.replace('^', ' ').replace('|', ' ');
    }

    //=========================================
    //              Market area
    //=========================================

    private String marketArea(String op, Element request)
    {
        synchronized (store)
        {
            Key key = store.key(DsStubStore.parseLong(DsStubStore.text(request, "Cserno"), -1));
            if ((key == null) || (key.systemCode != Integer.parseInt(DsStubStore.text(request, "SystemCode").trim(), 16))
                || (key.pod != DsStubStore.parseLong(DsStubStore.text(request, "Pod"), -1)))
            {
                return "<ErrorCode>1</ErrorCode><ErrorMessage>Unknown key</ErrorMessage>";
            }
            if ("GetMarketAreaData".equals(op))
            {
                int selected = store.marketListings(key, key.areas, key.statuses, key.classes, key.minPrice, key.maxPrice).size();
                return "<ErrorCode>0</ErrorCode><ErrorMessage/><MaxListings>" + key.maxListings + "</MaxListings><SelectedListings>" + selected
                    + "</SelectedListings><ListsCount>" + store.listings.size() + "</ListsCount><MinPriceRange>" + key.minPrice + "</MinPriceRange><MaxPriceRange>"
                    + key.maxPrice + "</MaxPriceRange>" + choices("ListingClasses", "ListingClass", 5, key.classes)
                    + choices("ListingAreas", "ListingArea", 1, key.areas) + choices("ListingStatuses", "ListingStatus", 3, key.statuses);
            }
            if (!"SaveMarketAreaData".equals(op))
            {
                throw new IllegalArgumentException("Unknown operation " + op);
            }
            if (!key.pin.equals(DsStubStore.text(request, "Pin").trim()))
            {
                return "<ErrorCode>2</ErrorCode><ErrorMessage>Invalid PIN</ErrorMessage>";
            }
            Set<Integer> classes = indexes(DsStubStore.text(request, "ClassList"));
            Set<Integer> areas = indexes(DsStubStore.text(request, "AreaList"));
            Set<Integer> statuses = indexes(DsStubStore.text(request, "StatusList"));
            int minPrice = (int)DsStubStore.parseLong(DsStubStore.text(request, "PriceMin"), 0);
            int maxPrice = (int)DsStubStore.parseLong(DsStubStore.text(request, "PriceMax"), 99999999);
            int selected = store.marketListings(key, areas, statuses, classes, minPrice, maxPrice).size();
            if ((selected > key.maxListings) && !"true".equalsIgnoreCase(DsStubStore.text(request, "IgnoreListingLimit").trim()))
            {
                return "<ErrorCode>3</ErrorCode><ErrorMessage>" + selected + " listings selected; the limit is " + key.maxListings + "</ErrorMessage>";
            }
            key.classes.clear();
            key.classes.addAll(classes);
            key.areas.clear();
            key.areas.addAll(areas);
            key.statuses.clear();
            key.statuses.addAll(statuses);
            key.minPrice = minPrice;
            key.maxPrice = maxPrice;
            // The listings change with the market area: the next listing download is a full one.
            key.listingSentAt = -1;
            return "<ErrorCode>0</ErrorCode><ErrorMessage/><SelectedListings>" + selected + "</SelectedListings>";
        }
    }

    private String choices(String listName, String itemName, int fieldIndex, Set<Integer> selected)
    {
        StringBuilder sb = new StringBuilder("<" + listName + ">");
        String[] values = (fieldIndex < store.fields.size()) ? store.fields.get(fieldIndex).enums : new String[0];
        for (int i = 0; i < values.length; i++)
        {
            sb.append("<").append(itemName).append("><fieldvalue>").append(i).append("</fieldvalue><descr>").append(text(values[i]))
                .append("</descr><selected>").append(selected.contains(i)).append("</selected></").append(itemName).append(">");
        }
        return sb.append("</").append(listName).append(">").toString();
    }

    private static Set<Integer> indexes(String list)
    {
        Set<Integer> out = new LinkedHashSet<>();
        for (String s : list.split(","))
        {
            if (!s.trim().isEmpty())
            {
                out.add(Integer.parseInt(s.trim()));
            }
        }
        return out;
    }

    //=========================================
    //              Heartbeat
    //=========================================

    /**
     * GET ?serial_number=&sys_code=&pod=&msg={hex}. The message is little-endian: version u16,
     * type u8, storage i32, RAM i32, power i8, time i64, signal i8, log level i8, flags u8, and
     * for type 2 a u16 count of showings {keybox u32, key u32, 14 ASCII time}. The answer is the
     * 9 bytes HeartbeatClient.parseResponse reads.
     */
    private void heartbeat(HttpExchange exchange) throws IOException
    {
        byte[] reply = null;
        synchronized (store)
        {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Key key = store.key(DsStubStore.parseLong(query.getOrDefault("serial_number", ""), -1));
            byte[] msg;
            try
            {
                msg = DsStubStore.hexToBytes(query.getOrDefault("msg", ""));
            }
            catch (NumberFormatException ex)
            {
                msg = new byte[0];
            }
            if ((key != null) && query.getOrDefault("sys_code", "").equalsIgnoreCase(String.format("%04X", key.systemCode)) && (msg.length >= 23)
                && ((msg[0] & 0xFF) == 1) && (msg[1] == 0))
            {
                key.uploads.put("heartbeat", query.get("msg"));
                if ((msg[2] == 2) && (msg.length >= 25))
                {
                    int count = (msg[23] & 0xFF) | ((msg[24] & 0xFF) << 8);
                    for (int i = 0, at = 25; (i < count) && (at + 22 <= msg.length); i++, at += 22)
                    {
                        long keyboxSerial = littleUInt32(msg, at);
                        long keySerial = littleUInt32(msg, at + 4);
                        addTrackingOnce(keySerial, keyboxSerial, 0, compressedTime(new String(msg, at + 8, 14, StandardCharsets.US_ASCII), System.currentTimeMillis()));
                    }
                }
                int showings = 0;
                for (Tracking t : store.showingsFor(key))
                {
                    showings += (t.time > key.lastAcknowledged) ? 1 : 0;
                }
                int messages = 0;
                for (Message m : store.messagesFor(key))
                {
                    messages += (m.created > key.lastAcknowledged) ? 1 : 0;
                }
                reply = new byte[] { 1, 0, 1, (byte)Math.min(showings, 255), (byte)Math.min(messages, 255), (byte)key.logLevel,
                    (byte)key.heartbeatMinutes, (byte)(key.heartbeatMinutes >> 8), (byte)key.statusFlags };
                // The command bits are delivered once.
                key.statusFlags = 0;
            }
        }
        if (reply == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    private static long littleUInt32(byte[] b, int at)
    {
        return (b[at] & 0xFFL) | ((b[at + 1] & 0xFFL) << 8) | ((b[at + 2] & 0xFFL) << 16) | ((b[at + 3] & 0xFFL) << 24);
    }

    //=========================================
    //              Text helpers
    //=========================================

    private static String format(String pattern, long time)
    {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private static long compressedTime(String compressed, long otherwise)
    {
        try
        {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(compressed.trim()).getTime();
        }
        catch (Exception ex)
        {
            return otherwise;
        }
    }

    /**
     * Element text the app reads as the element's first child: never empty, and in CDATA when it
     * holds markup characters, because the app's kXML parse splits text at entity references.
     */
    private static String text(String value)
    {
        if ((value == null) || value.isEmpty())
        {
            return " ";
        }
        if ((value.indexOf('&') < 0) && (value.indexOf('<') < 0) && (value.indexOf('>') < 0))
        {
            return value;
        }
        return "<![CDATA[" + value.replace("]]>", "]] >") + "]]>";
    }

    private static String attr(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
