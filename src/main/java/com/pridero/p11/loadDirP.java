/*
 * Parses the lesson directory XML synchronously in the constructor. The <string> texts, in
 * document order, are grouped five per lesson into Dinfo objects. Then msg_dirp_down_ok is posted,
 * even when parsing failed and the list is empty. ReadStrings is shared with getProductXML.
 */
package com.pridero.p11;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//课程目录 dir.p：每课五项 uid,title,mtime,stime,free
class loadDirP {
	public List<Dinfo> DirArray = new ArrayList<Dinfo>();

	public loadDirP(InputStream xmlData, Handler handler) {
		List<String> strings = ReadStrings(xmlData);
		// 14 strings make 2 lessons; the last 4 are ignored.
		for (int i = 0; i + 4 < strings.size(); i += 5) {
			Dinfo info = new Dinfo();
			for (int n = 0; n < 5; n++) {
				// n passes the item's position in its group, 0 to 4.
				info.addINFO(strings.get(i + n), n);
			}
			DirArray.add(info);
		}
		canshu.HandleMSG(handler, canshu.msg_dirp_down_ok);
	}

	public Dinfo GetInfoFromID(int uid) {
		for (Dinfo info : DirArray) {
			// A linear search where the first match wins; returns null when no lesson has that id.
			if (info.kid.equals(String.valueOf(uid)))
				return info;
		}
		return null;
	}

	//按顺序读出所有<string>的内容
	static List<String> ReadStrings(InputStream xmlData) {
		final List<String> strings = new ArrayList<String>();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes SAX fill localName, which endElement compares with
			// "string".
			spf.setNamespaceAware(true);
			spf.newSAXParser().parse(xmlData, new DefaultHandler() {
				private StringBuilder XmlStr = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
					// Reset at each start tag so a <string> collects only its own text. characters
					// may arrive in several pieces, so they are appended.
					XmlStr.setLength(0);
				}

				@Override
				public void characters(char[] ch, int start, int length) throws SAXException {
					XmlStr.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String name) throws SAXException {
					if (localName.equals("string"))
						strings.add(XmlStr.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// On any error, the strings collected before the failure are still returned.
			Log.d("url", "load xml false!");
		}
		return strings;
	}
}
