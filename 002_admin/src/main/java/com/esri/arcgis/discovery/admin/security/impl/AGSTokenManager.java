/*
 * Issues, encrypts and checks expiring access tokens for an admin service. The constructor reads
 * default and maximum lifetimes in minutes from admin properties. initialize then builds an AES
 * cryptographer from a key in a property map and may override those lifetimes, so it must run
 * before any token or encrypt call. generateToken feeds the request into an inner builder, which
 * computes an absolute expiry in epoch milliseconds, joins username, expiry, info and an optional
 * prefixed client id into a payload, and encrypts it. validateToken reverses this: it decrypts the
 * token, splits it into fields, rejects expired tokens and, when a client id is present, matches
 * it against the request.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

public class AGSTokenManager implements TokenManager
{

  /**
   * Collects token fields through chained setters that each return this. setId must come before
   * setExpires, because computeExpiry reads id to allow lifetimes above the default.
   */
  private class TokenBuilder {
  private static final char[] STRING_MASK = { 76, 91, 29, 15, 22 };
  private static final String[] lookupStrings;

  String username = null;
  /**
   * Holds the computed epoch-millisecond expiry once setExpires has run.
   */
  String expires = "";
  String info = null;
  String client = null;
  String id = null;

	static {
		// lookup strings are stored XOR-masked
		lookupStrings = new String[] {
			decode("", STRING_MASK),
			decode("", STRING_MASK),
			decode("", STRING_MASK),
			decode("", STRING_MASK),
			decode("", STRING_MASK),
			decode("", STRING_MASK),
			decode("", STRING_MASK)
		};
	}

	public TokenBuilder setUsername(String sUsername)
    {
      this.username = sUsername;
      return this;
    }

    public TokenBuilder setExpires(String expires)
    	throws AGSSecurityException
    {
    	this.expires = computeExpiry(expires);
    	return this;
    }

    public TokenBuilder setInfo(String sInfo)
    {
      this.info = sInfo;
      return this;
    }
    
    public TokenBuilder setClient(String client)
    {
    	this.client = client;
    	return this;
    }
    
    public TokenBuilder setId(String cid)
    {
    	this.id = cid;
    	return this;
    }

    /**
     * The returned Token pairs the ciphertext with the plain expiry string, so the caller can
     * report when the token lapses without decrypting it.
     */
    public Token buildAndEncrypt(AESCryptographer crypto) throws Exception
    {
      String payload = buildPayload();
      String encToken = crypto.encrypt(payload);
      return new Token(encToken, this.expires);
    }

    /**
     * Returns now plus the requested minutes, as epoch milliseconds in a string; null means the
     * default lifetime. With default 60 and max 1440, "2000" is capped to 1440 and then fails
     * without an id but adds 1440 minutes with one. "30" adds 30 minutes either way, "0" or "-5"
     * throws an invalid expiration time error, and "abc" throws the same error from the parse.
     */
    private String computeExpiry(String minutes) throws AGSSecurityException {
      Calendar utc = new GregorianCalendar();
      if (minutes != null)
      {
        int mins = 0;
        try
        {
          mins = Integer.parseInt(minutes);
        }
        catch (NumberFormatException e)
        {
          throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
        }
        // The cap is applied before the client-id check, so over-max requests are judged by the
        // capped value.
        if (mins > maxExpiration) mins = maxExpiration;
        // lifetimes above the default require a client id
        if ((mins <= defaultExpiration) || (this.id != null))
        {
          if (mins <= 0) {
            throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
          }
          // Field 12 is Calendar.MINUTE. The millisecond value read afterwards is an absolute
          // instant whatever the calendar's zone.
          utc.add(12, mins);
        }
        else
        {
          throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());
        }
      }
      else
      {
        utc.add(12, defaultExpiration);
      }
      return String.valueOf(utc.getTimeInMillis());
    }

    /**
     * The payload is the username, the expiry, the info and then the client id. When both client
     * and id are set, the client must match one of four lookup values, ignoring case, and that
     * choice picks the marker put before the id. When client is null, the id is used without a
     * marker.
     */
    private String buildPayload()
    {
      String sCID = this.id;
      String infoPart = "";
      String idPart = "";

      if ((this.client != null) && (this.id != null))
      {
        if ((this.client.equalsIgnoreCase(lookupStrings[5])) || (this.client.equalsIgnoreCase(lookupStrings[1])))
        {
          sCID = lookupStrings[6] + sCID;
        }
        else if ((this.client.equalsIgnoreCase(lookupStrings[0])) || (this.client.equalsIgnoreCase(lookupStrings[2])))
        {
          sCID = lookupStrings[4] + sCID;
        }
        else
        {
          // An unknown client type with an id aborts the build; generateToken wraps this as a
          // token generation failure.
          throw new RuntimeException();
        }
      }
      // Null or empty info is replaced by a fixed lookup value, so that position in the payload is
      // never blank.
      if ((this.info == null) || (this.info.length() <= 0))
        infoPart = lookupStrings[3];
      else
        infoPart = "" + this.info;
      if ((sCID == null) || (sCID.length() <= 0))
        idPart = "";
      else
        idPart = "" + sCID;
      StringBuilder sb = new StringBuilder();
      sb.append(this.username).append("").append(this.expires).append(infoPart).append(idPart);

      return sb.toString();
    } }
  /**
   * Holds the key from initialize, in decrypted form when decryption succeeded.
   */
  private String cryptKey = null;

  /**
   * Lifetimes in minutes. Admin properties read in the constructor can replace these, and
   * initialize runs later, so values from its map win.
   */
  private int defaultExpiration = 60;
  private int maxExpiration = 1440;

  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * Stays null until initialize succeeds; generateToken, validateToken, encrypt and decrypt all
   * depend on it.
   */
  private AESCryptographer cryptographer = null;
  private static final char[] STRING_MASK = { 85, 7, 42, 27, 27 };
  private static final String[] lookupStrings;

  static {
    // lookup strings are stored XOR-masked
    lookupStrings = new String[] {
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK),
      decode("", STRING_MASK)
    };
  }

  /** The name of the token key in the properties that {@link #initialize} reads. */
  public static final String KEY_PROPERTY = lookupStrings[11];

  public AGSTokenManager()
  {
    String defExp = AdminProperties.get(lookupStrings[4]);
    try { if (defExp != null) {
        this.defaultExpiration = Integer.parseInt(defExp);
      }
    }
    catch (SecurityException e) {
      throw e;
    }
    String maxExp = AdminProperties.get(lookupStrings[3]);
    try { if (maxExp != null)
        this.maxExpiration = Integer.parseInt(maxExp);
      return;
    }
    catch (SecurityException e) {
      throw e;
    }
  }

  /**
   * A missing key property, an unparsable lifetime or a failure to build the cryptographer is
   * logged as SEVERE and rethrown as a token service startup error.
   */
  @Override
