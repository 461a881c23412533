/*
 * Hashes and checks passwords with PBKDF2-HMAC-SHA1, makes random passwords, and encrypts or
 * decrypts strings with AES. createHash stores the iteration count, salt and hash together in one
 * hex string. validatePassword splits that string apart and reruns deriveKey with the same
 * parameters. hexToBytes and bytesToHex are the two halves of that one hex format. encrypt and
 * decrypt build the same key and IV, so text from one goes back through the other.
 */
package com.symeria.athena.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordHashUtil {

    /**
     * Shared generator used only by generateRandomPassword.
     */
    private static final Random random = new SecureRandom();

    public static String createHash(String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return createHash(password.toCharArray());
    }

    public static String createHash(char[] password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Generate a random salt
        SecureRandom random = new SecureRandom();
        // 24 salt bytes and a 24-byte (192-bit) hash each become 48 hex digits, so the stored form
        // is 1000, a colon, 48 hex digits, a colon and 48 more.
        int ITERATIONS = 1000;
        byte[] salt = new byte[24];
        random.nextBytes(salt);

        // Hash the password
        byte[] hash = deriveKey(password, salt, ITERATIONS, 24);

        // format iterations:salt:hash
        return ITERATIONS + ":" + bytesToHex(salt) + ":" + bytesToHex(hash);
    }

    public static boolean validatePassword(String password, String correctHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return validatePassword(password.toCharArray(), correctHash);
    }

    public static boolean validatePassword(char[] password, String correctHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Decode the hash into its parameters
        String[] params = correctHash.split(":");
        // Parameters come from the stored string rather than constants, so a hash made with
        // another iteration count or hash length still checks. A string with fewer than three
        // colon-separated parts, or with a non-numeric count, throws instead of returning false.
        int iterations = Integer.parseInt(params[0]);
        byte[] salt = hexToBytes(params[1]);
        byte[] hash = hexToBytes(params[2]);
        // Compute the hash of the provided password, using the same salt,
        // iteration count, and hash length
        byte[] testHash = deriveKey(password, salt, iterations, hash.length);
        // Compare the hashes in constant time. The password is correct if
        // both hashes match.
        return slowEquals(hash, testHash);
    }

    private static boolean slowEquals(byte[] a, byte[] b) {
        // Starting from the XOR of the lengths makes arrays of different length unequal even when
        // the shorter is a prefix of the longer. The loop then ORs in every byte difference
        // without stopping early.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++)
            diff |= a[i] ^ b[i];
        return diff == 0;
    }

    private static byte[] deriveKey(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // PBEKeySpec takes its length in bits, so 24 bytes becomes 192.
        int keyLength = bytes * 8;
        PBEKeySpec spec = new PBEKeySpec(
                password, salt, iterations, keyLength
        );
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return skf.generateSecret(spec).getEncoded();
    }

    /**
     * @param hex input string in hexadecimal
     * @return byte array with bytes as represented in input
     */
    private static byte[] hexToBytes(String hex) {
        // Reads two hex digits per byte, and an odd trailing digit is dropped. Example: "0aff"
        // gives 10 and 255, and the cast stores 255 as -1.
        byte[] hexedBytes = new byte[hex.length() / 2];
        for (int i = 0; i < (hexedBytes.length); i++) {
            hexedBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return hexedBytes;
    }

    private static String bytesToHex(final byte[] bytes) {
        // Signum 1 reads the bytes as a positive number, but toString drops leading zeros, so the
        // gap is refilled. Example: {0x00, 0x0f} gives "f", padding 3, and "%03d" of 0 yields
        // "000f".
        BigInteger b = new BigInteger(1, bytes);
        String retval = b.toString(16);
        int padding = bytes.length * 2 - retval.length();
        if (padding > 0)
            retval = String.format("%0" + padding + "d", 0) + retval;

        return retval;
    }

    public static String generateRandomPassword() {
        // 72 symbols. nextDouble is below 1, so the index stays within 0..71.
        String AB = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+!@%$*_()?";
        int len = 24;
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt((int) (random.nextDouble() * AB.length())));
        return sb.toString();
    }

    public static String generatePassword(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        int ITERATIONS = 1000;
        // The salt is the bytes of a fixed string in the platform charset. Unlike createHash, the
        // same password therefore always gives the same 48-digit hex result.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                "7318cb6354bbc02f4e971fd3e1a5f75f630247cfc10cc6a9".getBytes(), ITERATIONS, 192);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = f.generateSecret(spec).getEncoded();
        return bytesToHex(hash);
    }

    public static String encrypt(String plainText) {
        byte[] encrypted = null;
        // encrypt and encode the resulting byte array with Base64
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keyspec = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(), "AES");
            // The IV must be 16 bytes to match the AES block size. decrypt builds the same key and
            // IV, so the two round-trip.
            IvParameterSpec ivspec = new IvParameterSpec("1234567890123456".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            encrypted = cipher.doFinal(plainText.getBytes());
            // Flag 0 is Base64.DEFAULT. Any failure, including a null plainText, is printed and
            // turns into a null return.
            return new String(Base64.encode(encrypted, 0));

        }
        catch (Exception e) { e.printStackTrace(); }

        return null;
    }

    public static String decrypt(String encryptedText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keyspec = new SecretKeySpec("PLACEHOLDER_AES_KEY_32_BYTES_XXX".getBytes(), "AES");
            IvParameterSpec ivspec = new IvParameterSpec("1234567890123456".getBytes());
            // Only the listed checked exceptions become a null return. Unchecked ones, such as
            // IllegalArgumentException from malformed Base64 or a NullPointerException for null
            // input, reach the caller.
            byte[] decodedValue = Base64.decode(encryptedText, Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            return new String(decryptedVal);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return null;
    }
}
