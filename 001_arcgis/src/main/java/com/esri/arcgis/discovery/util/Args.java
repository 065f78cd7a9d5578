package com.esri.arcgis.discovery.util;

/**
 * <p>Utility class to verify method arguments.</p>
 *
 */
public class Args {

    private static final String[] messages;

    static {
        messages = new String[] { decode(""), decode(""), decode("") };
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

	/**
	 * <p>Verify array of objects for null.</p>
	 *
	 * @param objects One or more objects to verify.
	 *
	 * @throws NullPointerException If parameter is null.
	 */
	public static void checkForNull(Object... objects) throws NullPointerException {
        for (Object obj : objects) {
            try {
                if (obj == null) {
                    throw new NullPointerException(messages[2]);
                }
            } catch (NullPointerException ex) {
                throw ex;
            }
        }
	}

	/**
	 * <p>Verify single parameter for null.</p>
	 *
	 * @param paramName Name of variable is used for exception notification.
	 * @param param Variable to check.
	 *
	 * @throws NullPointerException If parameter is null.
	 */
	public static void checkForNull(String paramName, Object param) throws NullPointerException {
       try {
           if (param == null) {
               throw new NullPointerException(messages[0] + paramName + messages[1]);
           }
       } catch (NullPointerException ex) {
           throw ex;
       }
	}

}
