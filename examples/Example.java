/*
 * Looks up the system property named by the first command-line argument and prints what
 * decryptSystemProperty returns; with no argument, args[0] throws.
 */
import com.renvalor.ycrash.yccodec.SystemPropertyDecrypted;

// Prints a system property decoded with the keystore named in codecsystemproperties.properties
public class Example {
    public static void main(String[] args) {
        System.out.println(SystemPropertyDecrypted.decryptSystemProperty(args[0]));
    }
}
