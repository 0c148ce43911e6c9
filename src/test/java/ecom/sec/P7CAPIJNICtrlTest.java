/*
 * Exercises P7CAPIJNICtrl: most methods return 0 on success and a non-zero code otherwise, and
 * leave their results in public m_ fields that the tests read after the call. Signing is checked
 * both with the content inside the signature and with the content handed to VerifySign; then come
 * enveloping, data-type detection, certificate details, symmetric encryption, hashing and the key
 * store. Certificates are taken from the store under the names Alice and Bob, whose subject names
 * are ALICE and BOB. Other test classes reuse those constants and tamper.
 */
package ecom.sec;

import static org.junit.Assert.*;

import org.junit.Test;

/** Runs against the stand-in library of stubs/native and the key store that its build makes. */
public class P7CAPIJNICtrlTest {
    static final String ALICE = "CN=Alice,O=Test Agency,C=TW";
    static final String BOB = "CN=Bob,O=Test Agency,C=TW";
    private final P7CAPIJNICtrl p7 = new P7CAPIJNICtrl();

    /** changes one character of the signature value, which ends the DER */
    static String tamper(String signed) {
        // Ten characters from the end falls inside the signature value; swapping A and B means the
        // character always changes, whatever it was.
        int i = signed.length() - 10;
        return signed.substring(0, i) + (signed.charAt(i) == 'A' ? 'B' : 'A') + signed.substring(i + 1);
    }

    @Test
    public void signAttachedThenVerifyGivesContentAndSigner() {
        // The signed text ends up in m_generateSignOutData and its length in
        // m_generateSignOutDataLen.
        assertEquals(0, p7.GenerateSign("公文 text", 0, ALICE, 1, 0, 2, ""));
        String signed = p7.m_generateSignOutData;
        assertEquals(signed.length(), p7.m_generateSignOutDataLen);

        // A fourth argument of 0 with empty content takes the content from inside the signature;
        // the last argument names the signer that must match.
        assertEquals(0, p7.VerifySign(0, 1, signed, 0, 2, "", ALICE));
        assertEquals("公文 text", p7.m_verifySignOutData);
        assertEquals(ALICE, p7.m_verifySignSignerSubjectDN);
        assertEquals(ALICE, p7.m_verifySignSignerIssuerDN);
        assertEquals("alice@example.com", p7.m_verifySignSignerRFC822);
        // 1001 is 0x3E9, so the hex serial is padded to four digits as "03E9".
        assertEquals(1001, p7.m_verifySignSignerSerial);
        assertEquals("03E9", p7.m_verifySignSignerHexSerial);
        assertEquals(p7.GetBase64CertFromStore(0, "MY", "Alice"), p7.m_verifySignSignerCert);
        // A 40-character hash string, which read as hex is 20 bytes.
        assertEquals(40, p7.m_verifySignSignerCertHash.length());
        assertEquals("", p7.m_verifySignSignerMoicaSDA);
        assertTrue(p7.m_verifySignSignerSignature.length() > 300);
        // another signer required, or a changed signature, is refused
        assertTrue(p7.VerifySign(0, 1, signed, 0, 2, "", BOB) != 0);
        // An empty required signer adds no signer check, so this refusal comes from the altered
        // signature alone.
        assertTrue(p7.VerifySign(0, 1, tamper(signed), 0, 2, "", "") != 0);
    }

    @Test
    public void detachedSignatureWithoutCertificateVerifiesOnlyOverItsContent() {
        assertEquals(0, p7.GenerateSign("detached", 0, BOB, 0, 1, 1, ""));
        String signed = p7.m_generateSignOutData;
        // Here the content must be supplied: with 1 as the fourth argument, the seventh argument
        // is the content, and changed or empty content is refused.
        assertEquals(0, p7.VerifySign(0, 1, signed, 1, 1, "detached", ""));
        assertEquals(BOB, p7.m_verifySignSignerSubjectDN);
        assertTrue(p7.VerifySign(0, 1, signed, 1, 1, "changed", "") != 0);
        assertTrue(p7.VerifySign(0, 1, signed, 1, 1, "", "") != 0);
        // A subject that is not in the store cannot sign.
        assertTrue(p7.GenerateSign("x", 0, "CN=Nobody", 1, 0, 2, "") != 0);
    }

    @Test
    public void envelopeThenExtractGivesPlaintextAndKey() {
        String bobCert = p7.GetBase64CertFromStore(0, "MY", "Bob");
        // Bob becomes the recipient through his base64 certificate.
        assertEquals(0, p7.GenerateEnvelope("", "機密 data", "", 1, bobCert, 0, 0, 2, ""));
        String envelope = p7.m_generateEnvelopeOutData;
        // Extracting with Bob's certificate gives back the plaintext and, as text, the key that
        // encrypted it.
        assertEquals(0, p7.ExtractEnvelope(envelope, 0, 3, "", 1, 0, bobCert));
        assertEquals("機密 data", p7.m_extractEnvelopeOutData);
        // 64 characters here against 48 in the triple-DES case below; read as hex, these are a
        // 32-byte and a 24-byte key.
        assertEquals(64, p7.m_extractEncKey.length());
        // not a recipient
        assertTrue(p7.ExtractEnvelope(envelope, 0, 3, "alice@example.com", 1, 0, "") != 0);

        // recipient from the store by e-mail, triple DES
        assertEquals(0, p7.GenerateEnvelope("alice@example.com", "3des", "", 0, "", 0, 0, 1, ""));
        // Here the recipient is found in the store by e-mail on both sides, instead of by
        // certificate.
        assertEquals(0, p7.ExtractEnvelope(p7.m_generateEnvelopeOutData, 0, 3, "alice@example.com", 0, 0, ""));
        assertEquals("3des", p7.m_extractEnvelopeOutData);
        assertEquals(48, p7.m_extractEncKey.length());
    }

