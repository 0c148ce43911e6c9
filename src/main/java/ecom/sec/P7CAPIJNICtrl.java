/*
 * Java side of a JNI bridge: every method is native, with its body in the P7CAPIJNICtrl library,
 * and the public fields carry names matching those calls. The library is loaded once when the
 * class initializes, before any instance can exist. The class holds no Java logic, and every field
 * starts as an empty string or zero.
 */
package ecom.sec;

public class P7CAPIJNICtrl {

    /**
     * Does nothing; all state comes from field initializers, and the static block has already
     * loaded the library by the time this runs.
     */
    public P7CAPIJNICtrl() {
    };

    /**
     * Has no Java body: the loaded library must export a function whose JNI name matches this
     * class and method, or the first call throws UnsatisfiedLinkError.
     */
    public native int MyLogonUser(String lpszUsername, String lpszDomain, String lpszPassword, long phToken);

    public native int ReverToSelf();

    //  外部元件宣告 GenerateSignData
    public native int GenerateSign(String szPlainText, int nPlainTextLen, String szSignerSubjectDN,
            int bIncludeCert, int nSignedType, int nDigestAlgID, String szSignedData);

    /**
     * P7加密後傳出的簽章資料
     */
    public String m_generateSignOutData = "";
    /**
     * P7加密後傳出的簽章資料的長度
     */
    public int m_generateSignOutDataLen = 0;

    //  外部元件宣告 VerifySignData
    public native int VerifySign(int nSignedDataLen, int bEncoded, String szSignedData, int nSignedType,
            int nDigestAlgID, String szDetachContent, String szSignerCertSubjectDN);
    /**
     * P7加密後傳出的明文資料
     */
    public String m_verifySignOutData = "";
    /**
     * P7加密後傳出的明文資料的長度
     */
    public int m_verifySignOutDataLen = 0;
    /**
     * P7加密後傳出的簽署者RFC822 Name的驗證結果資料
     */
    public String m_verifySignSignerSignature = "";
    /**
     * P7加密後傳出的簽署者RFC822 Name的驗證結果資料的長度
     */
    public int m_verifySignSignerSignatureLen = 0;

    //  外部元件宣告 GenerateEnvelope
    public native int GenerateEnvelope(String szRFC822, String szEncryptData, String szInCertSubjectDN,
            int nCertCount, String szInCert, int bIncludeCert, int nDigestAlgID,
            int nContEncodingID, String szEnvelopeInOut);
    /**
     * P7加密後傳出的加密資料
     */
    public String m_generateEnvelopeOutData = "";
    /**
     * P7加密後傳出的加密資料的長度
     */
    public int m_generateEnvelopeOutDataLen = 0;

    //  外部元件宣告 ExtractEnvelopeData
    public native int ExtractEnvelope(String szEnvelopeInOut, int nEnvelopeInOutLen, int nEnvelopeType,
            String szRFC822, int nCertCount, int bUseDBCert, String szRecvCert);
    /**
     * P7解密後傳出的明文資料
     */
    public String m_extractEnvelopeOutData = "";
    /**
     * P7解密後傳出的明文資料的長度
     */
    public int m_extractEnvelopeOutDataLen = 0;
    /**
     * P7解密後傳出的對稱加密金鑰資料
     */
    public String m_extractEncKey = "";
    /**
     * P7解密後傳出的對稱加密金鑰資料的長度
     */
    public int m_extractEncKeyLen = 0;

    //  外部元件宣告 IdentifyDataType
    public native int IdentifyDataType(int szInLen, String szIn, int nPKCS7Type);
    public int m_identifyDataTypeDataType = 0;

    //  外部元件宣告 GetDBUserList
    public native int InterGetDBUserList(String szDC, String szUserList);
    public int m_getDBUserListTotalCount = 0;

    //  外部元件宣告 GetCertInfo
    public native int InterGetCertInfo(String szSigCert, String szDecCert);
    /**
     * Returns a String directly rather than an int, unlike most calls here.
     */
    public native String GetCertItemFromB64Cert(String szInB64Cert, int nItemType);
    /**
     * These fields share the defaults of the rest, empty string or 0, so a value read before any
     * native call looks the same as a real empty or zero result.
     */
    public String m_recipientCN = "";
    public int m_recipientKU = 0;
    public int m_signerKU = 0;
    /**
     * 解密者使用憑證的CN
     */
    public String m_signerCN = "";
    /**
     * Every field is a plain public instance field with no synchronization, so threads that need
     * separate results should each use their own instance.
     */
    public String m_verifySignSignerRFC822 = "";
    /**
     * 簽署者使用憑證的SubjectDN
     */
    public String m_verifySignSignerSubjectDN = "";
    public String m_verifySignSignerCert = "";
    public String m_verifySignSignerCertHash = "";
    /**
     * 簽署者使用憑證的IssuerDN
     */
    public String m_verifySignSignerIssuerDN = "";
    public int m_verifySignSignerSerial = 0;
    /**
     * 簽署者使用憑證的Subject Directory Attributes
     */
    public String m_verifySignSignerMoicaSDA = "";
    public String m_verifySignSignerHexSerial = "";
    /**
     * 簽章資料的簽署者憑證的Common Name
     */
    public String m_szSigCommonName = "";
    /**
     * 加密資料的接收者憑證的Common Name
     */
    public String m_szDecCommonName = "";
    /**
     * 簽章資料的簽署者憑證的Alternative Name3
     */
    public String m_szSigAlterName3 = "";
    /**
     * 加密資料的接收者憑證的Alternative Name3
     */
    public String m_szDecAlterName3 = "";
    /**
     * 簽章資料的簽署者憑證的RFC822 Name
     */
    public String m_szSigRFC822 = "";
    /**
     * 加密資料的接收者憑證的RFC822 Name
     */
    public String m_szDecRFC822 = "";
    /**
     * 簽章資料的簽署者憑證的有效起日
     */
    public String m_szSigNotBefore = "";
    /**
     * 加密資料的接收者憑證的有效起日
     */
    public String m_szDecNotBefore = "";
    /**
     * 簽章資料的簽署者憑證的有效迄日
     */
    public String m_szSigNotAfter = "";
    /**
     * 加密資料的接收者憑證的有效迄日
     */
    public String m_szDecNotAfter = "";
    /**
     * P7加密後傳出的加密資料
     */
    public String m_szEncData = "";
    /**
     * P7加密後傳出的加密資料的長度
     */
    public int m_nEncDataLen = 0;
    /**
     * P7解密後傳出的明文資料
     */
    public String m_szDecData = "";
    /**
     * P7解密後傳出的明文資料的長度
     */
    public int m_nDecDataLen = 0;

    //  外部元件宣告 GetCertByCN
    public native String GetBase64CertFromStore(int nLocation, String szStoreName, String szCertCN);
    //  外部元件宣告 SymmtericOperation
    public native int SymmtericOperation(int bEnc, int algType, String szData, int nDataLen, String szPwd, int nPwdLen);
    //  外部元件宣告 GenerateHash
    public native String GenerateHash(int algType, String szData, int nDataLen);

    /**
     * 載入 P7CAPIJNICtrl 原生程式庫, 類別載入時執行
     */
    static {
        // Runs once at class initialization. System.loadLibrary maps the name to a platform file
        // such as libP7CAPIJNICtrl.so or P7CAPIJNICtrl.dll on java.library.path and throws
        // UnsatisfiedLinkError if none is found, so the class cannot be used without it.
        System.loadLibrary("P7CAPIJNICtrl");
    }
}
