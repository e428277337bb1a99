package app.zenrovia.stub.backend;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Part of the backend stand-in (see BackendStub).
 * Creates chat accounts on the XMPP server by in-band registration, so that a newly registered
 * user can log into the chat with the jabber id and chat password the backend hands out.
 */
final class ChatAccounts {

    private static final int DEFAULT_PORT = 5222;

    /** host[:port] of the XMPP server. */
    private final String host;
    private final int port;

    ChatAccounts(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        if (colon > 0) {
            host = hostAndPort.substring(0, colon);
            port = Integer.parseInt(hostAndPort.substring(colon + 1));
        } else {
            host = hostAndPort;
            port = DEFAULT_PORT;
        }
    }

    /**
     * Registers userName (the local part of the jabber id) with password in the chat domain. The
     * server is this machine's own with a self-signed certificate, so any certificate is trusted.
     */
    void create(String userName, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, Store.CHAT_DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        config.setCustomSSLContext(trustAllContext());
        config.setHostnameVerifier((hostname, session) -> true);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        config.setRosterLoadedAtLogin(false);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        try {
            connection.connect();
            AccountManager.getInstance(connection).createAccount(userName, password);
        } finally {
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
    }

    private static SSLContext trustAllContext() throws Exception {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return context;
    }
}
