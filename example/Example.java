/*
 * Example of the library's use, run against the stand-in server (see README.md): logs in and checks
 * an access right through mwServerLDAP, signs a text with P7CAPIJNICtrl, has mwServerHTTP verify it
 * and OCSPClient query the status of its signer's certificate.
 */
import ecom.sec.OCSPClient;
import ecom.sec.P7CAPIJNICtrl;
import ecom.sec.mwServerHTTP;
import ecom.sec.mwServerLDAP;

public class Example {
    public static void main(String[] args) {
        String base = args.length > 0 ? args[0] : "http://127.0.0.1:8080";

        mwServerLDAP ldap = new mwServerLDAP();
        ldap.Init("admin", "admin123", base + "/ldap");
        System.out.println("Login u003: " + ldap.Login("u003", "pw003"));
        ldap.QueryAccessRights("DOC", "u003");
        System.out.println("u003 may ADD in DOC/Draft: " + ldap.CheckUserAccessRights("DOC", "Draft", "ADD"));

        P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();
        p7.GenerateSign("公文 approved", 0, "CN=Alice,O=Test Agency,C=TW", 1, 0, 2, "");
        String signed = p7.m_generateSignOutData;

        mwServerHTTP http = new mwServerHTTP();
        int rc = http.VerifySign(base + "/VerifySign", signed, "DOC", "127.0.0.1");
        System.out.println("VerifySign: " + rc + ", content: " + http.getVerifySignOutData()
            + ", signer: " + http.getVerifySignSignerSubjectDN());

        // the status server knows a certificate once it is registered
        http.UploadCertificate(base + "/UploadCertificate", signed, "alice", "A0001", 0);
        OCSPClient ocsp = new OCSPClient();
        rc = ocsp.QueryStatus(base + "/QueryStatus", signed, "DOC", "127.0.0.1");
        System.out.println("QueryStatus: " + rc + ", status: " + ocsp.getCertStatus());
    }
}
