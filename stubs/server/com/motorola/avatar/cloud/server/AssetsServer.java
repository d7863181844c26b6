/*
 * Stand-in for the assets endpoint server; not the real service. It answers the app's
 * getAssetNoAuth request (a DeviceProfile) with a DoodleManifest made from a folder of show
 * packages (folders holding app.lua), and serves each package as a jar signed with the
 * development key stubs/server/avatar-dev.p12, whose certificate is res/raw/avatar_cert_prod.
 * A package's files sit in the jar under its name, as a show package sits under its root.
 * Downloads honour Range. It listens on the loopback address only.
 *
 * An optional doodle.properties in a package folder gives its title, unmeteredOnly and
 * enableWifiText; it is not packed.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *          -Dexec.mainClass=com.motorola.avatar.cloud.server.AssetsServer -Dexec.args="FOLDER PORT"
 */
package com.motorola.avatar.cloud.server;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.assetsEndpoint.model.DeviceProfile;
import com.google.api.services.assetsEndpoint.model.Doodle;
import com.google.api.services.assetsEndpoint.model.DoodleManifest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jdk.security.jarsigner.JarSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public class AssetsServer {
    public static final String MANIFEST_PATH = "/_ah/api/assetsEndpoint/v1/getAssetNoAuth";
    private static final String ASSETS_PATH = "/assets/";
    private static final String PROPERTIES = "doodle.properties";
    private static final char[] PASSWORD = "avatar-dev".toCharArray();

    private final File mPackages;
    private final PrivateKey mKey;
    private final CertPath mCertPath;
    private final HttpServer mServer;
    private final JsonFactory mJson = JacksonFactory.getDefaultInstance();

    /** A package's signed jar, kept while the package's files stay the same. */
    private static class Jar {
        String key;
        byte[] bytes;
        String md5;
        long unpackedSize;
    }

    private final Map<String, Jar> mJars = new HashMap<>();

    /**
     * Serves the packages in packages, signed with the first key of a PKCS12 keystore, on the
     * given port of the loopback address (0 picks a free one).
     */
    public AssetsServer(File packages, int port, File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        String alias = ks.aliases().nextElement();
        mKey = (PrivateKey) ks.getKey(alias, PASSWORD);
        mCertPath = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(ks.getCertificateChain(alias)));
        mPackages = packages;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(MANIFEST_PATH, exchange -> answer(exchange, this::sendManifest));
        mServer.createContext(ASSETS_PATH, exchange -> answer(exchange, this::sendAsset));
        mServer.start();
    }

    /** The root URL the app's endpoint setting takes. */
    public String getRootUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + "/_ah/api/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Runs a handler; a failure is printed and answered with 500. */
    private static void answer(HttpExchange exchange, HttpHandler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), 0);
        }
    }

    private void sendManifest(HttpExchange exchange) throws IOException {
        // the device profile is read as the endpoint reads it; every device gets every package
        InputStream request = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            request = new GZIPInputStream(request);
        }
        mJson.fromInputStream(request, DeviceProfile.class);
        String assetsUrl = getRootUrl().replace("/_ah/api/", ASSETS_PATH);
        List<Doodle> doodles = new ArrayList<>();
        for (File dir : packages()) {
            Jar jar = jar(dir);
            Properties props = properties(dir);
            String name = dir.getName();
            doodles.add(new Doodle()
                    .setId((long) (name.hashCode() & 0x7fffffff))
                    .setName(name)
                    .setTitle(props.getProperty("title", name))
                    .setAssetUrl(assetsUrl + name + ".jar")
                    .setAssetSize((long) jar.bytes.length)
                    .setAssetMD5(jar.md5)
                    .setUnpackedAssetSize(jar.unpackedSize)
                    .setUnmeteredOnly(Boolean.parseBoolean(props.getProperty("unmeteredOnly", "false")))
                    .setEnableWifiText(props.getProperty("enableWifiText", "Connect to Wi-Fi to get " + name)));
        }
        byte[] body = mJson.toByteArray(new DoodleManifest().setAssets(doodles));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, 200, body, 0);
    }

    /** GET /assets/NAME.jar, whole (200) or from the offset of a "bytes=N-" Range (206). */
    private void sendAsset(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(ASSETS_PATH.length());
        File dir = new File(mPackages, file.replaceAll("\\.jar$", ""));
        if (!file.endsWith(".jar") || !new File(dir, "app.lua").isFile()) {
            send(exchange, 404, new byte[0], 0);
            return;
        }
        byte[] bytes = jar(dir).bytes;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, bytes, Math.min(from, bytes.length));
        } else {
            send(exchange, 200, bytes, 0);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, int from) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length - from == 0 ? -1 : bytes.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes, from, bytes.length - from);
        }
    }

    /** Folders holding app.lua, by name. */
    private List<File> packages() {
        List<File> dirs = new ArrayList<>();
        File[] files = mPackages.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File dir : files) {
                if (new File(dir, "app.lua").isFile()) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    private static Properties properties(File dir) throws IOException {
        Properties props = new Properties();
        File file = new File(dir, PROPERTIES);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /** The package's files, relative paths in order, leaving out doodle.properties. */
    private static List<String> files(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            String path = prefix + f.getName();
            if (f.isDirectory()) {
                files(f, path + "/", out);
            } else if (!path.equals(PROPERTIES)) {
                out.add(path);
            }
        }
        return out;
    }

    /** The signed jar of a package, built again only when its files changed. */
    private synchronized Jar jar(File dir) throws IOException {
        List<String> paths = files(dir, "", new ArrayList<>());
        StringBuilder key = new StringBuilder();
        for (String path : paths) {
            File f = new File(dir, path);
            key.append(path).append(':').append(f.length()).append(':').append(f.lastModified()).append(';');
        }
        Jar jar = mJars.get(dir.getName());
        if (jar != null && jar.key.equals(key.toString())) {
            return jar;
        }
        jar = new Jar();
        jar.key = key.toString();
        File unsigned = File.createTempFile("package", ".jar");
        try {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(unsigned.toPath()), manifest)) {
                for (String path : paths) {
                    byte[] data = Files.readAllBytes(new File(dir, path).toPath());
                    out.putNextEntry(new JarEntry(dir.getName() + "/" + path));
                    out.write(data);
                    out.closeEntry();
                    jar.unpackedSize += data.length;
                }
            }
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            try (ZipFile zip = new ZipFile(unsigned)) {
                new JarSigner.Builder(mKey, mCertPath).build().sign(zip, signed);
            }
            jar.bytes = signed.toByteArray();
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(jar.bytes)) {
                md5.append(String.format("%02x", b & 0xff));
            }
            jar.md5 = md5.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            unsigned.delete();
        }
        mJars.put(dir.getName(), jar);
        return jar;
    }

    public static void main(String[] args) throws Exception {
        File keystore = new File(args.length > 2 ? args[2] : "stubs/server/avatar-dev.p12");
        AssetsServer server = new AssetsServer(new File(args[0]), Integer.parseInt(args[1]), keystore);
        System.out.println("Assets endpoint stand-in at " + server.getRootUrl()
                + " (set debug.avatar.endpoint to it)");
        Thread.currentThread().join();
    }
}
