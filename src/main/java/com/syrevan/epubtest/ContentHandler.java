/*
 * Serves book files from disk to the EPUB reader and decrypts HTML and XHTML pages with AES-CBC.
 * The constructor builds one Cipher from the book key string. The part before the bar goes with
 * the private key through CommonUtils.rsaDecryptToSecretKey to give the AES key, and the part
 * after it becomes the IV. getLength and getInputStream both decrypt a whole page into memory with
 * that shared cipher, and read other files as they are. Paths are built by joining the base
 * directory and content path with a slash.
 */
package com.syrevan.epubtest;

import android.util.Log;

import com.syrevan.epub.ContentListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import app.imageloader.IoUtils;
import vn.obvato.android.utils.CommonUtils;

class ContentHandler implements ContentListener {
    private Key mPrivateKey;
    private String mBookDecryptKeyString;
    /**
     * Each CipherOutputStream close finishes the pass and resets the cipher to its initialized
     * state, which is why one instance can serve file after file.
     */
    private Cipher cipher;

    public ContentHandler(Key privatekey, String bookDecryptKeyString) {
        mPrivateKey = privatekey;
        mBookDecryptKeyString = bookDecryptKeyString;

        // The bar is escaped because split takes a regex. A string with no bar has no split[1], so
        // the constructor throws before reaching the try.
        String[] split = bookDecryptKeyString.split("\\|");
        // CBC needs a 16-byte IV, so the text after the bar must encode to exactly 16 UTF-8 bytes.
        // Otherwise init fails, which is only logged and leaves the cipher uninitialized.
        byte iv[] = split[1].getBytes(Charset.forName("UTF-8"));

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, CommonUtils.rsaDecryptToSecretKey
                    (mPrivateKey, split[0]), ivSpec);
        } catch (Exception ex) {
            Log.e("ContentHandler","RSA decryption error: " + ex.getMessage());
        }

    }

    /**
     * Gives the decrypted size for pages, which differs from the file size because PKCS5 padding
     * adds 1 to 16 bytes. For example, a 48-byte file whose last block carries 5 padding bytes
     * gives 43. An absent file or a failed decryption gives 0.
     */
    public long getLength(String baseDirectory, String contentPath) {
        long ret = 0;
        String path = baseDirectory + "/" + contentPath;
        File file = new File(path);

        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                boolean encrypted = false;
                if (contentPath.contains(".htm") || contentPath.contains(".xhtm"))
                    encrypted = true;

                if (encrypted == true) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    CipherOutputStream cs = new CipherOutputStream(os, cipher);

                    byte[] data = new byte[16];
                    int bytesRead;
                    while ((bytesRead = fis.read(data)) != -1) {
                        cs.write(data, 0, bytesRead);
                    }
                    cs.flush();
                    // close runs the final step that checks and strips the padding; without it the
                    // last block would be missing from os.
                    cs.close();

                    byte[] bytes = os.toByteArray();
                    ret = bytes.length;
                } else {
                    ret = file.length();
                }
                return ret;
            } catch (Exception ex) {
                Log.e("ContentHandler","RSA decryption error: " + baseDirectory + " " + contentPath + " " + ex.getMessage());
                return 0;
            }
        }

        return 0;
    }

    public boolean isExists(String baseDirectory,String contentPath){
        boolean ret = false;
        String path = baseDirectory + "/" + contentPath;
        File f = new File(path);
        Log.w("EPub",contentPath);
        if (f.exists()) ret = true;
        return ret;
    }
    public long getLastModified(String baseDirectory, String contentPath){
        long ret = 0;
        String path = baseDirectory + "/" + contentPath;
        File f = new File(path);
        if(f.exists()) ret = f.lastModified();
        return ret;
    }
    /**
     * Plain files come back as an open FileInputStream that the caller must close. Pages are
     * decrypted in full, their file stream is closed, and the bytes are served from memory.
     */
    public InputStream getInputStream(String baseDirectory, String contentPath) {
        InputStream ret=null;
        String path = baseDirectory + "/" + contentPath;
        File f = new File(path);
        try {
            InputStream is = new FileInputStream(f);
            ret = is;

            boolean encrypted = false;
            if (contentPath.contains(".htm") || contentPath.contains(".xhtm"))
                encrypted = true;

            if (encrypted == true) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                CipherOutputStream cs = new CipherOutputStream(os,cipher);

                byte[] data = new byte[16];


                int bytesRead;
                while ((bytesRead = is.read(data)) != -1) {
                    cs.write(data, 0, bytesRead);
                }
                cs.flush();
                cs.close();
                is.close();

                byte[] bytes = os.toByteArray();

                ret = new ByteArrayInputStream(bytes);
            }

            return ret;
        } catch (Exception tr) {
            Log.e("ContentHandler","RSA decryption error: " + baseDirectory + " " + contentPath + " " + tr.getMessage());
            // ret is still the file stream if decryption failed, or null if the file could not be
            // opened.
            IoUtils.closeSilently(ret);
            return null;
        }
    }
}
