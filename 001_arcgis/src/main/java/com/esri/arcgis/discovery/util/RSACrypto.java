/*
 * RSA encryption helper with two construction paths. The seed constructor generates a 2048-bit key
 * pair and keeps the private key plus the public exponent and modulus as hex strings, which is the
 * state `decrypt` and the getters read. The string constructor builds only an encrypting `Cipher`
 * from a hex exponent and modulus, which is the state `encrypt` reads. `encrypt` cuts long input
 * into 53-character pieces and hex-encodes each ciphertext, ending each with a space. `decrypt`
 * reverses that by splitting on spaces and concatenating the plaintext bytes.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * This class holds all the required information and methods for performing RSA
 * encryption.
 */
public class RSACrypto implements Serializable{

    // data members -----------------------------------------------------------
    KeyPair keyPair = null;
    /**
     * Reassigned from `keyPair` at the start of each `decrypt`, so the key pair, not this field,
     * is what decryption relies on.
     */
    PrivateKey privateKey = null;
    RSAPublicKey publicKey = null;
    /**
     * Lowercase hex from `BigInteger.toString(16)` with no leading zeros; both this and `modulus`
     * stay null on the string constructor path.
     */
    String publicExponent = null;
    String modulus = null;

    // the RSA key size
    private static final int KEY_SIZE = 2048;

    // Serial Version UID
    private static final long serialVersionUID = 0L;

    // an object of cipher used for RSA encryption
    Cipher cipher = null;

    // Constants --------------------------------------------------------------
    public static final String RSA = "rsa";
    public static final String PUBLIC_KEY = "";
    public static final String MODULUS = "";

    // strings decoded when the class is loaded
    private static final String EXTRA_STRING;
    private static final String[] STRINGS;

    static {
        // Each character is XORed with a key that repeats every five positions, so applying the
        // same loop twice restores the input.
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 124;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 58;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        // The first decoded entry is kept apart and the next ten fill `STRINGS`, so the `encoded`
        // array needs at least eleven elements.
        EXTRA_STRING = decoded[0];
        STRINGS = new String[10];
        System.arraycopy(decoded, 1, STRINGS, 0, STRINGS.length);
    }

    // constructor ------------------------------------------------------------
    public RSACrypto(long seed) throws NoSuchAlgorithmException {
        generateKeys(seed);
    }