public void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore)
    throws AGSSecurityException
  {
    try
    {
      String encKey;
      try {
        if (!props.containsKey(lookupStrings[5])) {
          throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(new Object[] { lookupStrings[10] }).message());
        }
        encKey = props.get(lookupStrings[11]);
        try {
          // The raw key is stored before decrypting, which is what lets it remain in use when
          // decrypt throws.
          this.cryptKey = encKey;
          Cryptographer c = new Cryptographer();
          this.cryptKey = c.decrypt(encKey);
        }
        catch (SecurityException e)
        {
          // the key is used as given when it cannot be decrypted
        }
        try {
          this.cryptographer = new AESCryptographer(this.cryptKey);
          if (props.containsKey(lookupStrings[6])) {
            this.maxExpiration = Integer.parseInt(props.get(lookupStrings[7]));
          }
        }
        catch (SecurityException e) {
          throw e;
        }
        try {
          if (props.containsKey(lookupStrings[9])) {
            this.defaultExpiration = Integer.parseInt(props.get(lookupStrings[8]));
          }
          return;
        } catch (SecurityException e) {
          throw e; }
      }
      catch (SecurityException e) {
        throw e;
      }
    }
    catch (Exception e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
      throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
    }
  }

  /**
   * Any failure here, such as a bad expiry, a missing client id, an unknown client or an
   * encryption error, is logged as a warning and rethrown as a token generation failure.
   */
  @Override
public Token generateToken(TokenParams tParams) throws AGSSecurityException
  {
    String username = tParams.getUsername();
    String client = tParams.getClient();
    String cid = tParams.getId();
    String expires = tParams.getExpires();
    String info = tParams.getInfo();

    try {
      TokenBuilder b = new TokenBuilder().setUsername(username).setClient(client).setId(cid).setInfo(info);

      b.setExpires(expires);

      return b.buildAndEncrypt(this.cryptographer);
    } catch (Exception e) {
      this.logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, e);
      throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
    }
  }

  /**
   * Returns the recovered fields together with the decrypted plaintext; the client type is not
   * restored. A decryption failure becomes an InvalidTokenException.
   */
  @Override
