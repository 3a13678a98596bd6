/*
 * Stand-in for the video cache library's HttpProxyCacheServer (com.danikula:videocache is not served by Maven
 * Central). A local HTTP proxy on 127.0.0.1: getProxyUrl(url, ...) hands back an address on it for the URL; a
 * request there fetches the URL once into the app's cache folder and serves the cached file.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public class HttpProxyCacheServer {

    private final File cacheDir;
    private final HttpServer server;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = cacheFile(url);
        if (allowCachedFileUri && file.exists()) return Uri.fromFile(file).toString();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    /**
     * The library streams to the player while still downloading and honours Range requests. This
     * stub downloads the whole file first and always answers 200 with the full body.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String url = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), StandardCharsets.UTF_8);
        File file = cacheFile(url);
        try {
            if (!file.exists()) {
                cacheDir.mkdirs();
                File part = new File(cacheDir, file.getName() + ".download");
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // The library's default file names also keep the URL's extension; here the name is the
            // MD5 hex alone.
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
