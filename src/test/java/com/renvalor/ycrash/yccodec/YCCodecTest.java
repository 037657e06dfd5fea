/*
 * Drives YCCodec's command-line entry point with a real PKCS12 keystore and checks both its
 * printed output and the files it writes. run swaps System.out for a buffer around YCCodec.main
 * and restores it afterwards. codec puts the keystore path, password and alias between the
 * operation and the input. Cases whose keystore read ends the JVM go through runChild in a
 * separate process, which also checks exit code 1. makeKeyStore and the constants are shared with
 * SystemPropertyDecryptedTest.
 */
package com.renvalor.ycrash.yccodec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YCCodecTest {

    /**
     * SECRET is the key stored under ALIAS, and the same text is the key the other test encrypts
     * with.
     */
    static final String STORE_PASSWORD = "changeit";
    static final String ALIAS = "yccodec";
    static final String SECRET = "mySecret";

    @TempDir
    Path dir;
    String keyStore;

    // A PKCS12 store holding a password entry, as keytool -importpass makes it
    static String makeKeyStore(Path dir) throws Exception {
        // load(null, null) initialises an empty store, which must happen before setEntry.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // A PBE key's encoded form is its password characters, so AESUtil reads SECRET back as
        // text.
        KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(
                SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(SECRET.toCharArray())));
        // The entry password equals the store password, matching AESUtil, which opens both with
        // one password.
        store.setEntry(ALIAS, entry, new KeyStore.PasswordProtection(STORE_PASSWORD.toCharArray()));
        // Each test has its own temp directory, so stores never carry over between tests.
        Path path = dir.resolve("keystore.p12");
        try (OutputStream out = Files.newOutputStream(path)) {
            store.store(out, STORE_PASSWORD.toCharArray());
        }
        return path.toString();
    }

    @BeforeEach
    void createKeyStore() throws Exception {
        keyStore = makeKeyStore(dir);
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The buffer captures everything main prints until System.out is put back.
        System.setOut(new PrintStream(buffer, true, UTF_8));
        try {
            YCCodec.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString(UTF_8);
    }

    private String codec(String type, String input) {
        return run(type, keyStore, STORE_PASSWORD, ALIAS, input);
    }

    @Test
    void printsUsageForHelpAndBadArguments() {
        assertTrue(run("help").contains("Usage: java -jar yc-codec.jar"));
        // No arguments at all, and four arguments with the input missing, both count as too few.
        for (String[] args : new String[][] {{}, {"-encode", keyStore, STORE_PASSWORD, ALIAS}}) {
            String out = run(args);
            assertTrue(out.contains("Error: Missing required arguments") && out.contains("Usage:"), out);
        }
        // A well-formed call with an unknown operation name must be rejected with the usage text.
        String out = run("-crypt", keyStore, STORE_PASSWORD, ALIAS, "text");
        assertTrue(out.contains("Error: Unsupported operation") && out.contains("Usage:"), out);
    }

    @Test
    void encodesAndDecodesString() {
        String encoded = codec("-encode", "hello world").trim();
        assertTrue(encoded.startsWith("Encrypted string: "), encoded);
        // substring(18) strips the 18-character "Encrypted string: " prefix, leaving only the
        // ciphertext.
        assertEquals("Decrypted string: hello world", codec("-decode", encoded.substring(18)).trim());
        // Plain text is not valid ciphertext, so decoding reports an error in the output rather
        // than throwing.
        assertTrue(codec("-decode", "hello world").contains("Error: Processing failed"));
    }

    @Test
    void encodesAndDecodesFileAndRefusesZip() throws Exception {
        // a bare name in the working directory, surefire's target/test-run
        Path original = Files.writeString(Path.of("app.conf"), "db.password=s3cret\n");
        assertTrue(codec("-encode", "app.conf").contains("saved successfully to encrypted"));
        // The encoded copy goes into an encrypted folder beside the input, here relative to the
        // working directory.
        Path encrypted = Path.of("encrypted", "app.conf");
        assertNotEquals(Files.readString(original), Files.readString(encrypted));
        codec("-decode", encrypted.toString());
        // Decoding a file inside encrypted writes into a decrypted folder nested within it.
        assertEquals(Files.readString(original), Files.readString(Path.of("encrypted", "decrypted", "app.conf")));

        Path zip = Files.writeString(dir.resolve("config.zip"), "zip");
        assertTrue(codec("-encode", zip.toString()).contains("not supporting the zip file"));
        // The zip is refused before any output folder is created.
        assertFalse(Files.exists(dir.resolve("encrypted")));
    }

    @Test
    void encodesAndDecodesEachFileOfFolder() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("config"));
        Path original = Files.writeString(folder.resolve("app.properties"), "db.password=s3cret\n");
        Files.writeString(folder.resolve("backup.zip"), "zip");
        codec("-encode", folder.toString());
        assertNotEquals(Files.readString(original), Files.readString(folder.resolve("encrypted/app.properties")));
        // Inside a folder, zip files are skipped while the other files are encoded.
        assertFalse(Files.exists(folder.resolve("encrypted/backup.zip")));
        codec("-decode", folder.resolve("encrypted").toString());
        assertEquals(Files.readString(original), Files.readString(folder.resolve("encrypted/decrypted/app.properties")));

        Path empty = Files.createDirectory(dir.resolve("empty"));
        // An empty folder is reported in the output instead of producing an output folder.
        assertTrue(codec("-encode", empty.toString()).contains("is empty"));
    }

    // getPasswordFromKeyStore ends in System.exit, so the jar's main runs in a child JVM
    private String runChild(String store, String password, String alias, Path input) throws Exception {
        // The child uses the same Java installation and classpath and calls YCCodec's main
        // directly; merging stderr into stdout captures messages from either stream.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), YCCodec.class.getName(),
                "-encode", store, password, alias, input.toString()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        // Every failure case must end the child with exit status 1.
        assertEquals(1, process.waitFor());
        return out;
    }

    @Test
    void refusesUnreadableKeyStoreAndWritesNothing() throws Exception {
        Path input = Files.writeString(dir.resolve("app.conf"), "a=1\n");
        // Three separate failures: a missing store file, a wrong store password, and an unknown
        // alias.
        assertTrue(runChild(dir.resolve("missing.p12").toString(), STORE_PASSWORD, ALIAS, input).contains("Error: Unable to access the file"));
        assertTrue(runChild(keyStore, "wrong", ALIAS, input).contains("Error:Integrity check failed"));
        assertTrue(runChild(keyStore, STORE_PASSWORD, "unknown", input).contains("Error: Invalid Password"));
        // None of the failed runs may leave an output folder beside the input.
        assertFalse(Files.exists(dir.resolve("encrypted")));
    }
}