    // constructor called with the public exponent and the modulus as hex strings
    public RSACrypto(String publicKey, String modulus) throws Exception{
        // Both arguments are parsed as base-16, so non-hex input fails here with a
        // `NumberFormatException`. Only `cipher` is set on this path, which leaves `keyPair` null.
        KeyFactory kf = KeyFactory.getInstance(STRINGS[4]);
        PublicKey pk = kf.generatePublic(new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(publicKey, 16)));
        this.cipher = Cipher.getInstance(STRINGS[5]);
        cipher.init(Cipher.ENCRYPT_MODE, pk);
    }

    // private methods --------------------------------------------------------
    // Generate the public/private keys
    private void generateKeys(long seed) throws NoSuchAlgorithmException{
        try{
            // Both fields are null on a freshly constructed object, so the seed constructor always
            // reaches the generation branch.
            if (this.publicExponent == null || this.modulus == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(STRINGS[7]);
                SecureRandom secRnd = SecureRandom.getInstance(STRINGS[6]);
                // seed from the system entropy source first so that the
                // caller's seed only supplements it
                secRnd.setSeed(secRnd.generateSeed(32));
                secRnd.setSeed(seed);

                // The seeded `SecureRandom` drives prime selection, while `KEY_SIZE` fixes the
                // modulus at 2048 bits.
                generator.initialize(KEY_SIZE, secRnd);
                keyPair = generator.generateKeyPair();
                this.publicKey = (RSAPublicKey)keyPair.getPublic();
                this.publicExponent = this.publicKey.getPublicExponent().toString(16);
                this.modulus = this.publicKey.getModulus().toString(16);
                this.privateKey = keyPair.getPrivate();
            }
        }
        catch(NoSuchAlgorithmException ex){
            throw ex;
        }
    }

    // serialization of the object
    private void writeObject(ObjectOutputStream o) throws IOException{
        // `cipher` is not written, so a deserialized instance can decrypt through `keyPair` but
        // has no encrypting cipher; the write order must match `readObject`.
        o.writeObject(this.keyPair);
        o.writeObject(this.privateKey);
        o.writeObject(this.publicKey);
        o.writeObject(this.publicExponent);
        o.writeObject(this.modulus);
    }

    // de-serialization of the object
    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException{
        // Reads fields back in exactly the order `writeObject` wrote them; reordering either side
        // breaks the casts.
        this.keyPair = (KeyPair) o.readObject();
        this.privateKey = (RSAPrivateKey) o.readObject();
        this.publicKey = (RSAPublicKey) o.readObject();
        this.publicExponent = (String) o.readObject();
        this.modulus = (String) o.readObject();
    }

    // public methods ---------------------------------------------------------
    public String decrypt(String encoded) throws Exception{
        // by default do nothing
        String retStr = null;
        try{
            if (encoded != null) {

                this.privateKey = keyPair.getPrivate();
                // decrypt using the private key
                Cipher decryptCipher = Cipher.getInstance(STRINGS[3]);
                decryptCipher.init(Cipher.DECRYPT_MODE, this.privateKey);
                
                // Encrypted data may have one or more space separated chunks
                String[] enChunks = encoded.split(" ");
                ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                for (int i = 0; i < enChunks.length; i++) {

                    byte[] fileBytes = new BigInteger(enChunks[i], 16).toByteArray();
                    byte[] decryptedBytes;
                    
                    // The bytes converted from big integers (with signum set
                    // to positive) may have an extra leading zero byte that
                    // needs to be removed before it can be used for decryption
                    try{
                        // For example, chunk "ff01" parses to bytes {0x00, 0xff, 0x01} because the
                        // sign byte is added, and the copy below passes {0xff, 0x01} to the
                        // cipher.
                        if(fileBytes[0] == 0 && fileBytes.length > 1){
                            byte[] b = new byte[fileBytes.length-1];
                            System.arraycopy(fileBytes, 1, b, 0, b.length);
                            decryptedBytes = decryptCipher.doFinal(b);
                        }else{
                            decryptedBytes = decryptCipher.doFinal(fileBytes);
                        }
                    }catch(Exception ex){
                        throw ex;
                    }
                    // Plaintext pieces are appended in chunk order, so the result matches the
                    // original string only if the chunks arrive in encryption order.
                    byteOS.write(decryptedBytes);
                }
                // convert the bytes to a string
                byte[] readBytes = byteOS.toByteArray();
                // The joined bytes are decoded as a whole, so a multi-byte character split across
                // two encrypted chunks still comes back intact.
                retStr = new String(readBytes, STRINGS[2]);

                byteOS.close();
                byteOS = null;
            }
            return retStr;
        } catch (Exception ex) {
            // Every failure, including a non-hex chunk or a null `keyPair`, is rethrown as a plain
            // `Exception` carrying only the original message.
            throw new Exception(CommonLogCode.DECRYPT_FAIL.params(ex.getMessage()).message());
        }
    }

    public static String[] getChunks(String s, int blockSz){
        String[] splits = null;

        // For example, a 120-character string with blockSz 53 gives ceil(2.26) = 3 slots, filled
        // with pieces of 53, 53 and 14 characters; an empty string yields a zero-length array.
        int numOfDivs = (int) Math.ceil((double)s.length()/blockSz);
        splits = new String[numOfDivs];

        int idx = 0, splitCnt = 0;
        while(idx < s.length()){
            if(s.length()-idx < blockSz){
                splits[splitCnt++] = s.substring(idx);
            }else{
                splits[splitCnt++] = s.substring(idx, idx+blockSz);
            }
            idx += blockSz;
        }
        return splits;
    }

    // encrypt an incoming string
    public String encrypt(String value) throws Exception{
        String ret = null;
        byte[] encrypted = null;
        int block_size = 53;

        // if we have to encrypt a string more than the block
        // size then we should divide the string into multiple chunks,
        // each encrypted chunk is followed by a space
        try{
            // Input of exactly 53 characters takes the single-block branch and gets no trailing
            // space. Longer input ends with a space, which `split(" ")` in `decrypt` drops as a
            // trailing empty string.
            if(value.length() > block_size){
                String[] split = RSACrypto.getChunks(value, block_size);
                String concatStr = "";
                for(int i=0; i < split.length; i++){
                    // Pieces are measured in characters, not bytes, so a piece with multi-byte
                    // characters encodes to more than 53 bytes before encryption.
                    encrypted = cipher.doFinal(split[i].getBytes(STRINGS[0]));
                    String s = RSACrypto.hexConvert(encrypted, encrypted.length);
                    concatStr += s + " ";
                }
                ret = concatStr;

            }else{
                encrypted = cipher.doFinal(value.getBytes(STRINGS[1]));
                ret = RSACrypto.hexConvert(encrypted, encrypted.length);
            }
        }
        catch(Exception ex){
         // if we cant encrypt return a null string
            ret = null;
        }
        // Null whenever encryption fails, including a null `value` (caught as a
        // `NullPointerException`) or a null `cipher` on the seed-constructor path.
        return ret;
    }

    // getter methods ---------------------------------------------------------
    public String getPublicE(){
        return this.publicExponent;
    }

    public String getPrivateKey(){
        // The private exponent in hex, or null when no private key is held.
        return this.privateKey == null ? null : ((RSAPrivateKey) this.privateKey).getPrivateExponent().toString(16);
    }

    public String getModulus(){
        return this.modulus;
    }

    // public static methods --------------------------------------------------
    public static String hexConvert(byte[] raw, int len){
        if (raw == null) {
            return null;
        }
        // Each byte becomes two characters: the high nibble indexes `STRINGS[9]` and the low
        // nibble indexes `STRINGS[8]`, so byte 0xA7 uses index 10, then index 7. `len` can be
        // smaller than `raw.length` to convert only a prefix.
        StringBuffer hexVal = new StringBuffer(2 * len);
        for (int i = 0; i < len; i++ )
        {
          hexVal.append(STRINGS[9].charAt((raw[i] & 0xF0) >> 4));
          hexVal.append(STRINGS[8].charAt((raw[i] & 0x0F)));
        }
        return hexVal.toString();
    }

    public static String hexConvert(byte[] raw){
        return hexConvert(raw, raw.length);
    }

    public static void main(String[] args) {
    }

}
