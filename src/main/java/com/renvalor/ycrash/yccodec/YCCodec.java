/*
 * Command-line tool and shared helpers that encrypt or decrypt strings and configuration files
 * with AES. main checks the five arguments and reads the secret from a key store. processFiles
 * then decides from the last argument whether it names a directory, a single file or a literal
 * string. Every text goes through encrypt or decrypt, which first call setKey to rebuild the
 * static key from the secret, so the static key fields always reflect the latest call. Results are
 * Base64 text written under an "encrypted" or "decrypted" folder, or printed when the input is a
 * literal string.
 */
package com.renvalor.ycrash.yccodec;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.renvalor.util.AESUtil;

public class YCCodec {

    public static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    public static final String AES = "AES";
    /**
     * Written by setKey on every encrypt or decrypt call and read straight after by Cipher.init;
     * null until the first call.
     */
    private static SecretKeySpec secretKey;
    private static byte[] key;
    public static final String ENCODE_ARG = "-encode";
    public static final String DECODE_ARG = "-decode";
    private static final String HELP_ARG = "help";
    private static final String ENCRYPTED_FOLDER = "encrypted";
    private static final String DECRYPTED_FOLDER = "decrypted";

    public static void main(String[] args) {
        try {
            if(args==null || args.length==0){
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }
            if(args[0].equalsIgnoreCase(HELP_ARG)){
                System.out.println(getUsageStatement());
                return;
            }
            // help is tested before the length check so it works as a lone argument; any other
            // operation needs all five: operation, key store path, store password, alias and
            // target.
            if (args.length < 5) {
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }

            if (!args[0].equalsIgnoreCase(ENCODE_ARG) && !args[0].equalsIgnoreCase(DECODE_ARG)) {
                System.out.println("\nError: Unsupported operation. Please specify '-encode' or '-decode' as the first argument.");
                System.out.println(getUsageStatement());
                return;
            } else {
                // getPasswordFromKeyStore exits the JVM on any failure, so processFiles only runs
                // once a secret has been read from the key store.
                String decryptedPassword = getPasswordFromKeyStore(args);
                processFiles(args, decryptedPassword);
            }
        } catch (IllegalStateException e) {
            System.out.println("\nError: " + e.getMessage());
        } catch (Exception e) {
            // Any first argument not containing -encode is reported as -decode here; earlier
            // branches already rejected other operations.
            String type = args[0].contains(ENCODE_ARG) ? ENCODE_ARG : DECODE_ARG;
            System.out.println("\nError: Failed to " + type + " the files.");
        }
    }

    /**
     * Arguments one to three are the key store path, store password and alias. Every failure
     * prints a message and calls System.exit(1), which does not return, so the final null is never
     * handed back in practice.
     */
    public static String getPasswordFromKeyStore(String[] args) throws Exception {
        try {
            String keystorePath = args[1];
            String keystorePassword = args[2];
            String keyStoreAlias = args[3];

            return AESUtil.getPasswordFromKeyStore(keystorePath, keystorePassword, keyStoreAlias);
        } catch (FileNotFoundException e) {
            System.out.println("\nError: Unable to access the file. Please verify the key store file path and credentials.");
            System.exit(1);
        } catch (NullPointerException e) {
            System.out.println("\nError: Invalid Password. Please verify the credentials.");
            System.exit(1);
        } catch (Exception e) {
            System.out.println("\nError:" + e.getMessage());
            System.exit(1);
        }
        return null;
    }


