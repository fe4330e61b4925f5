package com.syrevan.epubtest;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;

import app.imageloader.IoUtils;
import app.reader.ChunkedByteArrayStream;
import com.syrevan.epub.i_2;
import vn.obvato.android.utils.CommonUtils;

/**
 * <p>
 * Content handler that serves ePub files, decrypting HTML chapters with an AES cipher.
 * </p>
 */

class DecryptingContentHandler implements i_2 {

	private Key key;
	private String cipherSpec;
	private Cipher cipher;

	/**
	 * <p>
	 * Initializes the AES cipher from the key and the cipher spec string, which holds the
	 * encrypted secret key and the IV separated by '|'.
	 * </p>
	 */
	public DecryptingContentHandler(Key key, String cipherSpec) {
		this.key = key;
		this.cipherSpec = cipherSpec;

		// cipherSpec needs at least one '|'. items[0] is the RSA-encrypted key and items[1] the
		// IV, whose UTF-8 bytes must be 16 long for AES/CBC. A missing '|' throws here, outside
		// the try.
		String[] items = cipherSpec.split("\\|");

		byte[] iv = items[1].getBytes(Charset.forName("UTF-8"));

		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec cipherIV = new IvParameterSpec(iv);
			Key secretKey = CommonUtils.rsaDecryptToSecretKey(key, items[0]);
			
			cipher.init(Cipher.DECRYPT_MODE, secretKey, cipherIV);

		} catch (Exception e) {
			// The constructor still completes. Later decryption with this cipher then fails inside
			// b and c, which return 0 or null.
			Log.e("ContentHandler", "RSA decryption error: " + e.getMessage());
		}
	}

	/**
	 * <p>
	 * Tests if file exists within base ePub directory.
	 * </p>
	 * 
	 * @param epubFile
	 *            ePub file name
	 * @param path
	 *            path to file to be tested
	 * @return true if file exists, false otherwise
	 */
	@Override
	public boolean a(String epubFile, String path) {
		String fileName = epubFile + "/" + path;
		File f = new File(fileName);
		Log.w("EPub", path);
		return f.exists();
	}

	/**
	 * <p>
	 * Gets length (in bytes) of decoded file. HTML chapters are decrypted in full to determine
	 * their length; other files report their length on disk.
	 * </p>
	 * 
	 * @param epubFile
	 *            ePub file name
	 * @param path
	 *            path to file
	 */
	@Override
	public long b(String epubFile, String path) {
		String fileName = epubFile + "/" + path;
		File f = new File(fileName);
		if (f.exists()) {
			try (FileInputStream inputStream = new FileInputStream(f)) {
				long length = f.length();

				// ".xhtml" does not contain ".htm", so both checks are needed.
				if (path.contains(".htm") || path.contains(".xhtm")){
					ChunkedByteArrayStream innerStream = new ChunkedByteArrayStream();
					// The size after decryption differs from the file size because padding is
					// removed, so the whole chapter is decrypted just to measure it. For example,
					// a 1008-byte file with 1000 bytes of text reports 1000.
					CipherOutputStream outputStream = new CipherOutputStream(innerStream, cipher);
	
					byte[] buffer = new byte[16];
					int bytesRead = 0;
	
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
	
					outputStream.flush();
					// close() runs doFinal, which strips the PKCS5 padding and resets the shared
					// cipher for the next file.
					outputStream.close();
					return innerStream.toByteArray().length;
				}
				return length;

			} catch (Exception e) {
				// Any failure reports a length of 0.
				Log.e("ContentHandler", "RSA decryption error: " + epubFile + " " + path + " " + e.getMessage());
				return 0;
			}

		}

		return 0;
	}

	/**
	 * <p>
	 * Opens input stream to decoded data.
	 * </p>
	 * 
	 * @param epubFile
	 *            ePub file name
	 * @param path
	 *            path to file
	 * @return input stream for data to be read from
	 */
	@Override
	public InputStream c(String epubFile, String path) {
		String fileName = epubFile + "/" + path;
		File f = new File(fileName);

		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(f);

			if (path.contains(".htm") || path.contains(".xhtm")){
				ChunkedByteArrayStream innerStream = new ChunkedByteArrayStream();
				CipherOutputStream outputStream = new CipherOutputStream(innerStream, cipher);
	
				byte[] buffer = new byte[16];
				int bytesRead = 0;
	
				while ((bytesRead = fileStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
	
				outputStream.flush();
				outputStream.close();
				fileStream.close();
				// The whole decrypted chapter is held in memory.
				return new ByteArrayInputStream(innerStream.toByteArray());
			}
			// Non-HTML files are returned as the raw file stream.
			return fileStream;

		} catch (Exception e) {
			Log.e("ContentHandler", "RSA decryption error: " + epubFile + " " + path + " " + e.getMessage());
			IoUtils.closeSilently(fileStream);
			// Returns null when the file is missing or cannot be decrypted.
			return null;
		}

	}

}
