/*
 * Stand-in for the outside servers that the library talks to (shared/STUBS.md section 2): the
 * directory middleware of mwServerLDAP (/ldap) and the verification and status server of
 * mwServerHTTP and OCSPClient (/VerifySign, /UploadCertificate, /QueryStatus). It loads its
 * directory from a data file (stubs/directory.xml), keeps every change in memory, and checks
 * every signature through P7CAPIJNICtrl.
 * Usage: java stubserver.StubServer PORT [DATA_FILE]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ecom.sec.P7CAPIJNICtrl;

/**
 * Serves four HTTP paths through one synchronized handler, so requests run one at a time against
 * the shared unit, user, application and certificate tables. Each request body is decoded as an
 * ISO-8859-1 URL-encoded form, and the reply is sent as UTF-8 with status 200; if an exception is
 * thrown, the exchange is closed with no reply. Requests to /ldap must carry the admin ID and
 * password, and the reply takes the form code;text, where 0 means success. The other paths first
 * verify the signed AToBCipher field, key the registry by the signer's certificate, and reply with
 * URL-encoded pairs led by nRc.
 */
public class StubServer {
    private final String adminID, adminPassword, rootID;
    private final Map<String, Map<String, String>> units = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    private final List<Element> applications = new ArrayList<Element>();
    // certificate (base64) -> Account, Account2, Status
    private final Map<String, String[]> registry = new HashMap<String, String[]>();
    private static final List<String> USER_ACTIONS = Arrays.asList("UpdateUserData", "UpdateUserDataEx", "DeleteUser",
        "DeleteUserEx", "Login", "ChangePassword", "QueryAccessRights", "QueryUnitByUserID", "UploadCertificate");

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/directory.xml");
        System.out.println("stand-in server on port " + args[0]);
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String dataFile) throws Exception {
        final StubServer stub = new StubServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (final String path : new String[] {"/ldap", "/VerifySign", "/UploadCertificate", "/QueryStatus"}) {
            server.createContext(path, exchange -> stub.serve(path, exchange));
        }
        server.start();
        return server;
    }

    private StubServer(String dataFile) throws Exception {
        Element root = new SAXBuilder().build(new File(dataFile)).getRootElement();
        adminID = root.getAttributeValue("AdminID");
        adminPassword = root.getAttributeValue("AdminPassword");
        rootID = root.getAttributeValue("RootID");
        for (Object o : root.getChildren("Unit")) units.put(((Element) o).getAttributeValue("ID"), attributes((Element) o));
        for (Object o : root.getChildren("User")) users.put(((Element) o).getAttributeValue("UserID"), attributes((Element) o));
        for (Object o : root.getChildren("Application")) applications.add((Element) o);
    }

    private static Map<String, String> attributes(Element el) {
        Map<String, String> fields = new HashMap<String, String>();
        for (Object o : el.getAttributes()) fields.put(((Attribute) o).getName(), ((Attribute) o).getValue());
        return fields;
    }

    private synchronized void serve(String path, HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // the client sends its form in ISO-8859-1
            Map<String, String> p = new HashMap<String, String>();
            for (String pair : body.toString("ISO-8859-1").split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) p.put(URLDecoder.decode(kv[0], "ISO-8859-1"), URLDecoder.decode(kv[1], "ISO-8859-1"));
            }
            String reply = path.equals("/ldap") ? ldap(p) : verifier(path, p);
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static String value(Map<String, String> fields, String name) {
        String v = fields == null ? null : fields.get(name);
        return v == null ? "" : v;
    }

    private static void setField(Map<String, String> user, String name, String value) throws Exception {
        if (name.equals("HexUserName")) {
            user.put("UserName", fromHex(value, "Big5"));
        } else {
            user.put(name, value);
        }
    }

    private static String fromHex(String hex, String charset) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(bytes, charset);
    }

    /** the unit and, when deep, every unit below it */
    private List<String> subtree(String unitID, boolean deep) {
        List<String> ids = new ArrayList<String>();
        ids.add(unitID);
        for (int i = 0; deep && i < ids.size(); i++) {
            for (Map.Entry<String, Map<String, String>> unit : units.entrySet()) {
                if (ids.get(i).equals(unit.getValue().get("Parent"))) ids.add(unit.getKey());
            }
        }
        return ids;
    }

    private static String records(List<Map<String, String>> rows, String first, String second) {
        StringBuffer sb = new StringBuffer();
        for (Map<String, String> row : rows) {
            if (sb.length() > 0) sb.append(';');
            sb.append(row.get(first)).append(',').append(value(row, second));
        }
        return sb.toString();
    }

    private List<Map<String, String>> usersOf(List<String> unitIDs, String userType, String signLevel) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> user : users.values()) {
            if (unitIDs.contains(user.get("OU")) && (userType.equals("") || userType.equals(user.get("UserType")))
                    && (signLevel == null || signLevel.equals(user.get("SignLevel")) && !value(user, "TmpPosition").equals(""))) {
                rows.add(user);
            }
        }
        return rows;
    }

    /** a copy of the application, with only the roles that userID is a member of unless userID is null */
    private static Element application(Element app, String userID) {
        Element copy = (Element) app.clone();
        for (Object o : new ArrayList<Object>(copy.getChildren("Role"))) {
            Element role = (Element) o;
            boolean member = userID == null;
            for (Object m : role.getChildren("Member")) member |= ((Element) m).getTextTrim().equals(userID);
            if (member) role.removeChildren("Member");
            else copy.removeContent(role);
        }
        return copy;
    }

    private Element findApplication(String cn) {
        for (Element app : applications) if (app.getChildTextTrim("CN").equals(cn)) return app;
        return null;
    }

    private Element employee(Map<String, String> user) {
        Map<String, String> unit = units.get(user.get("OU"));
        String[][] fields = {{"CN", value(user, "UserID")}, {"Description", value(user, "UserName")},
            {"Title", value(user, "Title")}, {"EMail", value(user, "Email")}, {"OUManager", value(unit, "Manager")},
            {"OUCN", value(user, "OU")}, {"UserType", value(user, "UserType")}, {"SignLevel", value(user, "SignLevel")},
            {"TmpPosition", value(user, "TmpPosition")}, {"SN", value(user, "UserName")}, {"Tel", value(user, "Tel")},
            {"TelEx", value(user, "TelEx")}, {"PID", value(user, "PID")}, {"Division", value(user, "Division")},
            {"Attribute1", value(user, "Attribute1")}, {"Attribute2", value(user, "Attribute2")},
            {"OUName", value(unit, "Name")}};
        Element employee = new Element("Employee");
        for (String[] field : fields) employee.addContent(new Element(field[0]).setText(field[1]));
        return employee;
    }

    private static String base64Xml(Element root) throws Exception {
        return Base64.getEncoder().encodeToString(new XMLOutputter().outputString(root).getBytes("UTF-8"));
    }

    private String ldap(Map<String, String> p) throws Exception {
        if (!adminID.equals(p.get("AdminID")) || !adminPassword.equals(p.get("AdminPassword"))) return "1;admin refused";
        if (p.containsKey("RootID") && !rootID.equals(p.get("RootID"))) return "2;no such root";
        String action = value(p, "Action"), id = value(p, "UserID"), unitID = value(p, "UnitID");
        Map<String, String> user = users.get(id);
        boolean deep = "2".equals(p.get("QueryType"));
        if (action.equals("AddUser") || action.equals("AddUserEx")) {
            if (user != null) return "3;user exists";
            users.put(id, user = new HashMap<String, String>());
        } else if (user == null && USER_ACTIONS.contains(action)) {
            return "2;no such user";
        }
        if (action.equals("AddUser") || action.equals("AddUserEx") || action.equals("UpdateUserData")) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().startsWith("Admin") && !e.getKey().equals("Action") && !e.getKey().equals("RootID")) {
                    setField(user, e.getKey(), e.getValue());
                }
            }
            return "0;";
        } else if (action.equals("UpdateUserDataEx")) {
            for (String pair : value(p, "Data").split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) setField(user, kv[0], kv[1]);
            }
            return "0;";
        } else if (action.equals("DeleteUser") || action.equals("DeleteUserEx")) {
            users.remove(id);
            return "0;";
        } else if (action.equals("Login") || action.equals("ChangePassword")) {
            String password = p.containsKey("OldPassword") ? p.get("OldPassword") : p.get("Password");
            if (!user.get("Password").equals(password)) return "4;wrong password";
            if (action.equals("ChangePassword")) user.put("Password", p.get("NewPassword"));
            return "0;";
        } else if (action.equals("QueryManager")) {
            Map<String, String> unit = units.get(p.get("OU"));
            return unit == null ? "2;no such unit" : "0;" + unit.get("Manager");
        } else if (action.equals("QueryAccessRights") || action.equals("QueryRoles")) {
            Element app = findApplication(value(p, "APID"));
            if (app == null) return "2;no such application";
            Element root = new Element("AccessRights");
            if (action.equals("QueryAccessRights")) root.addContent(employee(user));
            root.addContent(application(app, action.equals("QueryAccessRights") ? id : null));
            return "0;" + base64Xml(root);
        } else if (action.equals("QueryUnit")) {
            if (!units.containsKey(unitID)) return "2;no such unit";
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (String unit : subtree(unitID, deep)) rows.add(units.get(unit));
            return "0;" + records(rows, "ID", "Name");
        } else if (action.equals("QueryUnitByUserID")) {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            rows.add(units.get(user.get("OU")));
            return "0;" + records(rows, "ID", "Name");
        } else if (action.equals("QueryUserByUnitID") || action.equals("QueryUserByUnitName")) {
            for (Map<String, String> unit : units.values()) {
                if (unit.get("Name").equals(p.get("UnitName"))) unitID = unit.get("ID");
            }
            if (!units.containsKey(unitID)) return "2;no such unit";
            return "0;" + records(usersOf(subtree(unitID, deep), value(p, "UserType"), null), "UserID", "UserName");
        } else if (action.equals("QueryTmpPositionByUnitID")) {
            if (!units.containsKey(unitID)) return "2;no such unit";
            return "0;" + records(usersOf(subtree(unitID, false), "", value(p, "SignLevel")), "UserID", "TmpPosition");
        } else if (action.equals("VerifySign")) {
            P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();
            if (p7.VerifySign(0, 1, value(p, "Sign"), 1, 0, fromHex(value(p, "HexData"), "UTF-8"), "") != 0
                    || !p7.m_verifySignSignerCert.equals(p.get("Certificate"))) {
                return "6;signature refused";
            }
            return "0;";
        } else if (action.equals("UploadCertificate")) {
            registry.put(value(p, "Certificate"), new String[] {id, value(p, "Description"), value(p, "Status")});
            return "0;";
        }
        return "5;bad request";
    }

    private static String pairs(String[] namesAndValues) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (i > 0) sb.append('&');
            sb.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return sb.toString();
    }

    private String verifier(String path, Map<String, String> p) throws Exception {
        P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();
        if (p7.VerifySign(0, 1, value(p, "AToBCipher"), 0, 0, "", "") != 0) {
            return pairs(new String[] {"nRc", "6", "ErrorMsg", "signature refused"});
        }
        String cert = p7.m_verifySignSignerCert;
        String[] account = registry.get(cert);
        if (path.equals("/UploadCertificate")) {
            registry.put(cert, new String[] {value(p, "Account"), value(p, "Account2"), value(p, "Status")});
            return pairs(new String[] {"nRc", "0"});
        } else if (path.equals("/QueryStatus")) {
            if (account == null) return pairs(new String[] {"nRc", "2", "ErrorMsg", "certificate not registered"});
            return pairs(new String[] {"nRc", "0", "CertStatus", account[2]});
        }
        p7.InterGetCertInfo(cert, "");
        if (account == null) account = new String[] {"", "", ""};
        return pairs(new String[] {"nRc", "0", "VerifySignOutData", p7.m_verifySignOutData,
            "VerifySignSignerSubjectDN", p7.m_verifySignSignerSubjectDN,
            "VerifySignSignerRFC822", p7.m_verifySignSignerRFC822, "VerifySignSignerCert", cert,
            "VerifySignSignerCertHash", p7.m_verifySignSignerCertHash,
            "VerifySignSignerIssuerDN", p7.m_verifySignSignerIssuerDN,
            "VerifySignSignerSerial", String.valueOf(p7.m_verifySignSignerSerial),
            "VerifySignSignerHexSerial", p7.m_verifySignSignerHexSerial,
            "VerifySignSignerValidFromDate", p7.m_szSigNotBefore, "VerifySignSignerValidToDate", p7.m_szSigNotAfter,
            "VerifySignSignerMoicaSDA", p7.m_verifySignSignerMoicaSDA, "VerifySignSignerMoicaCN", p7.m_szSigCommonName,
            "Account", account[0], "Account2", account[1]});
    }
}