    /**
     * Argument four is tried as a directory, then as a file, and otherwise used as the text
     * itself. All errors end as printed messages rather than exceptions.
     */
    private static void processFiles(String[] args, String password) {
        boolean isEncrypt = args[0].equalsIgnoreCase(ENCODE_ARG);
        String inputFile = args[4];
        String type = isEncrypt ? ENCRYPTED_FOLDER : DECRYPTED_FOLDER;
        String configType = isEncrypt ? "encrypt" : "decrypt";

        try {
            if (!isValid(inputFile)) {
                System.out.println("\nError: Missing required arguments. Please provide the necessary parameters to run the program.\n");
                System.out.println(getUsageStatement());
                return;
            }
            File file = new File(inputFile);
            // Input /opt/config holding app.properties with -encode writes
            // /opt/config/encrypted/app.properties.
            if (file.isDirectory()) {
                String newDirPath = inputFile + File.separator + type;
                // The listing is taken before the output folder is created, and directories are
                // skipped anyway, so the output folder is never processed as input.
                File[] listOfFiles = file.listFiles();
                createFolder(newDirPath);
                if (listOfFiles == null || listOfFiles.length == 0) {
                    System.out.println("INFO: Input directory " + inputFile + " is empty");
                    return;
                }
                for (File fileInDir : listOfFiles) {
                    // Only the top level is processed; subfolders and .zip files are skipped, and
                    // a failure on one file is printed without stopping the loop over the rest.
                    if (!fileInDir.isDirectory() && !fileInDir.getName().endsWith(".zip")) {
                        String name = fileInDir.getName();
                        try {
                            String processedContent = readFile(fileInDir, name, isEncrypt, password);
                            // readFile returns null after a short read or a codec failure, and
                            // then nothing is written for that file.
                            if (isValid(processedContent)) {
                                String outputFilePath = newDirPath + File.separator + name;
                                // An existing file with the same name in the output folder is
                                // overwritten.
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath), StandardCharsets.UTF_8));
                                writer.write(processedContent);
                                writer.close();
                                System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " file(s) are saved successfully to " + outputFilePath);
                            }
                        } catch (Exception e) {
                            System.out.println("\nError: Failed to process the file while " + configType + ": " + name);
                        }
                    }
                }
                return;
            } else if (file.isFile()) {
                if (file.getName().endsWith(".zip")) {
                    System.out.println("\nSorry ! we are not supporting the zip file");
                    return;
                }
                String processedContent = readFile(file, file.getName(), isEncrypt, password);
                if (!isValid(processedContent)) {
                    return;
                }
                String parentDir = file.getParent();
                // A bare file name has no parent; write next to it in the working directory
                if (parentDir == null) {
                    parentDir = "";
                }
                // A separator is added so the folder sits beside the file: /opt/app.conf gives
                // /opt/encrypted/app.conf, while a bare app.conf gives encrypted/app.conf in the
                // working directory.
                if (!parentDir.isEmpty() && !parentDir.endsWith(File.separator)) {
                    parentDir += File.separator;
                }
                String outputDir = parentDir + type;
                createFolder(outputDir);
                String outputFilePath = outputDir + File.separator + file.getName();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath), StandardCharsets.UTF_8));
                writer.write(processedContent);
                writer.close();
                System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " file(s) saved successfully to " + outputFilePath);
                return;
            } else if (isValid(inputFile)) {
                String processedResult = isEncrypt ? encrypt(inputFile, password) : decrypt(inputFile, password);
                if (processedResult == null) {
                    System.out.println("\nError: Processing failed while " + configType + " for the file " + inputFile);
                    return;
                }
                System.out.println((isEncrypt ? "Encrypted" : "Decrypted") + " string: " + processedResult);
            } else {
                System.out.println("\nString is empty , Please pass the string");
            }
        } catch (Exception e) {
            System.out.println("\nError: Failed to process.");
        }
    }

    /**
     * Reads the file in a single read call into a buffer sized from file.length(), and returns
     * null if fewer bytes arrive. On encode the content is read as UTF-8 and returned as Base64
     * ciphertext; on decode it must itself be Base64 text.
     */
    private static String readFile(File file, String name, boolean isEncrypt, String password) throws FileNotFoundException, IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        byte[] fileContent = new byte[(int) file.length()];
        int bytesRead = bufferedInputStream.read(fileContent);
        bufferedInputStream.close();

        if (bytesRead != fileContent.length) {
            System.out.println("\nError: Could not read the entire file: " + name);
            return null;
        }
        String fileAsString = new String(fileContent, StandardCharsets.UTF_8);
        return isEncrypt ? encrypt(fileAsString, password) : decrypt(fileAsString, password);
    }

    private static String getUsageStatement() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nUsage: java -jar yc-codec.jar <codec_type> <keystore_path> <keystore_password> <keystore_alias> <configuration_folderpath/string> \n\n");
        sb.append("codec_type: Use "+ ENCODE_ARG+" to encrypt and "+ DECODE_ARG+" to decrypt \n");
        sb.append("keystore_path: Path to your Java KeyStore (.jks file) \n");
        sb.append("keystore_password: The password for your KeyStore \n");
        sb.append("keystore_alias: The alias under which your password is stored \n");
        sb.append("configuration_folderpath/string: If you want to encrypt/decrypt configuration files, pass the directory path containing these files. If you only want to encrypt/decrypt a single string, pass the string directly \n\n");
        sb.append("For example: java -jar yc-codec.jar "+ ENCODE_ARG+" /opt/java/keystore.jks mykeystorepassword mykeystorealias /opt/config/");
        return sb.toString();
    }


    // Derives a 128-bit AES key from the SHA-1 digest of the given secret
    public static void setKey(String myKey) {
        MessageDigest sha = null;
        try {
            key = myKey.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            // SHA-1 yields 20 bytes; keeping the first 16 gives an AES-128 key, so a secret of any
            // length maps to a key of valid size.
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, AES);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Only these two checked exceptions are caught here; a null secret throws from
            // getBytes and is caught by the calling encrypt or decrypt.
            System.out.println("\nError: Failed to set the key: " + e.getMessage());
        }
    }

    /**
     * Returns the Base64 encoding of the AES output over the UTF-8 bytes, or prints the error and
     * returns null on any failure, for example a null input or secret.
     */
    public static String encrypt(String strToEncrypt, String secret) {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        } catch (Exception e) {
            System.out.println("\nError: Failed to encrypt the text: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reverses encrypt by Base64-decoding and then decrypting with a key derived the same way.
     * Malformed Base64, padding errors or null input produce null instead of an exception.
     */
    public static String decrypt(String strToDecrypt, String secret) {
        try {
            setKey(secret);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("\nError: Failed to decrypt the text: " + e.getMessage());
            return null;
        }
    }


    /**
     * Parent folders are created as needed. A failure is only printed, so the FileOutputStream
     * opened afterwards fails and is caught by the caller's handler.
     */
    private static void createFolder(String newDirPath) {
        try {
            Path path = Paths.get(newDirPath);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            System.out.println("\nError: Could not create the directory: " + newDirPath);
        }
    }

    /**
     * True only for a non-null, non-empty string; whitespace-only text counts as valid.
     */
    public static boolean isValid(String str) {
        return str != null && str.length() != 0;
    }
}
