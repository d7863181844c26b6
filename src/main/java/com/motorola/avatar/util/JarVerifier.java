package com.motorola.avatar.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarVerifier {
    /**
     * Extracts the JAR file and verifies each entries signature. This method does not return the status
     * of the verified JAR. If an {@link Exception} is not thrown, you can assume the JAR has passed validity
     * tests. An exception is thrown when:
     * <ol>
     * <li>The JAR has no manifest</li>
     * <li>Not all files were signed</li>
     * <li>The JAR was not signed with one of the trusted certificates</li>
     * <li>Reading or writing an entry failed</li>
     * </ol>
     *
     * @param jarFile
     *            The {@link JarFile} to read
     * @param rootDir
     *            The location where to extract the JAR
     * @param control
     *            The {@link IOHelper.CopyControl} used for canceling reads (if desired)
     * @param trustedCerts
     *            The certificates accepted as signers
     * @throws IOException
     *             Thrown if any part of the verification process fails
     */
    public static void extractAndVerify(JarFile jarFile, File rootDir, IOHelper.CopyControl control, List<X509Certificate> trustedCerts)
            throws IOException {
        // A JAR with no manifest cannot carry signatures, so it is rejected before anything is
        // extracted.
        Manifest man = jarFile.getManifest();
        if (man == null) {
            // SecurityException is unchecked. Callers catching only IOException will not catch
            // this or the other signature failures below.
            throw new SecurityException("The JAR is not signed");
        }

        // The trailing separator makes the prefix test exact, so a sibling such as "root2" does
        // not pass as being inside "root".
        String rootPath = rootDir.getCanonicalPath() + File.separator;
        InputStream jis;
        File copy, dir;
        FileOutputStream fos;
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
            JarEntry jarEntry = entries.nextElement();
            // META-INF holds the manifest and signature files. These entries are neither extracted
            // nor checked.
            if (!jarEntry.getName().startsWith("META-INF")) {
                copy = new File(rootDir, jarEntry.getName());
                // Refuse entries that would be extracted outside of the root directory
                if (!copy.getCanonicalPath().startsWith(rootPath)) {
                    throw new SecurityException("Asset pack has an entry outside of the target directory");
                }
                dir = copy.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // Create Dirs
                if (jarEntry.isDirectory()) {
                    copy.mkdirs();
                } else {
                    // The entry must be fully read before getCertificates() returns its signers,
                    // which is why the copy comes before the check. Because of this order, a
                    // failing entry has already been written under rootDir when the exception is
                    // thrown.
                    jis = jarFile.getInputStream(jarEntry);
                    fos = new FileOutputStream(copy);
                    try {
                        // Write the file to the disk
                        IOHelper.copy(jis, fos, control);
                    } finally {
                        IOHelper.close(jis, fos);
                    }

                    // Directory entries carry no certificates, so only file entries are checked.
                    Certificate[] certs = jarEntry.getCertificates();
                    if (certs == null || certs.length == 0) {
                        // At least one entry is not signed. Throw security exception and abort
                        throw new SecurityException("Asset pack has unsigned files");
                    }

                    // All files are signed. Ensure they are signed with the proper cert
                    boolean signedWithProperCert = false;
                    // One trusted signer among the entry's certificates is enough.
                    for (int i = 0; i < certs.length; i++) {
                        if (isTrusted(certs[i], trustedCerts)) {
                            signedWithProperCert = true;
                            break;
                        }
                    }

                    if (!signedWithProperCert) {
                        throw new SecurityException("The JAR is not signed by a trusted signer");
                    }
                }
            }
        }
    }

    /**
     * Matches by certificate equality against the list. An empty list trusts nothing.
     */
    private static boolean isTrusted(Certificate cert, List<X509Certificate> trustedCerts) {
        boolean result = false;
        for (X509Certificate tc : trustedCerts) {
            if (tc.equals(cert)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
