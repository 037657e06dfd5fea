/*
 * Returns the value of a system property, decrypting it when codec settings are enabled. The
 * secret comes from the configured key store and is applied through YCCodec.decrypt. Whenever
 * decryption is switched off, fails or yields nothing, the raw property value is returned
 * unchanged.
 */
package com.renvalor.ycrash.yccodec;

import com.renvalor.util.AESUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.yccodec.entity.Codecsystemproperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemPropertyDecrypted {
    private static final Logger s_logger = LogManager.getLogger(SystemPropertyDecrypted.class);
    public static String decryptSystemProperty(String property) {
        String password = System.getProperty(property);
        // The check is on the property name, not its value; a null value reaches YCCodec.decrypt,
        // which returns null, so the null raw value comes back.
        if(YCCodec.isValid(property)) {
            Codecsystemproperties codecSystemProperties = FileUtil.isCodecSystemPropertiesEnabled();
            if(codecSystemProperties.isConfigurationEnabled()) {
                try {
                    String secretKey = AESUtil.getPasswordFromKeyStore(codecSystemProperties.getKeyStorePath(), codecSystemProperties.getStorePassword(), codecSystemProperties.getStoreAlias());
                    String decrypted = YCCodec.decrypt(password, secretKey);
                    // decrypt reports failure by returning null rather than throwing, so a value
                    // that was never encrypted falls back to the stored text here.
                    return YCCodec.isValid(decrypted) ? decrypted : password;
                } catch (Exception e) {
                    s_logger.error("Failed while decrypting the system property :" + property + "because, due to " + ExceptionUtil.getBriefDetails(e));
                }
            }
        }
        return password;
    }
}
