/*
 * Stand-in for the native PKCS#7 library that ecom.sec.P7CAPIJNICtrl loads: every native of the
 * class, done with OpenSSL on a folder key store (shared/STUBS.md section 1). MyLogonUser and
 * ReverToSelf stand in for the operating system's logon. Built by stubs/native/build.sh.
 *
 * Key store: one folder a store name under $P7CAPI_STORE, each .pem file in it a certificate
 * followed by its private key.
 * Binary data is base64 of DER; results go into the object's public m_* fields.
 */
#include <jni.h>
#include <dirent.h>
#include <pwd.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/x509v3.h>

#define OWN_STORE "MY"

/* items of cert_item: 0 base64 certificate, then GetCertItemFromB64Cert's 1..7, 8 AlterName3 */
enum { B64CERT, SUBJECT, ISSUER, HEXSERIAL, NOTBEFORE, NOTAFTER, COMMONNAME, EMAIL, ALTERNAME3 };

static char *str_of(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (s == NULL)
        return strdup("");
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* takes ownership of value */
static void set_str(JNIEnv *env, jobject obj, const char *field, char *value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
    free(value);
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "I");
    (*env)->SetIntField(env, obj, id, value);
}

static jstring new_str(JNIEnv *env, char *value)
{
    jstring s = (*env)->NewStringUTF(env, value ? value : "");
    free(value);
    return s;
}

static char *b64(const unsigned char *data, int len)
{
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) out, data, len);
    return out;
}

static unsigned char *unb64(const char *s, int *len)
{
    int n = strlen(s);
    unsigned char *out = malloc(3 * (n / 4) + 1);
    if (n == 0 || (*len = EVP_DecodeBlock(out, (const unsigned char *) s, n)) < 0) {
        free(out);
        return NULL;
    }
    while (n > 0 && s[n - 1] == '=') {
        n--;
        (*len)--;
    }
    return out;
}

static char *hex(const unsigned char *data, int len)
{
    char *out = malloc(2 * len + 1);
    int i;
    for (i = 0; i < len; i++)
        sprintf(out + 2 * i, "%02X", data[i]);
    out[2 * len] = 0;
    return out;
}

/* the bytes written to a memory BIO, as a string; frees the BIO */
static char *bio_str(BIO *bio, int *len)
{
    char *data;
    long n = BIO_get_mem_data(bio, &data);
    char *out = malloc(n + 1);
    memcpy(out, data, n);
    out[n] = 0;
    if (len)
        *len = n;
    BIO_free(bio);
    return out;
}

static const EVP_MD *md_of(int alg) { return alg == 1 ? EVP_sha1() : EVP_sha256(); }

static const EVP_CIPHER *cipher_of(int alg) { return alg == 1 ? EVP_des_ede3_cbc() : EVP_aes_256_cbc(); }

static X509 *cert_of(const char *s)
{
    int len;
    unsigned char *der = unb64(s, &len);
    const unsigned char *p = der;
    X509 *x = der ? d2i_X509(NULL, &p, len) : NULL;
    free(der);
    return x;
}

static PKCS7 *p7_of(const char *s)
{
    int len;
    unsigned char *der = unb64(s, &len);
    const unsigned char *p = der;
    PKCS7 *p7 = der ? d2i_PKCS7(NULL, &p, len) : NULL;
    free(der);
    return p7;
}

static char *p7_b64(PKCS7 *p7)
{
    unsigned char *der = NULL;
    int len = i2d_PKCS7(p7, &der);
    char *out = len > 0 ? b64(der, len) : NULL;
    OPENSSL_free(der);
    return out;
}

static char *time_str(const ASN1_TIME *t)
{
    struct tm tm;
    char *out = malloc(20);
    if (!ASN1_TIME_to_tm(t, &tm))
        tm = (struct tm) {0};
    strftime(out, 20, "%Y/%m/%d %H:%M:%S", &tm);
    return out;
}

