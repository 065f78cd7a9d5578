/*
 * Authenticates JMX connections against one user name and a password that is stored encrypted in a
 * properties file under a given directory. The constructor sets the user name, loads the file if
 * it exists, and then either generates, encrypts and saves a new password or decrypts the stored
 * one. authenticate compares a client's two-element String array with these values and returns a
 * read-only Subject for the user. The masked lookup strings and a single Cryptographer are static
 * state, set up once in the static initializer.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.Cryptographer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Properties;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * <p>This class implements the JMXAuthenticator interface providing custom
 * credentials checking.</p>
 */
public class AGSAuthenticator implements JMXAuthenticator {

    /**
     * Shared by every instance: it encrypts the generated password before saving and decrypts the
     * stored one when loading.
     */
    private static final Cryptographer cryptographer;
    private final static String prefix;
    static final String separator;
    static final String suffix;

    /**
     * Index 0 holds the user name and index 1 the plain password; both are set once by the
     * constructor.
     */
    private String[] credentials = new String[2];

    /**
     * Looked up by index: some entries are exception messages, some are file names, some are
     * property keys and one is the user name.
     */
    private static final String[] keys;

    static {
        prefix = decode("");
        separator = decode("");
        suffix = decode("");
        keys = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        cryptographer = new Cryptographer();
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its position mod 5, so position 7 uses
        // mask 110; applying the same masks again gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


    /**
     * <p>Loads the stored credentials from the given directory, or generates and
     * stores a new password when requested and none is stored yet.</p>
     */
    public AGSAuthenticator(boolean generateCredentials, String etcDir) throws Exception
    {
        // The user name comes from the fixed table, never from the properties file.
        credentials[0] = keys[9];

        // A missing file gives empty Properties, so a first run that asks for generation takes the
        // generation branch.
        Properties properties = loadProperties(etcDir);
        try {
            // A new password is made only when one is asked for and no entry is stored yet, so an
            // existing password is kept.
            if (generateCredentials && !properties.containsKey(keys[7])) {
                credentials[1] = generatePassword();
                properties.setProperty(keys[8], cryptographer.encrypt(credentials[1]));
                saveProperties(properties, etcDir);
            } else {
                if (!properties.containsKey(keys[6])) {
                    // When no password is generated, a missing stored entry makes construction
                    // fail with SecurityException.
                    throw new SecurityException(keys[5]);
                }
                String property = properties.getProperty(keys[10]);
                credentials[1] = cryptographer.decrypt(property);
            }
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public String[] getCredentials()
    {
        // A copy of the array is returned, so callers cannot replace entries in this object's
        // credentials.
        return this.credentials.clone();
    }

    /**
     * Authenticate method implementation for JMXAuthenticator interface.
     *
     * @param args Credentials: an array of String objects with two elements,
     * User name and Password.
     * @return The authenticated subject.
     * @throws SecurityException throws when the credentials are malformed or
     * do not match.
     */
    @Override
    public Subject authenticate(Object args) {

        try {
            // A null argument fails instanceof, so it is rejected here.
            if (!(args instanceof String[])) {
                throw new SecurityException(keys[0]);
            }
        }
        catch (SecurityException ex) {
            throw ex;
        }

        String[] agsCredentials = (String[])args;

        try {
            if (agsCredentials.length != 2) {
                throw new SecurityException(keys[1]);
            }
        }
        catch (SecurityException ex) {
            throw ex;
        }

        String userName = agsCredentials[0];
        String password = agsCredentials[1];

        try {
            // The null checks come before equals, and both the user name and the password must
            // match exactly.
            if ((userName == null || password == null) ||
                    (!userName.equals(this.credentials[0]) ||
                    !password.equals(this.credentials[1]))) {
                throw new SecurityException(keys[2]);
            }
        }
        catch (SecurityException ex) {
            throw ex;
        }

        try {
            // Marking the Subject read-only stops its principal set from changing; no public or
            // private credentials are attached.
            return new Subject(true, Collections.singleton(new JMXPrincipal(userName)), Collections.EMPTY_SET, Collections.EMPTY_SET);
        }
        catch (SecurityException ex) {
            throw ex;
        }
    }

    private String generatePassword() {
        // The value is uniform over 0 to 2^130 - 1, and since 32^26 = 2^130, its base-32 text is
        // at most 26 characters long, or fewer for small values.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    private void saveProperties(Properties properties, String dir_path)throws Exception {
        FileOutputStream out = null;
        try {
            File file = new File(dir_path + File.separatorChar + keys[4]);
            out = new FileOutputStream(file);
            properties.store(out, null);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private Properties loadProperties(String dir_path) throws Exception {
        Properties properties = new Properties();
        File file = new File(dir_path + File.separatorChar + keys[3]);
        // A missing file is not an error; the caller gets empty properties.
        if (file.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return properties;
    }

}