public TokenParams validateToken(String sToken, RequestParams reqParams)
    throws InvalidTokenException, AGSSecurityException
  {
    String sUser = null;
    String expiry = null;
    String info = null;
    String sCID = null;

    String token = null;
    try {
      token = this.cryptographer.decrypt(sToken);
    }
    catch (Exception e) {
      throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
    }
    String[] parts;
    // The limit of 4 keeps any further separators inside the last field. Two or three parts fill
    // only user and expiry, so info and id stay null and the caller check is skipped. Fewer than
    // two parts leave expiry null, which isUnexpired turns into an invalid token.
    try { parts = token.split("", 4);
      if ((parts != null) && (parts.length >= 4))
      {
        sUser = parts[0];
        expiry = parts[1];
        info = parts[2] != null ? parts[2].trim() : null;
        sCID = parts[3] != null ? parts[3].trim() : null;
      }
      else if ((parts != null) && (parts.length >= 2))
      {
        sUser = parts[0];
        expiry = parts[1];
      }
    }
    catch (Exception e) {
      throw e;
    }
    // A lapsed token raises ExpiredTokenException, while a missing or unparsable expiry becomes a
    // generic invalid-token error.
    try { if (!isUnexpired(expiry))
        throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());
    }
    catch (InvalidTokenException e) {
      throw e;
    }
    catch (AGSSecurityException e)
    {
      throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
    } try { if (sCID != null) {
        checkCaller(sCID, reqParams);
      }
    }
    catch (Exception e) {
      throw new InvalidTokenException(e);
    }
    TokenParams tParams = new TokenParams();
    tParams.setUsername(sUser);
    tParams.setExpires(expiry);
    tParams.setInfo(info);
    tParams.setId(sCID);
    tParams.setToken(token);
    return tParams;
  }

  /**
   * Exposes the token cryptographer for other values; UnsupportedEncodingException is rethrown
   * unchecked.
   */
  @Override
public String encrypt(String inPlainText)
  {
    try
    {
      return this.cryptographer.encrypt(inPlainText);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
public String decrypt(String inCipherText)
  {
    try
    {
      return this.cryptographer.decrypt(inCipherText);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses a strict comparison, so a token whose expiry equals the current millisecond is already
   * expired; for example, an expiry of 1000 checked at 1000 returns false.
   */
  private boolean isUnexpired(String expiry)
    throws AGSSecurityException
  {
    try
    {
      if (expiry == null) throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());

      Calendar gcExpiry = new GregorianCalendar();
      try
      {
        gcExpiry.setTimeInMillis(Long.parseLong(expiry));
      } catch (NumberFormatException e) {
        throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(new Object[] { e.getMessage() }).message());
      }
      long expTime = gcExpiry.getTimeInMillis();
      long currTime = new GregorianCalendar().getTimeInMillis();
      if (currTime < expTime) return true; return false;
    }
    catch (NumberFormatException e) {
      throw e;
    }
  }

  /**
   * Returns true on a match and otherwise throws; it returns false only when reqParams or sCID is
   * null. Ids with the first prefix are bound to an address, and ids with the second prefix are
   * matched against the referer.
   */
  private boolean checkCaller(String sCID, RequestParams reqParams)
    throws AGSSecurityException
  {
    try
    {
      if ((reqParams == null) || (sCID == null)) return false;

      if (sCID.startsWith(lookupStrings[0]))
      {
        String boundAddr = sCID.substring(lookupStrings[0].length());
        String remoteAddr = reqParams.getRemoteIPAddr();
        if (boundAddr.equals(remoteAddr)) return true;

        // a proxy on this machine appends the address it saw: the header's last entry is the caller
        String forwardedFor = reqParams.getxForwardedFor();
        // The caller is taken from the text after the last comma of the header, trimmed, so "p, q"
        // gives "q". A header with no comma gives lastIndexOf -1, so the whole header is compared.
        if ((forwardedFor != null) && (remoteAddr != null) && IPUtil.isValidNameForLocalHost(remoteAddr) && (boundAddr.equals(forwardedFor.substring(forwardedFor.lastIndexOf(',') + 1).trim()))) return true;
      }
      else if (sCID.startsWith(lookupStrings[1]))
      {
        String referer = reqParams.getReferer();
        // The id, with its prefix length stripped, may appear anywhere in the referer, so a
        // referer that merely contains it passes.
        if ((referer != null) && (referer.indexOf(sCID.substring(lookupStrings[2].length())) != -1)) {
          return true;
        }
      }
      throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
    }
    catch (AGSSecurityException e)
    {
      throw e;
    }
  }

  /**
   * Each character is XORed with the mask entry at its index modulo the mask length, so with a
   * five-entry mask the character at index 7 uses mask[2]; the result is interned.
   */
  private static String decode(String source, char[] mask)
	{
		char[] deobfuscated = source.toCharArray();
		for (int current = 0; current < deobfuscated.length; current++)
			deobfuscated[current] = (char)(deobfuscated[current] ^ mask[current % mask.length]);
		return new String(deobfuscated).intern();
	}
}