static char *name_str(const X509_NAME *name)
{
    BIO *bio = BIO_new(BIO_s_mem());
    X509_NAME_print_ex(bio, name, 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB);
    return bio_str(bio, NULL);
}

static char *cert_item(X509 *x, int item)
{
    unsigned char *der = NULL;
    char buf[256] = "";
    char *out;
    int len;
    BIGNUM *bn;
    STACK_OF(OPENSSL_STRING) *emails;
    GENERAL_NAMES *alt;
    GENERAL_NAME *gn;

    switch (item) {
    case B64CERT:
        len = i2d_X509(x, &der);
        out = b64(der, len);
        OPENSSL_free(der);
        return out;
    case SUBJECT:
        return name_str(X509_get_subject_name(x));
    case ISSUER:
        return name_str(X509_get_issuer_name(x));
    case HEXSERIAL:
        bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
        der = (unsigned char *) BN_bn2hex(bn);
        out = strdup((char *) der);
        OPENSSL_free(der);
        BN_free(bn);
        return out;
    case NOTBEFORE:
        return time_str(X509_get0_notBefore(x));
    case NOTAFTER:
        return time_str(X509_get0_notAfter(x));
    case COMMONNAME:
        X509_NAME_get_text_by_NID(X509_get_subject_name(x), NID_commonName, buf, sizeof buf);
        return strdup(buf);
    case EMAIL:
        emails = X509_get1_email(x);
        out = strdup(sk_OPENSSL_STRING_num(emails) > 0 ? sk_OPENSSL_STRING_value(emails, 0) : "");
        X509_email_free(emails);
        return out;
    case ALTERNAME3:
        alt = X509_get_ext_d2i(x, NID_subject_alt_name, NULL, NULL);
        gn = sk_GENERAL_NAME_num(alt) > 2 ? sk_GENERAL_NAME_value(alt, 2) : NULL;
        if (gn && (gn->type == GEN_EMAIL || gn->type == GEN_DNS || gn->type == GEN_URI))
            snprintf(buf, sizeof buf, "%.*s", ASN1_STRING_length(gn->d.ia5),
                     (const char *) ASN1_STRING_get0_data(gn->d.ia5));
        GENERAL_NAMES_free(alt);
        return strdup(buf);
    }
    return strdup("");
}

/*
 * Reads the store's certificates. With want, finds the first whose cert_item(item) equals it and
 * hands out its certificate and (if key) its private key; returns 1 when found, else 0. Without
 * want, counts them all and pushes each onto all if given. Returns -1 when the store is absent.
 */
