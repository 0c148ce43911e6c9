/*
 * Runs mwServerHTTP and OCSPClient against the server from StubServer.start. That server keeps
 * every change in memory, so a certificate registered by one test stays registered for the later
 * tests of this class. Each test signs its own text through P7CAPIJNICtrl and checks the code the
 * client returns, together with its getters. The codes seen here are 0 for success, 2 for an
 * unregistered certificate, 6 for a refused signature, -4 when no connection can be made and -5
 * when the reply cannot be read.
 */
package ecom.sec;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** mwServerHTTP and OCSPClient against the stand-in server, started on a free loopback port. */
public class mwServerHTTPTest {
    static HttpServer server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = StubServer.start(0, "stubs/directory.xml");
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Fails the calling test at once if signing fails; otherwise returns the base64 signed data
     * with the content inside.
     */
    static String sign(String text, String signer) {
        P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();
        assertEquals(0, p7.GenerateSign(text, 0, signer, 1, 0, 2, ""));
        return p7.m_generateSignOutData;
    }

    @Test
    public void verifySignReturnsContentSignerAndAccounts() {
        String signed = sign("付款 100", P7CAPIJNICtrlTest.ALICE);
        mwServerHTTP http = new mwServerHTTP();
        assertEquals(0, http.VerifySign(base + "/VerifySign", signed, "公文系統", "127.0.0.1"));
        assertEquals("付款 100", http.getVerifySignOutData());
        assertEquals(P7CAPIJNICtrlTest.ALICE, http.getVerifySignSignerSubjectDN());
        assertEquals("alice@example.com", http.getVerifySignSignerRFC822());
        // The serial arrives as the decimal string "1001", beside its hex form "03E9".
        assertEquals("1001", http.getVerifySignSignerSerial());
        assertEquals("03E9", http.getVerifySignSignerHexSerial());
        assertEquals("Alice", http.getVerifySignSignerMoicaCN());
        assertEquals(new P7CAPIJNICtrl().GetBase64CertFromStore(0, "MY", "Alice"), http.getVerifySignSignerCert());
        assertTrue(http.getVerifySignSignerValidToDate().compareTo(http.getVerifySignSignerValidFromDate()) > 0);
        // The certificate is not registered yet, so the server fills the account fields with empty
        // strings.
        assertEquals("", http.getAccount());

        // Registration is keyed by the signer certificate taken from the signed data, so any later
        // text signed by Alice gets these accounts, as the five-argument call below shows.
        assertEquals(0, http.UploadCertificate(base + "/UploadCertificate", signed, "alice", "A0001", 0));
        mwServerHTTP again = new mwServerHTTP();
        assertEquals(0, again.VerifySign(base + "/VerifySign", signed, "DOC", "127.0.0.1", new Integer(1)));
        assertEquals("alice", again.getAccount());
        assertEquals("A0001", again.getAccount2());
    }

    @Test
    public void uploadThenQueryStatus() {
        String signed = sign("status", P7CAPIJNICtrlTest.BOB);
        OCSPClient ocsp = new OCSPClient();
        // Only this test registers Bob, so at this point the server answers 2 with its message.
        assertEquals(2, ocsp.QueryStatus(base + "/QueryStatus", signed, "DOC", "127.0.0.1"));
        assertEquals("certificate not registered", ocsp.getErrorMsg());
        // The last argument, 3, is stored as the certificate status that QueryStatus then returns.
        assertEquals(0, new mwServerHTTP().UploadCertificate(base + "/UploadCertificate", signed, "bob", "", 3));
        ocsp = new OCSPClient();
        assertEquals(0, ocsp.QueryStatus(base + "/QueryStatus", signed, "DOC", "127.0.0.1"));
        assertEquals(3, ocsp.getCertStatus());
    }

    @Test
    public void tamperedSignatureIsRefused() {
        String signed = sign("tamper", P7CAPIJNICtrlTest.ALICE);
        String tampered = P7CAPIJNICtrlTest.tamper(signed);
        mwServerHTTP http = new mwServerHTTP();
        // The server refuses before anything else is read, so the client returns code 6 with the
        // server's message, and the content getter stays null.
        assertEquals(6, http.VerifySign(base + "/VerifySign", tampered, "DOC", "127.0.0.1"));
        assertEquals("signature refused", http.getErrorMsg());
        assertNull(http.getVerifySignOutData());
        OCSPClient ocsp = new OCSPClient();
        assertEquals(6, ocsp.QueryStatus(base + "/QueryStatus", tampered, "DOC", "127.0.0.1"));
        assertEquals("signature refused", ocsp.getErrorMsg());
    }

    @Test
    public void emptyOrMalformedReplyGivesFormatError() {
        // The added context answers 200 with no body (length -1); it stays on the shared server
        // for the later tests.
        server.createContext("/Empty", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        assertEquals(-5, new mwServerHTTP().VerifySign(base + "/Empty", "x", "DOC", "127.0.0.1"));
        assertEquals(-5, new OCSPClient().QueryStatus(base + "/Empty", "x", "DOC", "127.0.0.1"));
        mwServerHTTP http = new mwServerHTTP();
        String signed = sign("reuse", P7CAPIJNICtrlTest.ALICE);
        assertEquals(0, http.VerifySign(base + "/VerifySign", signed, "DOC", "127.0.0.1"));
        // A path with no context gets the HTTP server's 404 reply, which mwServerHTTP reports as
        // -5 like any unreadable reply; the earlier success on the same object does not change the
        // result.
        assertEquals(-5, http.VerifySign(base + "/NotThere", signed, "DOC", "127.0.0.1"));
        assertEquals("HTTP回覆資料格式錯誤", http.getErrorMsg());
        OCSPClient ocsp = new OCSPClient();
        assertEquals(2, ocsp.QueryStatus(base + "/QueryStatus", signed, "DOC", "127.0.0.1"));
        assertEquals(-5, ocsp.QueryStatus(base + "/NotThere", signed, "DOC", "127.0.0.1"));
    }

    @Test
    public void urlDecode() {
        // '+' becomes a space and %2B a plus sign, and %E4%B8%AD is read as UTF-8 bytes, giving
        // one Chinese character.
        assertEquals("a b+c 中", new mwServerHTTP().URLDecode("a+b%2Bc%20%E4%B8%AD"));
        assertEquals("a b+c 中", new OCSPClient().URLDecode("a+b%2Bc%20%E4%B8%AD"));
    }

    @Test
    public void nothingListeningGivesTransportError() {
        mwServerHTTP http = new mwServerHTTP();
        // Nothing is expected to listen on loopback port 1, so connecting fails with -4, and the
        // message ends with the URL tried.
        assertEquals(-4, http.VerifySign("http://127.0.0.1:1/VerifySign", "x", "DOC", "127.0.0.1"));
        assertEquals("HTTP連線失敗:http://127.0.0.1:1/VerifySign", http.getErrorMsg());
        OCSPClient ocsp = new OCSPClient();
        assertEquals(-4, ocsp.QueryStatus("http://127.0.0.1:1/QueryStatus", "x", "DOC", "127.0.0.1"));
        // getReturnValue gives the code as a string.
        assertEquals("-4", ocsp.getReturnValue());
        assertEquals("HTTP連線失敗:http://127.0.0.1:1/QueryStatus", ocsp.getErrorMsg());
    }
}
