package renretia.crypto;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;

/**
 * Decrypts configuration values written in jasypt's ENC(...) form, with the password given by
 * the system property or environment variable "renretia.encryptor.password". Other values come
 * back as they are.
 */
public class ConfigurationEncryptor {

    public static final String PASSWORD_PROPERTY = "renretia.encryptor.password";

    public String decrypt(String value) {
        // Null and plain values come back before any password is read, so a password is only
        // required once a value is in ENC(...) form.
        if (value == null || !PropertyValueEncryptionUtils.isEncryptedValue(value)) {
            return value;
        }
        // The system property wins; the environment variable is only the fallback.
        String password = System.getProperty(PASSWORD_PROPERTY, System.getenv(PASSWORD_PROPERTY));
        if (password == null) {
            throw new IllegalStateException("No password to decrypt configuration values: set " + PASSWORD_PROPERTY);
        }
        StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
        encryptor.setPassword(password);
        return PropertyValueEncryptionUtils.decrypt(value, encryptor);
    }
}
