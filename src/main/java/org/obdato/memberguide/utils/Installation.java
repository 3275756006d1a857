/*
 * Gives the installation one stable random id: the first call writes a fresh UUID as UTF-8 to a
 * file in the app's files dir, and each call reads the whole file back and returns it. Being
 * synchronized on the class, two first calls can't both write the file.
 */
package org.obdato.memberguide.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One random id for this installation, written once to the app's files dir and read back later.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				FileOutputStream out = new FileOutputStream(installation);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
