/*
 * Checks that decryptSystemProperty decodes a system property only when the settings file in the
 * working directory turns decoding on, and otherwise returns the stored text unchanged. Before
 * each test a fresh keystore is built, a known value is encrypted with YCCodec.encrypt, and the
 * result is set as db.password. Each test then writes a settings file pointing at that keystore,
 * and the file is deleted afterwards. System.err is swapped for a buffer for the whole class, so
 * the logged failure can be read back.
 */
package com.renvalor.ycrash.yccodec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.renvalor.util.AESUtil;

class SystemPropertyDecryptedTest {

    // in the working directory, surefire's target/test-run
    private static final Path SETTINGS = Path.of("codecsystemproperties.properties");
    /**
     * Shared by all tests and never cleared, so tests only check that a message is contained in
     * it.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static PrintStream err;

    @TempDir
    Path dir;
    String keyStore;
    String encoded;

    // log4j-api without a provider logs to the System.err it finds when the first logger is made
    @BeforeAll
    static void captureLog() {
        err = System.err;
        System.setErr(new PrintStream(LOG, true, UTF_8));
    }

    @AfterAll
    static void restoreErr() {
        System.setErr(err);
    }

    @BeforeEach
    void setProperty() throws Exception {
        keyStore = YCCodecTest.makeKeyStore(dir);
        // SECRET is also the key stored in the keystore, so decoding with the key read from the
        // store gives s3cret back.
        encoded = YCCodec.encrypt("s3cret", YCCodecTest.SECRET);
        System.setProperty("db.password", encoded);
    }

    @AfterEach
    void removeSettings() throws Exception {
        // Removed after each test so a leftover file cannot switch decoding on for another test;
        // deleteIfExists because the first test already deletes it.
        Files.deleteIfExists(SETTINGS);
    }

    private void writeSettings(boolean enabled, String alias) throws Exception {
        // Backslashes become forward slashes because Properties.load treats a backslash as an
        // escape, which would mangle a Windows path.
        Files.writeString(SETTINGS, "configurationEnabled=" + enabled + "\nkeyStorePath=" + keyStore.replace("\\", "/")
                + "\nstorePassword=" + YCCodecTest.STORE_PASSWORD + "\nstoreAlias=" + alias + "\n");
    }

    @Test
    void decodesPropertyOnlyWhenSettingsAreOn() throws Exception {
        writeSettings(true, YCCodecTest.ALIAS);
        assertEquals("s3cret", SystemPropertyDecrypted.decryptSystemProperty("db.password"));
        writeSettings(false, YCCodecTest.ALIAS);
        // With the flag false, the encoded text comes back as is.
        assertEquals(encoded, SystemPropertyDecrypted.decryptSystemProperty("db.password"));
        Files.delete(SETTINGS);
        // No settings file at all behaves like a false flag.
        assertEquals(encoded, SystemPropertyDecrypted.decryptSystemProperty("db.password"));
    }

    @Test
    void returnsRawValueAndLogsWhenKeyStoreCannotBeRead() throws Exception {
        // First proves that the unknown alias really makes the keystore read fail, so the raw
        // value returned below comes from the error path.
        assertThrows(Exception.class, () -> AESUtil.getPasswordFromKeyStore(keyStore, YCCodecTest.STORE_PASSWORD, "unknown"));
        writeSettings(true, "unknown");
        assertEquals(encoded, SystemPropertyDecrypted.decryptSystemProperty("db.password"));
        // The whole captured log is passed as the failure message so a mismatch shows what was
        // logged.
        assertTrue(LOG.toString(UTF_8).contains("Failed while decrypting the system property :db.password"), LOG.toString(UTF_8));
    }
}