static int store_find(const char *store, int item, const char *want, X509 **cert, EVP_PKEY **key,
                      STACK_OF(X509) *all)
{
    const char *root = getenv("P7CAPI_STORE");
    char path[4096];
    struct dirent *ent;
    DIR *dir;
    int count = 0;

    snprintf(path, sizeof path, "%s/%s", root ? root : ".", store);
    if ((dir = opendir(path)) == NULL)
        return -1;
    while ((ent = readdir(dir)) != NULL) {
        size_t n = strlen(ent->d_name);
        BIO *bio;
        X509 *x;
        char *value;
        if (n < 5 || strcmp(ent->d_name + n - 4, ".pem") != 0)
            continue;
        snprintf(path, sizeof path, "%s/%s/%s", root ? root : ".", store, ent->d_name);
        if ((bio = BIO_new_file(path, "r")) == NULL)
            continue;
        if ((x = PEM_read_bio_X509(bio, NULL, NULL, NULL)) != NULL) {
            if (want == NULL) {
                count++;
                if (all)
                    sk_X509_push(all, x);
                else
                    X509_free(x);
            } else {
                value = cert_item(x, item);
                if (strcmp(value, want) == 0 && count == 0) {
                    count = 1;
                    *cert = x;
                    if (key)
                        *key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
                } else {
                    X509_free(x);
                }
                free(value);
            }
        }
        BIO_free(bio);
    }
    closedir(dir);
    return count;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_MyLogonUser(JNIEnv *env, jobject obj, jstring user,
        jstring domain, jstring password, jlong token)
{
    char *name = str_of(env, user);
    int rc = getpwnam(name) ? 0 : 1;
    free(name);
    return rc;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_ReverToSelf(JNIEnv *env, jobject obj)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_GenerateSign(JNIEnv *env, jobject obj, jstring jText,
        jint len, jstring jDN, jint includeCert, jint signedType, jint digestAlg, jstring jOut)
{
    char *text = str_of(env, jText), *dn = str_of(env, jDN), *out = NULL;
    int flags = PKCS7_BINARY | PKCS7_PARTIAL | (signedType == 1 ? PKCS7_DETACHED : 0)
                | (includeCert ? 0 : PKCS7_NOCERTS);
    X509 *x = NULL;
    EVP_PKEY *key = NULL;
    BIO *in = BIO_new_mem_buf(text, -1);
    PKCS7 *p7 = NULL;
    int rc = 1;

    if (store_find(OWN_STORE, SUBJECT, dn, &x, &key, NULL) == 1 && key
            && (p7 = PKCS7_sign(NULL, NULL, NULL, in, flags)) != NULL
            && PKCS7_sign_add_signer(p7, x, key, md_of(digestAlg), flags)
            && PKCS7_final(p7, in, flags) && (out = p7_b64(p7)) != NULL) {
        set_int(env, obj, "m_generateSignOutDataLen", strlen(out));
        set_str(env, obj, "m_generateSignOutData", out);
        rc = 0;
    }
    PKCS7_free(p7);
    BIO_free(in);
    X509_free(x);
    EVP_PKEY_free(key);
    free(text);
    free(dn);
    return rc;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_VerifySign(JNIEnv *env, jobject obj, jint len,
        jint encoded, jstring jSigned, jint signedType, jint digestAlg, jstring jDetach, jstring jDN)
{
    char *sig = str_of(env, jSigned), *detach = str_of(env, jDetach), *dn = str_of(env, jDN);
    char *subject = NULL, *content;
    STACK_OF(X509) *all = sk_X509_new_null(), *signers = NULL;
    BIO *in = *detach ? BIO_new_mem_buf(detach, -1) : NULL, *out = BIO_new(BIO_s_mem());
    PKCS7 *p7 = p7_of(sig);
    X509 *x = NULL;
    int rc = 1, n, sdaIdx;
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen;
    ASN1_OCTET_STRING *value;

    store_find(OWN_STORE, 0, NULL, NULL, NULL, all);
    if (p7 && PKCS7_type_is_signed(p7)
            && PKCS7_verify(p7, all, NULL, in, out, PKCS7_NOVERIFY | PKCS7_BINARY) == 1
            && (signers = PKCS7_get0_signers(p7, all, 0)) != NULL
            && (x = sk_X509_value(signers, 0)) != NULL
            && (!*dn || strcmp(dn, subject = cert_item(x, SUBJECT)) == 0)) {
        content = bio_str(out, &n);
        out = NULL;
        set_str(env, obj, "m_verifySignOutData", content);
        set_int(env, obj, "m_verifySignOutDataLen", n);
        set_str(env, obj, "m_verifySignSignerSubjectDN", cert_item(x, SUBJECT));
        set_str(env, obj, "m_verifySignSignerIssuerDN", cert_item(x, ISSUER));
        set_str(env, obj, "m_verifySignSignerRFC822", cert_item(x, EMAIL));
        set_str(env, obj, "m_verifySignSignerCert", cert_item(x, B64CERT));
        X509_digest(x, EVP_sha1(), md, &mdLen);
        set_str(env, obj, "m_verifySignSignerCertHash", hex(md, mdLen));
        set_int(env, obj, "m_verifySignSignerSerial", ASN1_INTEGER_get(X509_get0_serialNumber(x)));
        set_str(env, obj, "m_verifySignSignerHexSerial", cert_item(x, HEXSERIAL));
        sdaIdx = X509_get_ext_by_NID(x, NID_subject_directory_attributes, -1);
        value = sdaIdx < 0 ? NULL : X509_EXTENSION_get_data(X509_get_ext(x, sdaIdx));
        set_str(env, obj, "m_verifySignSignerMoicaSDA",
                value ? b64(ASN1_STRING_get0_data(value), ASN1_STRING_length(value)) : strdup(""));
        value = sk_PKCS7_SIGNER_INFO_value(PKCS7_get_signer_info(p7), 0)->enc_digest;
        content = b64(ASN1_STRING_get0_data(value), ASN1_STRING_length(value));
        set_int(env, obj, "m_verifySignSignerSignatureLen", strlen(content));
        set_str(env, obj, "m_verifySignSignerSignature", content);
        rc = 0;
    }
    sk_X509_free(signers);
    sk_X509_pop_free(all, X509_free);
    PKCS7_free(p7);
    BIO_free(in);
    BIO_free(out);
    free(subject);
    free(sig);
    free(detach);
    free(dn);
    return rc;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_GenerateEnvelope(JNIEnv *env, jobject obj,
        jstring jRFC822, jstring jData, jstring jDN, jint certCount, jstring jInCert, jint includeCert,
        jint digestAlg, jint contEncoding, jstring jOut)
{
    char *rfc822 = str_of(env, jRFC822), *data = str_of(env, jData), *dn = str_of(env, jDN);
    char *inCert = str_of(env, jInCert), *tok, *out = NULL;
    STACK_OF(X509) *certs = sk_X509_new_null();
    BIO *in = BIO_new_mem_buf(data, -1);
    PKCS7 *p7 = NULL;
    X509 *x = NULL;
    int rc = 1;

    for (tok = strtok(inCert, ";"); tok; tok = strtok(NULL, ";"))
        if ((x = cert_of(tok)) != NULL)
            sk_X509_push(certs, x);
    if (!*inCert && store_find(OWN_STORE, *dn ? SUBJECT : EMAIL, *dn ? dn : rfc822, &x, NULL, NULL) == 1)
        sk_X509_push(certs, x);
    if (sk_X509_num(certs) > 0
            && (p7 = PKCS7_encrypt(certs, in, cipher_of(contEncoding), PKCS7_BINARY)) != NULL
            && (out = p7_b64(p7)) != NULL) {
        set_int(env, obj, "m_generateEnvelopeOutDataLen", strlen(out));
        set_str(env, obj, "m_generateEnvelopeOutData", out);
        rc = 0;
    }
    sk_X509_pop_free(certs, X509_free);
    PKCS7_free(p7);
    BIO_free(in);
    free(rfc822);
    free(data);
    free(dn);
    free(inCert);
    return rc;
}

/* the content-encryption key that x's recipient info carries, hex; NULL if none */
static char *recipient_key(PKCS7 *p7, X509 *x, EVP_PKEY *key)
{
    STACK_OF(PKCS7_RECIP_INFO) *infos = p7->d.enveloped->recipientinfo;
    unsigned char cek[1024];
    size_t len = sizeof cek;
    char *out = NULL;
    int i;

    for (i = 0; i < sk_PKCS7_RECIP_INFO_num(infos) && !out; i++) {
        PKCS7_RECIP_INFO *ri = sk_PKCS7_RECIP_INFO_value(infos, i);
        EVP_PKEY_CTX *ctx;
        if (ASN1_INTEGER_cmp(ri->issuer_and_serial->serial, X509_get0_serialNumber(x)) != 0
                || X509_NAME_cmp(ri->issuer_and_serial->issuer, X509_get_issuer_name(x)) != 0)
            continue;
        ctx = EVP_PKEY_CTX_new(key, NULL);
        if (EVP_PKEY_decrypt_init(ctx) > 0
                && EVP_PKEY_decrypt(ctx, cek, &len, ASN1_STRING_get0_data(ri->enc_key),
                                    ASN1_STRING_length(ri->enc_key)) > 0)
            out = hex(cek, len);
        EVP_PKEY_CTX_free(ctx);
    }
    return out;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_ExtractEnvelope(JNIEnv *env, jobject obj,
        jstring jEnvelope, jint len, jint envelopeType, jstring jRFC822, jint certCount, jint useDBCert,
        jstring jRecvCert)
{
    char *envelope = str_of(env, jEnvelope), *rfc822 = str_of(env, jRFC822);
    char *recvCert = str_of(env, jRecvCert), *cek = NULL;
    PKCS7 *p7 = p7_of(envelope);
    BIO *out = BIO_new(BIO_s_mem());
    X509 *x = NULL;
    EVP_PKEY *key = NULL;
    int rc = 1, n;

    if (p7 && PKCS7_type_is_enveloped(p7)
            && store_find(OWN_STORE, *recvCert ? B64CERT : EMAIL, *recvCert ? recvCert : rfc822,
                          &x, &key, NULL) == 1 && key
            && PKCS7_decrypt(p7, key, x, out, PKCS7_BINARY) == 1
            && (cek = recipient_key(p7, x, key)) != NULL) {
        set_int(env, obj, "m_extractEncKeyLen", strlen(cek));
        set_str(env, obj, "m_extractEncKey", cek);
        set_str(env, obj, "m_extractEnvelopeOutData", bio_str(out, &n));
        set_int(env, obj, "m_extractEnvelopeOutDataLen", n);
        out = NULL;
        rc = 0;
    }
    BIO_free(out);
    PKCS7_free(p7);
    X509_free(x);
    EVP_PKEY_free(key);
    free(envelope);
    free(rfc822);
    free(recvCert);
    return rc;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_IdentifyDataType(JNIEnv *env, jobject obj, jint len,
        jstring jIn, jint pkcs7Type)
{
    char *in = str_of(env, jIn), oid[80];
    PKCS7 *p7 = p7_of(in);
    int type = 0;

    free(in);
    if (p7 == NULL)
        return 1;
    OBJ_obj2txt(oid, sizeof oid, p7->type, 1);
    PKCS7_free(p7);
    if (strncmp(oid, "1.2.840.113549.1.7.", 19) != 0)
        return 1;
    type = atoi(oid + 19);
    set_int(env, obj, "m_identifyDataTypeDataType", type);
    return pkcs7Type != 0 && pkcs7Type != type ? 2 : 0;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_InterGetDBUserList(JNIEnv *env, jobject obj,
        jstring jDC, jstring jUserList)
{
    char *dc = str_of(env, jDC);
    int count = store_find(dc, 0, NULL, NULL, NULL, NULL);
    free(dc);
    if (count < 0)
        return 1;
    set_int(env, obj, "m_getDBUserListTotalCount", count);
    return 0;
}

/* the certificate fields of one side: who is "Sig" or "Dec", short "signer" or "recipient" */
static int cert_info(JNIEnv *env, jobject obj, jstring jCert, const char *who, const char *role)
{
    char *b64cert = str_of(env, jCert), field[40];
    X509 *x = *b64cert ? cert_of(b64cert) : NULL;
    int empty = !*b64cert;
    uint32_t ku;

    free(b64cert);
    if (empty)
        return 0;
    if (x == NULL)
        return 1;
    snprintf(field, sizeof field, "m_sz%sCommonName", who);
    set_str(env, obj, field, cert_item(x, COMMONNAME));
    snprintf(field, sizeof field, "m_sz%sAlterName3", who);
    set_str(env, obj, field, cert_item(x, ALTERNAME3));
    snprintf(field, sizeof field, "m_sz%sRFC822", who);
    set_str(env, obj, field, cert_item(x, EMAIL));
    snprintf(field, sizeof field, "m_sz%sNotBefore", who);
    set_str(env, obj, field, cert_item(x, NOTBEFORE));
    snprintf(field, sizeof field, "m_sz%sNotAfter", who);
    set_str(env, obj, field, cert_item(x, NOTAFTER));
    snprintf(field, sizeof field, "m_%sCN", role);
    set_str(env, obj, field, cert_item(x, COMMONNAME));
    ku = X509_get_extension_flags(x) & EXFLAG_KUSAGE ? X509_get_key_usage(x) : 0;
    snprintf(field, sizeof field, "m_%sKU", role);
    set_int(env, obj, field, ku);
    X509_free(x);
    return 0;
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_InterGetCertInfo(JNIEnv *env, jobject obj,
        jstring jSigCert, jstring jDecCert)
{
    return cert_info(env, obj, jSigCert, "Sig", "signer") | cert_info(env, obj, jDecCert, "Dec", "recipient");
}

JNIEXPORT jstring JNICALL Java_ecom_sec_P7CAPIJNICtrl_GetCertItemFromB64Cert(JNIEnv *env, jobject obj,
        jstring jCert, jint item)
{
    char *b64cert = str_of(env, jCert), *out = NULL;
    X509 *x = cert_of(b64cert);
    if (x && item >= SUBJECT && item <= EMAIL)
        out = cert_item(x, item);
    X509_free(x);
    free(b64cert);
    return new_str(env, out);
}

JNIEXPORT jstring JNICALL Java_ecom_sec_P7CAPIJNICtrl_GetBase64CertFromStore(JNIEnv *env, jobject obj,
        jint location, jstring jStore, jstring jCN)
{
    char *store = str_of(env, jStore), *cn = str_of(env, jCN), *out = NULL;
    X509 *x = NULL;
    if (store_find(store, COMMONNAME, cn, &x, NULL, NULL) == 1)
        out = cert_item(x, B64CERT);
    X509_free(x);
    free(store);
    free(cn);
    return new_str(env, out);
}

JNIEXPORT jint JNICALL Java_ecom_sec_P7CAPIJNICtrl_SymmtericOperation(JNIEnv *env, jobject obj, jint enc,
        jint alg, jstring jData, jint len, jstring jPwd, jint pwdLen)
{
    char *data = str_of(env, jData), *pwd = str_of(env, jPwd);
    const EVP_CIPHER *cipher = cipher_of(alg);
    unsigned char key[EVP_MAX_KEY_LENGTH], iv[EVP_MAX_IV_LENGTH], *in, *out;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, last = 0, rc = 1;

    if (enc) {
        n = strlen(data);
        in = (unsigned char *) strdup(data);
    } else {
        in = unb64(data, &n);
    }
    out = malloc(n + 2 * EVP_MAX_BLOCK_LENGTH);
    EVP_BytesToKey(cipher, EVP_sha256(), NULL, (unsigned char *) pwd, strlen(pwd), 1, key, iv);
    if (in && EVP_CipherInit_ex(ctx, cipher, NULL, key, iv, enc)
            && EVP_CipherUpdate(ctx, out, &n, in, n) && EVP_CipherFinal_ex(ctx, out + n, &last)) {
        n += last;
        if (enc) {
            char *b = b64(out, n);
            set_int(env, obj, "m_nEncDataLen", strlen(b));
            set_str(env, obj, "m_szEncData", b);
        } else {
            out[n] = 0;
            set_str(env, obj, "m_szDecData", strdup((char *) out));
            set_int(env, obj, "m_nDecDataLen", n);
        }
        rc = 0;
    }
    EVP_CIPHER_CTX_free(ctx);
    free(in);
    free(out);
    free(data);
    free(pwd);
    return rc;
}

JNIEXPORT jstring JNICALL Java_ecom_sec_P7CAPIJNICtrl_GenerateHash(JNIEnv *env, jobject obj, jint alg,
        jstring jData, jint len)
{
    char *data = str_of(env, jData);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdLen = 0;
    char *out = EVP_Digest(data, strlen(data), md, &mdLen, md_of(alg), NULL) ? hex(md, mdLen) : NULL;
    free(data);
    return new_str(env, out);
}
