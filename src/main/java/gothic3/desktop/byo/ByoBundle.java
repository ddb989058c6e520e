package gothic3.desktop.byo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ByoBundle {

    private final byte[] zip;

    ByoBundle() throws IOException {
        try (InputStream in = ByoBundle.class.getResourceAsStream("/byo.zip")) {
            if (in == null) {
                throw new IOException("this build of the app has no byo.zip (the game cannot be built at run time)");
            }
            this.zip = in.readAllBytes();
        }
    }

    // SHA-256 over the bundle bytes plus the app version, as lowercase hex.
    String hash() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(zip);
            md.update(("\u0000app=" + appVersion()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String appVersion() {
        String v = ByoBundle.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }

    Properties buildProperties() throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.getName().equals("game-patches/build.properties")) {
                    Properties p = new Properties();
                    p.load(zin);
                    return p;
                }
            }
        }
        throw new IOException("byo.zip has no game-patches/build.properties");
    }

    void extractTo(Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) {
                    continue;
                }
                // Reject entries that would resolve outside the target directory.
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) {
                    throw new IOException("bad entry " + e.getName());
                }
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
