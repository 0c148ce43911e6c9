/*
 * Runs mwServerLDAP against the server from StubServer.start, whose directory includes users u001
 * to u003, units root, it and dev and the application DOC, and changes in memory as requests
 * arrive. Before each test, init points a fresh client at /ldap with the admin account. Tests that
 * change a user put it back or delete it, so the others still see the file's data. The codes come
 * from the server's replies: 0 for success, 1 when the admin account is refused, 2 for an unknown
 * user, unit, root or application, 3 for an existing user, 4 for a wrong password and 6 for a
 * refused signature. The client itself gives -1 for an empty URL, -4 for a failed connection and
 * -5 for an unreadable reply.
 */
package ecom.sec;

import static org.junit.Assert.*;

import java.util.Collection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** mwServerLDAP against the stand-in server of stubs/server, started on a free loopback port. */
public class mwServerLDAPTest {
    static HttpServer server;
    static String base;
    private final mwServerLDAP ldap = new mwServerLDAP();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, "stubs/directory.xml");
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void init() {
        assertEquals(0, ldap.Init("admin", "admin123", base + "/ldap"));
    }

    @Test
    public void loginAndChangePassword() {
        assertEquals(0, ldap.Login("u001", "pw001"));
        assertEquals(4, ldap.Login("u001", "wrong"));
        assertEquals(2, ldap.Login("nobody", "pw001"));
        assertEquals(4, ldap.ChangePassword("u001", "wrong", "new001"));
        assertEquals(0, ldap.ChangePassword("u001", "pw001", "new001"));
        assertEquals(0, ldap.Login("u001", "new001"));
        // Puts the original password back, since the server keeps the change for the rest of the
        // run.
        assertEquals(0, ldap.ChangePassword("u001", "new001", "pw001"));
        ldap.Init("admin", "bad", base + "/ldap");
        // Init accepted the bad admin password; the server refuses it only on the next request,
        // with code 1.
        assertEquals(1, ldap.Login("u001", "pw001"));
    }

    @Test
    public void addUpdateDeleteUser() {
        assertEquals(0, ldap.AddUser("t1", "測試員", "dev", "tester", "p1", "t1@x", "1", "2", "資訊", "X1", "3"));
        // Adding the same ID again gives 3, and the server's text after the code becomes the error
        // message.
        assertEquals(3, ldap.AddUser("t1", "測試員", "dev", "tester", "p1", "t1@x", "1", "2", "資訊", "X1", "3"));
        assertEquals("user exists", ldap.getErrorMsg());
        // The arguments are root ID, unit ID, user type ("" for any) and query type, "1" covering
        // this unit only; results come as ID,name records joined by ';'.
        assertEquals(0, ldap.QueryUserByUnitID("root", "dev", "", "1"));
        assertTrue(ldap.getQueriedUser().contains("t1,測試員"));
        // The new password p2 takes effect at once, as the Login below shows.
        assertEquals(0, ldap.UpdateUserData("t1", "新名", "dev", "tester", "p2", "t1@x", "1", "2", "資訊", "X1", "3"));
        assertEquals(0, ldap.Login("t1", "p2"));
        assertEquals(0, ldap.DeleteUser("t1"));
        // Deleting or updating a user that no longer exists gives 2.
        assertEquals(2, ldap.DeleteUser("t1"));
        assertEquals(2, ldap.UpdateUserData("t1", "n", "dev", "", "", "", "", "", "", "", ""));
    }

    @Test
    public void addUpdateDeleteUserEx() {
        assertEquals(0, ldap.AddUserEx("root", "t2", "臨時", "it", "", "p", "", "", "", "", "", "2", "1", "acting"));
        // The first argument must equal the directory's root ID; "other" gives 2.
        assertEquals(2, ldap.AddUserEx("other", "t3", "n", "it", "", "p", "", "", "", "", "", "2", "1", ""));
        // Changes are given as Name=Value pairs separated by ';'.
        assertEquals(0, ldap.UpdateUserDataEx("root", "t2", "Password=p9;Title=chief"));
        assertEquals(0, ldap.Login("t2", "p9"));
        assertEquals(0, ldap.QueryTmpPositionByUnitID("it", "2"));
        // Lists the unit's users at sign level 2 that hold a temporary position, as ID,position
        // records: u002 from the file, then t2, in the order they were added.
        assertEquals("u002,代理處長;t2,acting", ldap.getQueriedUser());
        assertEquals(0, ldap.DeleteUserEx("root", "t2"));
        assertEquals(2, ldap.Login("t2", "p9"));
    }

    @Test
    public void accessRightsOfAUser() {
        // The reply carries the employee and only those roles of DOC of which u003 is a member,
        // which is why getRoles gives 1 below.
        assertEquals(0, ldap.QueryAccessRights("DOC", "u003"));
        Employee e = ldap.GetEmployee();
        assertEquals("u003", e.getCN());
        assertEquals("張三", e.getDescription());
        // OUManager is the manager of the user's unit, here u003 itself.
        assertEquals("u003", e.getOUManager());
        assertEquals("Development", e.getOUName());
        assertTrue(ldap.CheckUserAccessRights("DOC", "Draft", "ADD"));
        assertFalse(ldap.CheckUserAccessRights("DOC", "Draft", "DELETE"));
        // Approve is a role of DOC of which u003 is not a member, so it was never loaded.
        assertFalse(ldap.CheckUserAccessRights("DOC", "Approve", "ADD"));
        assertFalse(ldap.CheckUserAccessRights("HR", "Draft", "ADD"));
        Collection apps = ldap.GetApplications();
        assertEquals(1, apps.size());
        assertEquals(1, ldap.GetApplication("DOC").getRoles().size());
        assertNull(ldap.GetApplication("HR"));
        assertEquals(2, ldap.QueryAccessRights("HR", "u003"));

        // The reply code 0 is followed by base64 XML that stops after <Employee>, so parsing fails
        // and both queries give -5.
        String badXML = "0;" + mwServerLDAP.encode("<AccessRights><Employee>".getBytes());
        server.createContext("/BadXML", x -> { x.sendResponseHeaders(200, badXML.length()); x.getResponseBody().write(badXML.getBytes()); x.close(); });
        ldap.Init("admin", "admin123", base + "/BadXML");
        assertEquals(-5, ldap.QueryAccessRights("DOC", "u003"));
        assertEquals(-5, ldap.QueryRoles("DOC"));
    }

    @Test
    public void rolesOfAnApplication() {
        // QueryRoles loads every role of DOC regardless of membership, hence two roles.
        assertEquals(0, ldap.QueryRoles("DOC"));
        Application app = ldap.GetApplication("DOC");
        assertEquals("公文系統", app.getDescription());
        assertEquals(2, app.getRoles().size());
        // ALL passes every operation
        assertTrue(ldap.CheckUserAccessRights("DOC", "Approve", "ANYTHING"));
    }

    @Test
    public void queryManagerUnitsAndUsers() {
        assertEquals(0, ldap.QueryManager("it"));
        assertEquals("u002", ldap.getManager());
        assertEquals(2, ldap.QueryManager("none"));
        // Query type "1" gives the unit alone and "2" adds the units below it, each as an ID,name
        // record.
        assertEquals(0, ldap.QueryUnit("root", "it", "1"));
        assertEquals("it,資訊處", ldap.getQueriedUnit());
        assertEquals(0, ldap.QueryUnit("root", "it", "2"));
        assertEquals("it,資訊處;dev,Development", ldap.getQueriedUnit());
        assertEquals(2, ldap.QueryUnit("root", "none", "1"));
        assertEquals(0, ldap.QueryUnitByUserID("root", "u003"));
        assertEquals("dev,Development", ldap.getQueriedUnit());
        assertEquals(0, ldap.QueryUserByUnitID("root", "root", "1", "2"));
        assertEquals("u001,王大明;u002,李小華", ldap.getQueriedUser());
        // The unit is looked up by its name, Development, which is unit dev.
        assertEquals(0, ldap.QueryUserByUnitName("root", "Development", "", "1"));
        assertEquals("u003,張三", ldap.getQueriedUser());
    }

    @Test
    public void verifySignAndUploadCertificate() {
        P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();
        String cert = p7.GetBase64CertFromStore(0, "MY", "Alice");
        p7.GenerateSign("核准 42", 0, P7CAPIJNICtrlTest.ALICE, 1, 1, 2, "");
        String sign = p7.m_generateSignOutData;
        // The text goes to VerifySign separately; the server checks the signature over that text
        // and requires its signer certificate to equal cert.
        assertEquals(0, ldap.VerifySign("核准 42", sign, cert, "P"));
        assertEquals(0, ldap.VerifySign("核准 42", sign, cert, "P", 1));
        // One changed character in the text, or Bob's certificate in place of Alice's, gives 6.
        assertEquals(6, ldap.VerifySign("核准 43", sign, cert, "P"));
        assertEquals("signature refused", ldap.getErrorMsg());
        assertEquals(6, ldap.VerifySign("核准 42", sign, p7.GetBase64CertFromStore(0, "MY", "Bob"), "P", 1));
        assertEquals(0, ldap.UploadCertificate("u001", cert, "desc", "0", 0));
        // Registration needs an existing user, so nobody gives 2.
        assertEquals(2, ldap.UploadCertificate("nobody", cert, "desc", "0", 0));
    }

    @Test
    public void emptyURLAndUnreachableServer() {
        ldap.Init("admin", "admin123", "");
        // With an empty URL the client returns -1.
        assertEquals(-1, ldap.Login("u001", "pw001"));
        assertEquals(-1, ldap.VerifySign("d", "s", "c", "p"));
        ldap.Init("admin", "admin123", "http://127.0.0.1:1/ldap");
        assertEquals(-4, ldap.UploadCertificate("u001", "c", "d", "0", 0));
        // Port 1 refuses the connection, and the message is the fixed prefix followed by the URL.
        assertEquals("HTTP連線失敗:http://127.0.0.1:1/ldap", ldap.getErrorMsg());
        ldap.Init("admin", "admin123", base + "/NotThere");
        assertEquals(-4, ldap.AddUser("t1", "測試員", "dev", "tester", "p1", "t1@x", "1", "2", "資訊", "X1", "3"));
        // A path with no context answers 404, which this client reports as -4 with the status in
        // brackets, unlike mwServerHTTP, which gives -5 for such a reply.
        assertEquals("HTTP連線失敗:" + base + "/NotThere (404)", ldap.getErrorMsg());
        assertEquals(-4, ldap.Login("u001", "pw001"));
        assertEquals(-4, ldap.UploadCertificate("u001", "c", "d", "0", 0));
    }

    @Test
    public void base64AndURLDecode() throws Exception {
        byte[] data = "編碼 ab".getBytes("UTF-8");
        for (int n = 0; n <= data.length; n++) {
            byte[] part = java.util.Arrays.copyOf(data, n);
            // Every length from 0 to the 9 UTF-8 bytes of the text is encoded, so each remainder
            // of length mod 3, and with it each padding form, is compared with java.util.Base64;
            // decoding is checked only for non-empty input.
            String enc = mwServerLDAP.encode(part);
            assertEquals(java.util.Base64.getEncoder().encodeToString(part), enc);
            if (n > 0) assertArrayEquals(part, mwServerLDAP.decode(enc));
        }
        assertEquals("a b+c", ldap.URLDecode("a+b%2Bc"));
        // Percent escapes are read as UTF-8 bytes.
        assertEquals("中", ldap.URLDecode("%E4%B8%AD"));
    }
}
