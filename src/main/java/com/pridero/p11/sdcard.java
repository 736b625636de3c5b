/*
 * Gives a flat list that alternates a mount path and its free megabytes, with the primary external
 * storage first when the volume list lacks it. The volume paths come from StorageManager's
 * getVolumePaths, called by reflection.
 */
package com.pridero.p11;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

//存储卡列表：路径,可用空间M,路径,可用空间M...
class sdcard {
	private Context mContext;

	public sdcard(Context context) {
		mContext = context;
	}

	public List<String> GetInitDir() {
		List<String> roots = new ArrayList<String>();
		try {
			StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
			// Any reflection failure is caught below, leaving only the primary storage.
			Method mMethodGetPaths = sm.getClass().getMethod("getVolumePaths");
			for (String path : (String[]) mMethodGetPaths.invoke(sm)) {
				// Non-directories and repeated paths are skipped.
				if (new File(path).isDirectory() && !roots.contains(path))
					roots.add(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String main = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (!roots.contains(main))
			roots.add(0, main);
		List<String> reList = new ArrayList<String>();
		for (String path : roots) {
			reList.add(path);
			// Truncates bytes to whole MB: 524,288,000 bytes give "500".
			reList.add(String.valueOf(new StatFs(path).getAvailableBytes() / 1024 / 1024));
		}
		return reList;
	}
}
