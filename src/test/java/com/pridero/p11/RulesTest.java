/*
 * Tests the pieces the lessons rely on: the dir.p and product.pay list parsers, the chengji score
 * store and ZipUtils unzipping. Each parser posts a message to a handler on the main looper. The
 * test collects those messages and checks their order only after idling the looper.
 */
package com.pridero.p11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the list files, the scores and the packages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listFilesAreReadFiveStringsAnItem() throws Exception {
		// Messages stay queued until the idle call further down, so got fills in the order the
		// parsers were built.
		List<Integer> got = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				got.add(msg.what);
			}
		};
		// The three items of dir.p are looked up by ID; an ID with no item, such as 4, gives null.
		loadDirP dir = new loadDirP(new FileInputStream("stubs/content/course/1/mod/dir.p"), handler);
		assertEquals(3, dir.DirArray.size());
		assertEquals("Colours", dir.GetInfoFromID(3).ktitle);
		assertEquals("0", dir.GetInfoFromID(3).kfree);
		assertEquals("1", dir.GetInfoFromID(2).kfree);
		assertNull(dir.GetInfoFromID(4));

		getProductXML products = new getProductXML(new FileInputStream("stubs/content/product.pay"), handler);
		assertEquals("all1", products.ProductArray.get(1).pid);
		assertEquals("全部课程 VIP", products.ProductArray.get(1).pname);
		assertEquals(98, products.ProductArray.get(1).pjiage);

		// Four strings are one short of an item, so no entry is formed, but the parser still
		// reports success.
		String partial = "<a><string>1</string><string>a</string><string>5</string><string>0</string></a>";
		assertTrue(new loadDirP(new ByteArrayInputStream(partial.getBytes()), handler).DirArray.isEmpty());
		// A null stream also yields an empty list and still posts the success message.
		assertTrue(new loadDirP(null, handler).DirArray.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Each of the four parsers posts one message: dir.p, product.pay, the partial list, then
		// the null stream.
		assertEquals(Arrays.asList(canshu.msg_dirp_down_ok, canshu.msg_proINFO_XML_ok, canshu.msg_dirp_down_ok,
				canshu.msg_dirp_down_ok), got);
	}

	@Test
	public void scoresReplaceTheLessonsOwnAndKeepTheRest() throws Exception {
		List<String> sd = Arrays.asList(tmp.getRoot().getPath(), "100");
		chengji cj = new chengji(sd);
		assertNull(cj.getCJ(1, 1));
		assertEquals(0, cj.fenTongji(1, 3));
		// Scores are "value@8@info" strings, and info keeps its commas whole, as "a, b" shows.
		cj.addCJ(1, 1, "80@8@first");
		cj.addCJ(1, 2, "60@8@a, b");
		cj.addCJ(2, 1, "100@8@other course");
		cj.addCJ(1, 1, "90@8@again");

		// Scores are read back through a new chengji on the same folder, so every assert here
		// checks what addCJ wrote to disk; the second addCJ for lesson 1 of course 1 replaced the
		// first.
		chengji read = new chengji(sd);
		assertEquals("90", read.getCJ(1, 1).value);
		assertEquals("again", read.getCJ(1, 1).info);
		assertEquals("a, b", read.getCJ(1, 2).info);
		assertEquals(2, read.getCJarray(1).size());
		assertEquals("100", read.getCJ(2, 1).value);
		// fenTongji(1, 3) sums course 1's scores and divides by 3: (90 + 60) / 3 = 50. Course 2's
		// 100 is left out, and an empty course gives 0.
		assertEquals((90 + 60) / 3, read.fenTongji(1, 3));
		assertTrue(read.getCJarray(3).isEmpty());
	}

	@Test
	public void packagesUnzipIntoTheirFolders() throws Exception {
		File zip = tmp.newFile("p.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The zip holds a directory entry and two files, each file's bytes being its own name. The
		// destination folder "1" and its pics subfolder do not exist beforehand.
		for (String name : new String[] { "mod/", "mod/p", "mod/pics/a.png" }) {
			out.putNextEntry(new ZipEntry(name));
			if (!name.endsWith("/"))
				out.write(name.getBytes());
		}
		out.close();
		File dest = new File(tmp.getRoot(), "1");
		ZipUtils.upZipFileAndPath(zip, dest.getPath());
		assertEquals("mod/pics/a.png", new String(Files.readAllBytes(new File(dest, "mod/pics/a.png").toPath())));
		assertEquals("mod/p", new String(Files.readAllBytes(new File(dest, "mod/p").toPath())));
	}
}
