/*
 * Unpacks zip archives bundled as app assets into app storage, but only on the app's second
 * launch. readZipFile keeps a launch counter in shared preferences: the first call raises it from
 * 0 to 1, and the second raises it to 2 and then streams the "save" asset into the parent of the
 * internal files directory and the "extsave" asset into the parent of the external files
 * directory, each through data. Once the counter is 2, calls do nothing.
 */
package com.WelvaVan.SaveTool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SaveTool {
	private static final String TAG = "SaveTool";
	private static final int BUFFER = 2048; 
	
    public static void data(Context context,String outputPath,InputStream inputStream) {
        // Closing the zip stream also closes inputStream.
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream, StandardCharsets.UTF_8)) {
            byte[] buffer = new byte[BUFFER];
            ZipEntry entry;
            // Each entry's name is resolved against outputPath, so a name such as "a/b.txt" lands
            // in a subfolder, and a file entry overwrites any existing file of that name.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String fileName = entry.getName();
                File file = new File(outputPath, fileName);
                if (!entry.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    try (BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER)) {
                        int count;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one entry.
                        while ((count = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
                            bos.write(buffer, 0, count);
                        }
                        bos.flush();
                    }
                } else {
                    file.mkdirs();
                }
            }
        } catch (IOException e) {
            // Errors are only printed, and entries extracted before the failure stay on disk.
            e.printStackTrace();
        }
    }
    public static void readZipFile(Context context) {
		try {
			Log.d(TAG,"进入readZipFile方法"+context);
			//记录启动次数，第二次启动时解压存档
			SharedPreferences preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    		int unzipCount = preferences.getInt("unzipCount", 0);
			// The counter is saved before extracting, so a failed extraction is not retried on
			// later launches.
			if (unzipCount == 1) {
				unzipCount++;
				SharedPreferences.Editor editor = preferences.edit();
    			editor.putInt("unzipCount", unzipCount);
				editor.apply();
							
				AssetManager assetManager = context.getAssets();

				String[] assetList = assetManager.list("");
				List<String> fileList = Arrays.asList(assetList);
				//如果assets目录下有存档1，解压到内部存储
				if (fileList.contains("save")) {
					// The parent of the files directory is the directory that holds it, so archive
					// paths are written relative to that level.
					String outputPath = context.getFilesDir().getParent();
					InputStream inputStream = assetManager.open("save");
					data(context,outputPath,inputStream);							
				}
				//如果assets目录下有存档2，解压到外部存储
				if (fileList.contains("extsave")) {
					String outputPath = context.getExternalFilesDir(null).getParent();
					InputStream inputStream = assetManager.open("extsave");
					data(context,outputPath,inputStream);
				}
			} else if (unzipCount == 0) {
				unzipCount++;
				SharedPreferences.Editor editor = preferences.edit();
    			editor.putInt("unzipCount", unzipCount);
				editor.apply();
			}
		} catch (Exception e) {
			// Any failure, including one from listing or opening an asset, is printed and ignored.
			e.printStackTrace();
		}
	}
}
