package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>Utility class to parse CSV files and convert set to string based CSV representation.</p>
 *
 */
public class CSVUtil {

       /**
        * <p>Default separator to use, if one is not supplied on the constructor.</p>
        */
	public static final char DEFAULT_SEPARATOR = ',';

	private char separator;
	private BufferedReader reader = null;
    private static final String notOpenedMessage;

    static {
        String ibm = "";
        char[] azerty = ibm.toCharArray();
        for(int x = 0; x < azerty.length; x++) {
            switch (x % 5) {
                case 0:
                    azerty[x] = (char)(azerty[x] ^ 0x1b);
                    break;
                case 1:
                    azerty[x] = (char)(azerty[x] ^ 0x67);
                    break;
                case 2:
                    azerty[x] = (char)(azerty[x] ^ 0x52);
                    break;
                case 3:
                    azerty[x] = (char)(azerty[x] ^ 0x41);
                    break;
                default:
                    azerty[x] = (char)(azerty[x] ^ 0x22);
                    break;
            }
        }
        notOpenedMessage = new String(azerty).intern();
    }

	public CSVUtil() {
		this.separator = DEFAULT_SEPARATOR;
	}

	public CSVUtil(char newSeparator) {
		this.separator = newSeparator;
	}

	/**
	 * Close the parser and free resources.
	 */
    public void close() {
		try{
			if(reader != null){
				reader.close();
			}
		}catch(Exception ex){}
	}

    /**
     * Open the CSV file in order to start parsing.
     *
     * @param csvFilePath File path of the CSV file
     * @throws Exception If file cannot be opened.
     */
    public void parse(String csvFilePath) throws Exception{
    	reader = new BufferedReader(new FileReader(csvFilePath));
    }

    /**
     * Open the CSV input stream in order to start parsing.
     *
     * @param is Stream of the CVS data.
     * @throws Exception If stream cannot be opened.
     */
    public void parse(InputStream is) throws Exception{
    	reader = new BufferedReader(new InputStreamReader(is));
    }

    /**
     * Read a line from the CSV file already opened and separate the fields.
     *
     * @return Fields from the scanned line.
     * @throws Exception If file was not opened successfully.
     */
    public String[] getNextTokens() throws Exception{
    	try {
            if(reader == null) {
                throw new Exception(notOpenedMessage);
            }
        } catch (Exception ex) {
	      throw ex;
	    }

		String curLine;
		while((curLine = reader.readLine()) != null){
			try {
                // Skip ignored lines.
                if (curLine.trim().equals("")){
                    continue;
                }
            } catch (Exception ex) {
				throw ex;
			}

			try {
                if (curLine.trim().startsWith("")){
                    continue;
                }
            } catch (Exception ex) {
				throw ex;
			}

			// return the tokens
			return curLine.split(Pattern.quote(String.valueOf(separator)));
		}
		return null;
    }

    public static String convertToCSV(Set<?> things) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Object obj : things) {
            stringBuilder.append(obj.toString()).append("");
        }
        if (things.size() > 0) {
            return stringBuilder.toString().substring(0, stringBuilder.lastIndexOf(""));
        } else {
            return stringBuilder.toString();
        }
    }
}