    @Test
    public void identifyDataType() {
        p7.GenerateSign("x", 0, ALICE, 1, 0, 2, "");
        // With 0 as the expected type, any type is accepted and the one found is reported: 2 for
        // signed data.
        assertEquals(0, p7.IdentifyDataType(0, p7.m_generateSignOutData, 0));
        assertEquals(2, p7.m_identifyDataTypeDataType);
        p7.GenerateEnvelope("", "x", ALICE, 0, "", 0, 0, 2, "");
        // An envelope reports type 3; asking for 2 on the same data fails.
        assertEquals(0, p7.IdentifyDataType(0, p7.m_generateEnvelopeOutData, 3));
        assertEquals(3, p7.m_identifyDataTypeDataType);
        assertTrue(p7.IdentifyDataType(0, p7.m_generateEnvelopeOutData, 2) != 0);
        // Input of neither type is refused.
        assertTrue(p7.IdentifyDataType(0, "bm90IHBrY3M3", 0) != 0);
    }

    @Test
    public void certificateInfoAndItems() {
        String alice = p7.GetBase64CertFromStore(0, "MY", "Alice");
        String bob = p7.GetBase64CertFromStore(0, "MY", "Bob");
        // An unknown name gives an empty string rather than null.
        assertEquals("", p7.GetBase64CertFromStore(0, "MY", "Nobody"));
        // The first certificate fills the signer (Sig) fields and the second fills the recipient
        // (Dec) fields.
        assertEquals(0, p7.InterGetCertInfo(alice, bob));
        assertEquals("Alice", p7.m_szSigCommonName);
        assertEquals("Alice", p7.m_signerCN);
        assertEquals("Bob", p7.m_szDecCommonName);
        assertEquals("Bob", p7.m_recipientCN);
        assertEquals("alice-id", p7.m_szSigAlterName3);
        assertEquals("bob@example.com", p7.m_szDecRFC822);
        // Dates have the fixed-width form yyyy/MM/dd HH:mm:ss, so the plain string comparison on
        // the next line orders them in time.
        assertTrue(p7.m_szSigNotBefore.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(p7.m_szDecNotAfter.compareTo(p7.m_szDecNotBefore) > 0);
        // digitalSignature (0x80) and keyEncipherment (0x20)
        assertEquals(0xA0, p7.m_signerKU);
        assertEquals(0xA0, p7.m_recipientKU);
        // Input that is not a certificate gives a non-zero code.
        assertTrue(p7.InterGetCertInfo("bm90IGEgY2VydA==", "") != 0);

        // Items 1 and 2 both return BOB; 3 returns the hex serial, 1002 as "03EA"; 4 and 5 return
        // the validity dates in the format above; 6 returns the common name, 7 the e-mail address,
        // and 9 returns "".
        assertEquals(BOB, p7.GetCertItemFromB64Cert(bob, 1));
        assertEquals(BOB, p7.GetCertItemFromB64Cert(bob, 2));
        assertEquals("03EA", p7.GetCertItemFromB64Cert(bob, 3));
        assertEquals(p7.m_szDecNotBefore, p7.GetCertItemFromB64Cert(bob, 4));
        assertEquals(p7.m_szDecNotAfter, p7.GetCertItemFromB64Cert(bob, 5));
        assertEquals("Bob", p7.GetCertItemFromB64Cert(bob, 6));
        assertEquals("bob@example.com", p7.GetCertItemFromB64Cert(bob, 7));
        assertEquals("", p7.GetCertItemFromB64Cert(bob, 9));
    }

    @Test
    public void symmetricEncryptThenDecrypt() {
        // 1 encrypts into m_szEncData and 0 decrypts into m_szDecData; the last argument matches
        // the password length, 4 for "pass" and 5 for "wrong".
        assertEquals(0, p7.SymmtericOperation(1, 2, "明文 text", 0, "pass", 4));
        String enc = p7.m_szEncData;
        assertEquals(0, p7.SymmtericOperation(0, 2, enc, 0, "pass", 4));
        assertEquals("明文 text", p7.m_szDecData);
        // Cleared so that plaintext left by the previous call cannot satisfy the next check; a
        // wrong password must either fail or yield different text.
        p7.m_szDecData = "";
        assertTrue(p7.SymmtericOperation(0, 2, enc, 0, "wrong", 5) != 0 || !p7.m_szDecData.equals("明文 text"));
    }

    @Test
    public void hashOfKnownInput() {
        // Digests come as upper-case hex, 40 characters for type 1 and 64 for type 2; the last
        // argument is the input length, 3 for "abc".
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", p7.GenerateHash(1, "abc", 3));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", p7.GenerateHash(2, "abc", 3));
    }

    @Test
    public void storeUserCountAndLogon() {
        assertEquals(0, p7.InterGetDBUserList("MY", ""));
        // The MY store holds two users here, Alice and Bob.
        assertEquals(2, p7.m_getDBUserListTotalCount);
        assertTrue(p7.InterGetDBUserList("NoSuchStore", "") != 0);
        assertEquals(0, p7.MyLogonUser("root", "", "", 0));
        assertTrue(p7.MyLogonUser("no-such-account", "", "", 0) != 0);
        assertEquals(0, p7.ReverToSelf());
    }
}
