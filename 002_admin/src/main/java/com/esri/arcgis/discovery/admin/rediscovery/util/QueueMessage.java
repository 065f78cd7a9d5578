/*
 * Serializable message that carries a fully qualified service name and a map of named attributes,
 * for which the public constants give the usual keys. The name is fixed at construction and must
 * be non-null. setAttribute admits only null or Serializable values, so the message stays
 * serializable.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class QueueMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String SERVICE_NAME = "ServiceName";
    public static final String SERVICE_TYPE = "ServiceType";
    public static final String FOLDER_NAME = "FolderName";
    public static final String JNDI_NAME = "JndiName";
    public static final String REQUEST_TARGET = "RequestTarget";
    public static final String JOB_ID = "JobID";
    public static final String JOB_DIRECTORY = "JobDirectory";
    public static final String JOBS_DIRECTORY = "JobsDirectory";
    public static final String JOB_REGISTRY_DIRECTORY = "JobRegistryDirectory";
    public static final String NUM_OF_INSTANCES = "NumberOfInstances";
    public static final String REQ_CTX_URL = "RequestContextURL";
    public static final String REQ_USER = "RequestUser";
    public static final String REQ_USER_ROLES = "RequestUserRoles";
    public static final String REQ_PROPS = "requestProperties";
    /**
     * A plain HashMap with no synchronization; any string is accepted as a key, not only the
     * constants, and setting an existing name replaces its value.
     */
    private Map<String, Object> attributes = new HashMap();

    private String fqsn = null;
    private static final String notSerializableError = decode("");

    // Reverses the XOR encoding applied to the embedded string literal.
    private static String decode(String encoded) {
        int[] key = { 107, 90, 12, 117, 48 };
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public QueueMessage(String fqsn) {
        // The name is checked with Args.checkForNull and cannot be changed afterwards, as there is
        // no setter.
        Args.checkForNull(new Object[] { fqsn });

        this.fqsn = fqsn;
    }

    public String getFQSN() {
        return this.fqsn;
    }

    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    public void setAttribute(String name, Object object) throws Exception {
        try {
            // null passes the check, so a name can map to null; getAttribute then returns null, as
            // it does for a name never set.
            if ((object == null) || ((object instanceof Serializable)))
                this.attributes.put(name, object);
            else
                throw new Exception(notSerializableError);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
