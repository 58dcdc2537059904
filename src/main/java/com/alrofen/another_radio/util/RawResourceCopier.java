package com.alrofen.another_radio.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a bundled raw resource into internal storage, for example so SQLite can open it from a
 * path.
 */
public class RawResourceCopier {

	/**
	 * copy raw resource into the app's files directory
	 * @param presetsFileName
	 * @param resourceId
	 * @return the path of the copied file, null if there are some errors
	 */
	public static String copyRawResource(Context context, String presetsFileName, int resourceId){
		InputStream is = null;
		FileOutputStream fos = null;
		File presetsFile = null;
		try {
			String dirPath = context.getFilesDir().getAbsolutePath() + "/";
			presetsFile = new File(dirPath + presetsFileName);
			// An existing file is returned as is, so a changed resource is not copied over an
			// earlier copy.
			if (presetsFile.exists()) {
				return presetsFile.getAbsolutePath();
			}
			fos = new FileOutputStream(presetsFile);
			is = context.getResources().openRawResource(resourceId);
			byte buf[] = new byte[1024];
			int n = 0;
			// Copies in chunks of up to 1024 bytes until read returns -1.
			while(-1 != (n = is.read(buf))){
				fos.write(buf, 0, n);
			}
			return presetsFile.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			// A partial copy is removed, so a later call copies again instead of returning it.
			if (presetsFile != null) {
				presetsFile.delete();
			}
		} finally{
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
