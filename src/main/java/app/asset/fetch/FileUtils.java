/*
 * Holds the application context and derives the fetcher's folders and file names from it. Every
 * method that reaches the context needs init to have run first, because until then the field is
 * null.
 */
package app.asset.fetch;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtils {

    private static Context context;

    /**
     * Call once, before AssetFetcher.getInstance().
     */
    public static void init(Context context) {
        // Only the application context is kept, so no activity is held beyond its life.
        FileUtils.context = context.getApplicationContext();
    }

    static Context context() {
        return context;
    }

    static File rootDir() {
        return context.getFilesDir();
    }

    static File cacheRoot() {
        return context.getCacheDir();
    }

    static File subDir(File parent) {
        File dir = new File(parent, "assets");
        // The result of mkdirs is ignored; it is false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * The cache file of a URL, named by the MD5 hex of the URL.
     */
    static File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with zeros, so
            // every name is 32 hex characters even when the digest starts with zero bytes.
            return new File(subDir(cacheRoot()), String.format("%032x", new BigInteger(1, digest)))
                    .getAbsoluteFile();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
