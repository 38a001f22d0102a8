/*
 * Produces hex MD5 and CRC32 strings of UTF-8 text and builds a request signature from a URI, a
 * body, the Cache entry under '@' and the Registry device code. A missing '@' entry adds nothing
 * between "::key::" and "::device_code::". Each encoder reuses one injected digest object and
 * resets it first, so state from an earlier call cannot change the next result.
 */
package net.ixrito.ixrito_pro_desktop.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.Checksum;

import net.ixrito.ixrito_pro_desktop.repository.Cache;
import net.ixrito.ixrito_pro_desktop.repository.Registry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("net.ixrito.ixrito_pro_desktop.utils.Digest")
public class Digest {

    @Autowired
    @Qualifier("DigestMD5")
    private MessageDigest digestMD5;

    @Autowired
    @Qualifier("DigestCRC32")
    private Checksum digestCRC32;

    /**
     * MD5 algo
     */
    public String encodeMD5(String str) throws UnsupportedEncodingException {
        byte[] buffer = str.getBytes("UTF-8");
        this.digestMD5.reset();
        this.digestMD5.update(buffer, 0, buffer.length);

        // BigInteger with signum 1 reads the 16 bytes as unsigned, and toString(16) drops leading
        // zeros, so the result can be shorter than 32 digits.
        return new BigInteger(1, this.digestMD5.digest()).toString(16);
    }

    /**
     * CRC32 algo
     */
    public String encodeCRC32(String str) throws UnsupportedEncodingException {
        byte[] buffer = str.getBytes("UTF-8");
        this.digestCRC32.reset();
        this.digestCRC32.update(buffer, 0, buffer.length);
        long result = this.digestCRC32.getValue();

        // The CRC32 value is unsigned 32-bit and is not padded, so the string has one to eight hex
        // digits.
        return Long.toString(result, 16);
    }

    /**
     * MD5 of *uri*::body::*CRC32 of body*::key::*key*::device_code::*CRC32 of device_code*,
     * padded to 32 hex digits and followed by the CRC32 of device_code
     */
    public String assignRequest(String uri, String body) throws UnsupportedEncodingException {

        // create  *uri*::body::*CRC32 of body*::key::*key*::device_code::*CRC32 of device_code*
        String encodingData = uri + "::body::" + this.encodeCRC32(body) + "::key::"
                + (Cache.containsKey('@') ? Cache.get('@') : "")
                + "::device_code::"
                + this.encodeCRC32(Registry.containsKey(Registry.DEVICE_CODE) ? Registry.get(Registry.DEVICE_CODE) : "");

        // MD5
        encodingData = this.encodeMD5(encodingData);
        // Restores the zeros BigInteger dropped. A digest whose first byte is 0x0a gives 31 hex
        // digits, so one "0" is prepended to reach 32.
        while (encodingData.length() < 32) {
            encodingData = "0" + encodingData;
        }

        // The device code's CRC32 follows the fixed-width MD5 and starts at index 32. A missing
        // device code is hashed as the empty string, both here and inside the MD5 input.
        encodingData += this.encodeCRC32(Registry.containsKey(Registry.DEVICE_CODE) ? Registry.get(Registry.DEVICE_CODE) : "");

        return encodingData;
    }
}
