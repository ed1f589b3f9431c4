/*
 * Shared fixture for the pass tests. It builds pass.json text and packs it with images, a SHA-1
 * manifest and a CMS signature into a .pkpass zip. It writes that zip to disk and installs it
 * through the app's PassStore after publishing it on a stub web service. Everything is static, and
 * the injector comes from the Robolectric application, so the store, preferences and installation
 * id the helpers fetch belong to the app under test.
 */
package com.melvevex.passes;


import com.google.inject.Injector;
import com.melvevex.passes.pass.PassInstance;
import com.melvevex.passes.pass.PassStore;
import com.oblavo.stubserver.PassWebServiceHandler;
import com.oblavo.stubserver.StubServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Store card passes made and signed (self-signed certificate) for the tests; the app's injector; the pass web service. */
public final class TestPasses {

    /**
     * Pass type written into every pass.json; the tests join it with the serial as TYPE + "/" +
     * serial for notification tags and image folders.
     */
    public static final String TYPE = "pass.test.coffee";
    public static final String WEB_SERVICE = "http://passes.melvevex.test/passes";
    /**
     * The single location of every pass; the location test moves the simulated device relative to
     * these coordinates.
     */
    public static final double LATITUDE = 52.0, LONGITUDE = 4.0;
    /** A 1x1 PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private TestPasses() {
    }

    /**
     * Looked up on each call from the current Robolectric application.
     */
    public static Injector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts a fresh stub server and attaches a pass web service handler; tests publish passes and
     * inspect registrations through the returned handler.
     */
    public static PassWebServiceHandler startServer() throws Exception {
        return PassWebServiceHandler.install(StubServer.start());
    }

    /** Publishes the pass on the web service and installs it; the pass is read back from the store. */
    public static PassInstance install(PassWebServiceHandler server, String serial, String balance) throws Exception {
        // null means nothing is tampered with, so the pass verifies.
        byte[] pkpass = pkpass(json(serial, balance), null);
        // The server gets the same token that json writes into authenticationToken.
        server.publish(TYPE, serial, token(serial), pkpass);
        PassStore store = injector().getInstance(PassStore.class);
        // A temp file in the cache dir, so repeated installs never collide on a name.
        File file = write(RuntimeEnvironment.getApplication().getCacheDir(), pkpass);
        store.installPass(store.parsePass(file, true), file);
        // Returns the stored copy rather than the parsed one, so tests see what was persisted.
        return store.loadPass(TYPE, serial);
    }

    public static String installationId() {
        return injector().getInstance(com.oblavo.android.service.InstallationIdProvider.class).getInstallationId();
    }

    /**
     * Derived only from the serial, so tests can compute it again without keeping state.
     */
    public static String token(String serial) {
        return "token-" + serial;
    }

    /**
     * serial and balance are pasted in unescaped, so they must not contain quotes or backslashes.
     * Tests edit this text with String.replace, including the %@ change message, so the fragments
     * they search for must stay exactly as written here.
     */
    public static String json(String serial, String balance) {
        return "{\"formatVersion\":1,\"passTypeIdentifier\":\"" + TYPE + "\",\"serialNumber\":\"" + serial
                + "\",\"organizationName\":\"Coffee\",\"teamIdentifier\":\"T1\",\"description\":\"Card\","
                + "\"webServiceURL\":\"" + WEB_SERVICE + "\",\"authenticationToken\":\"" + token(serial)
                + "\",\"logoText\":\"Coffee\",\"backgroundColor\":\"rgb(40,80,160)\","
                + "\"locations\":[{\"latitude\":" + LATITUDE + ",\"longitude\":" + LONGITUDE + ",\"relevantText\":\"Coffee here\"}],"
                + "\"barcode\":{\"message\":\"" + serial + "\",\"format\":\"PKBarcodeFormatQR\",\"messageEncoding\":\"iso-8859-1\"},"
                + "\"storeCard\":{\"primaryFields\":[{\"key\":\"balance\",\"label\":\"Balance\",\"value\":\"" + balance
                + "\",\"changeMessage\":\"Balance now %@\"}],"
                + "\"backFields\":[{\"key\":\"terms\",\"label\":\"Terms\",\"value\":\"See http://coffee.example\"}]}}";
    }

    /** A signed .pkpass with the given pass.json; the tampered file (or null) changes after signing. */
    public static byte[] pkpass(String passJson, String tamperedFile) throws Exception {
        // LinkedHashMap keeps insertion order, so the manifest lists pass.json, logo.png and
        // icon.png in that order and the zip entries come out in a fixed order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pass.json", passJson.getBytes(StandardCharsets.UTF_8));
        files.put("logo.png", PNG);
        files.put("icon.png", PNG);
        StringBuilder manifest = new StringBuilder("{");
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            StringBuilder hex = new StringBuilder();
            // Manifest values are the lowercase hex SHA-1 of each file's bytes, two digits per
            // byte so leading zeros survive.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(file.getValue())) {
                hex.append(String.format("%02x", b));
            }
            // Puts a comma before every entry after the first; the test is length() > 1 because
            // the builder starts with "{".
            manifest.append(manifest.length() > 1 ? "," : "").append('"').append(file.getKey()).append("\":\"").append(hex).append('"');
        }
        byte[] manifestBytes = manifest.append("}").toString().getBytes(StandardCharsets.UTF_8);
        // Added after hashing, so the manifest lists neither itself nor the signature.
        files.put("manifest.json", manifestBytes);
        // Signed once the manifest is final, so any later change to the manifest breaks the
        // signature.
        files.put("signature", sign(manifestBytes));
        // Replacing an existing key keeps its place in the map. Tampering with icon.png makes its
        // manifest hash wrong; tampering with manifest.json makes the signature wrong.
        if (tamperedFile != null) {
            files.put(tamperedFile, "{}".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the zip, which writes its central directory before toByteArray
        // reads the bytes.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    public static File write(File dir, byte[] pkpass) throws Exception {
        // Gets a unique name on every call.
        File file = File.createTempFile("test", ".pkpass", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pkpass);
        }
        return file;
    }

    private static byte[] sign(byte[] content) throws Exception {
        // Makes a fresh 1024-bit RSA key pair on every call, so each pass has its own self-signed
        // signer.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X500Name issuer = new X500Name("CN=Test pass issuer");
        long now = System.currentTimeMillis();
        // The same ContentSigner signs both the certificate and the CMS data.
        ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").build(keys.getPrivate());
        // Issuer and subject are the same name and the serial is 1. It is valid from one day
        // before now to one day after (86400000 ms each way), so it stays valid while the test
        // runs.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), issuer, keys.getPublic()).build(signer);
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, certificate));
        // Embeds the certificate, so a verifier can find the signer's key inside the signature.
        cms.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
        // false detaches the content: the signature holds no copy of the manifest, which is read
        // from manifest.json instead.
        return cms.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }
}
