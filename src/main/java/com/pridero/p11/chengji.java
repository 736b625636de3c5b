/*
 * Keeps course score rows in memory as three strings each: id, total and packed unit list, indexed
 * by canshu.cj_c_*. They are loaded once from the cj.txt that canshu.CheckFilePath finds. getCJ
 * and getCJarray unpack a row's units into cj_u_INFO records, and fenTongji divides the stored
 * total by a count the caller gives. addCJ rebuilds one row and rewrites the whole file.
 */
package com.pridero.p11;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;

//成绩记录 /pridero/cj.txt：每行一个课程 cid \t 总分 \t uid,分数,说明|uid,分数,说明...
class chengji {
	public static final String File_cj = "/cj.txt";
	private List<String> NowSdPath;
	/**
	 * Each element is one file line split on tab with limit 3, so any further tabs stay inside the
	 * unit list.
	 */
	private List<String[]> ClassList = new ArrayList<String[]>();

	public chengji(List<String> SdList) {
		NowSdPath = SdList;
		String fullPath = canshu.CheckFilePath(File_cj, NowSdPath);
		// With no file found the list stays empty; the first addCJ then writes the file.
		if (fullPath.equals(""))
			return;
		try {
			FileInputStream fin = new FileInputStream(new File(fullPath));
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
			// Decoded as UTF-8 and split on newlines; empty lines add no row.
			for (String line : EncodingUtils.getString(buffer, "UTF-8").split("\n")) {
				if (!line.equals(""))
					ClassList.add(line.split("\t", 3));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//新成绩替换本课旧成绩，其他课保留
	public void addCJ(int cid, int uid, String cjStr) {
		// cjStr is "score@8@note" with the note optional. "90@8@ok" gives value 90, info "ok";
		// "75" gives info "".
		String[] cj = cjStr.split("@8@", 2);
		cj_u_INFO newCJ = new cj_u_INFO(new String[] { String.valueOf(uid), cj[0], cj.length > 1 ? cj[1] : "" });
		List<cj_u_INFO> list = getCJarray(cid);
		String units = newCJ.toString();
		// The total is rebuilt from the new score plus every other uid's score, dropping that
		// uid's old one. For example, units "2,80,x|3,70,y" plus uid 2 "90@8@ok" give
		// "2,90,ok|3,70,y", total 160. A non-numeric score makes parseInt throw.
		int total = Integer.parseInt(newCJ.value);
		for (cj_u_INFO u : list) {
			if (!u.uid.equals(newCJ.uid)) {
				units += "|" + u;
				total += Integer.parseInt(u.value);
			}
		}
		String[] c = findClass(cid);
		if (c == null) {
			// An unknown course gets a new row appended at the end of the list.
			c = new String[3];
			c[canshu.cj_c_id] = String.valueOf(cid);
			ClassList.add(c);
		}
		c[canshu.cj_c_value] = String.valueOf(total);
		c[canshu.cj_c_list] = units;
		// The file is rewritten after every change, not batched.
		save();
	}

	public cj_u_INFO getCJ(int cid, int uid) {
		for (cj_u_INFO u : getCJarray(cid)) {
			// uids are compared as strings, and the first matching unit is returned.
			if (u.uid.equals(String.valueOf(uid)))
				return u;
		}
		return null;
	}

	public List<cj_u_INFO> getCJarray(int cid) {
		List<cj_u_INFO> list = new ArrayList<cj_u_INFO>();
		String[] c = findClass(cid);
		if (c != null) {
			// "|" is escaped because split takes a regex. Each unit is split into at most three
			// parts, so a note may contain commas.
			for (String unit : c[canshu.cj_c_list].split("\\|")) {
				list.add(new cj_u_INFO(unit.split(",", 3)));
			}
		}
		return list;
	}

	//课程总成绩：各课分数之和除以课数
	public int fenTongji(int cid, int unitCount) {
		String[] c = findClass(cid);
		if (c == null || unitCount == 0)
			return 0;
		// Integer division truncates: a total of 160 over 3 units gives 53.
		return Integer.parseInt(c[canshu.cj_c_value]) / unitCount;
	}

	private String[] findClass(int cid) {
		for (String[] c : ClassList) {
			if (c[canshu.cj_c_id].equals(String.valueOf(cid)))
				return c;
		}
		return null;
	}

	private void save() {
		String content = "";
		for (String[] c : ClassList) {
			content += c[canshu.cj_c_id] + "\t" + c[canshu.cj_c_value] + "\t" + c[canshu.cj_c_list] + "\n";
		}
		try {
			// Writes to the path returned by canshu.GetWriteSdCard, replacing the file's whole
			// content.
			OutputStream os = new FileOutputStream(canshu.GetWriteSdCard(NowSdPath, canshu.minDiskSize_ForMiniFile) + File_cj);
			os.write(content.getBytes("UTF-8"));
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
