/*
 * Stand-in for the platform's client-crypto module, which can't be had here. Its methods carry
 * the names the service calls by reflection.
 */
package com.lorvadex.android.ssm.service;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs certificates and verifies signed messages with them: one global certificate for the
 * messaging service (sscm) and one per user for the management server (ssms).
 *
 * A certificate is an X.509 certificate given as PEM or as bare Base64 of its DER; installing
 * again replaces it. A message is verified as a SHA256withRSA signature, given in Base64, over the
 * message's UTF-8 bytes, against the installed certificate's public key. Nothing verifies without
 * a certificate. The primary and the other verify method check against the same certificate, as
 * nothing tells what else would distinguish them. Certificates are kept by the instance (no
 * method receives a Context), which the service makes once when it is created.
 */
public class ClientCrypto {

    private volatile X509Certificate sscmCertificate;
    private final Map<Integer, X509Certificate> ssmsCertificates =
            new ConcurrentHashMap<Integer, X509Certificate>();

    /** Verifies a messaging service message (primary). */
    public boolean \u02ca(String message, String signature) {
        return verify(sscmCertificate, message, signature);
    }

    /** Verifies a messaging service message. */
    public boolean \u02cb(String message, String signature) {
        return verify(sscmCertificate, message, signature);
    }

    /** Whether the messaging service certificate is installed. */
    public boolean \u02cf() {
        return sscmCertificate != null;
    }

    /** Verifies a management server message for the user (primary). */
    public boolean \u02ca(String message, String signature, int userId) {
        return verify(ssmsCertificates.get(userId), message, signature);
    }

    /** Verifies a management server message for the user. */
    public boolean \u02ce(String message, String signature, int userId) {
        return verify(ssmsCertificates.get(userId), message, signature);
    }

    /** Whether a management server certificate is installed for the user. */
    public boolean \u02cf(int userId) {
        return ssmsCertificates.containsKey(userId);
    }

    /** Installs the messaging service certificate; false if it can't be read. */
    public boolean \u02ce(String certificate) {
        X509Certificate cert = parse(certificate);
        if (cert == null) {
            return false;
        }
        sscmCertificate = cert;
        return true;
    }

    /** Installs the user's management server certificate; false if it can't be read. */
    public boolean \u02ce(String certificate, int userId) {
        X509Certificate cert = parse(certificate);
        if (cert == null) {
            return false;
        }
        ssmsCertificates.put(userId, cert);
        return true;
    }

    private static X509Certificate parse(String certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            // PEM armour lines are dropped; what is left is the Base64 of the DER.
            String base64 = certificate.replaceAll("-----[A-Z0-9 ]+-----", "");
            byte[] der = Base64.getMimeDecoder().decode(base64);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean verify(X509Certificate cert, String message, String signature) {
        if (cert == null || message == null || signature == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(cert.getPublicKey());
            sig.update(message.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
