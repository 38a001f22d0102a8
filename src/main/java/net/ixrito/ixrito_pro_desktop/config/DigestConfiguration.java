/*
 * Provides two named beans, an MD5 MessageDigest and a CRC32 Checksum.
 */
package net.ixrito.ixrito_pro_desktop.config;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DigestConfiguration {

    /**
     * MD5 cryptographic message digest generator.
     */
    @Bean(name = "DigestMD5")
    public MessageDigest digestMD5() throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no provider offers MD5, which fails context
        // startup.
        return MessageDigest.getInstance("MD5");
    }

    /**
     * CRC32 checksum generator.
     */
    @Bean(name = "DigestCRC32")
    public Checksum digestCRC32() {
        return new CRC32();
    }
}
