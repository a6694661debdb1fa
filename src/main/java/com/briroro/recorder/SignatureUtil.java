package com.briroro.recorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignatureUtil {
    private static final boolean logEnabled = AppConfig.debug;

    /**
     * 获取签名的md5
     */
    public static String getSignatureChecksum(Context context) {
        // A stored value is returned without reading the package signatures again.
        String signatureChecksum = AppSettings.getInstance(context).getCachedSignature();
        if (signatureChecksum != null) {
            return signatureChecksum;
        }

        if (AppConfig.debug) {
            Logger.v("SingnatureCheckUtil", "Not signature found in global config. try to get a new one");
        }

        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES | PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (pinfo == null || pinfo.signatures == null || pinfo.signatures.length <= 0) {
            return null;
        }

        // Only the first signer's signature is hashed.
        Signature appSign = pinfo.signatures[0];
        String checksum = hashMd5(appSign.toByteArray());
        if (null == checksum) {
            return null;
        }
        if (logEnabled) {
            Logger.i("SingnatureCheckUtil", "signature checksum: " + checksum);
        }
        // Only the first 5 base-36 characters are returned and stored for later calls.
        signatureChecksum = checksum.substring(0, 5);
        AppSettings.getInstance(context).setCachedSignature(signatureChecksum);
        return signatureChecksum;
    }

    /**
     * Compute the MD5 checksum of the specified unsigned binary byte array and return the hash
     * value as a string.
     *
     * @param bytes Array of unsigned bytes on which to compute the MD5 hash.
     * @return The MD5 hash of the input, as a string.
     */
    private static String hashMd5(final byte[] bytes) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);

            // The digest is read as a signed number. abs() drops the sign, so the text never
            // starts with '-', and leading zero digits vanish.
            final BigInteger hash = new BigInteger(messageDigest.digest());
            return hash.abs().toString(36);
        } catch (final Exception e) {
            if (logEnabled) {
                Logger.w("SingnatureCheckUtil", "Should never happen! Exception: " + e);
            }
            return null;
        }
    }

    /**
     * Compute the MD5 checksum of the specified string object and return the hash
     * value as a string.
     *
     * @param s String on which to compute the MD5 hash.
     * @return The MD5 hash of the input, as a string.
     */
    public static String hashMd5(final String s) {
        // Converts with the platform default charset, so the same string can hash differently
        // under another default.
        return hashMd5(s.getBytes());
    }
}
