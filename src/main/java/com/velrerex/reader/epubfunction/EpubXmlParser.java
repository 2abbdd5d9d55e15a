/*
 * Static pull-parser helpers that read the XML files of an EPUB: the container file, the package
 * file's manifest, spine and metadata, and the NCX table of contents. Each public method opens its
 * own parser and walks start tags through next(), which strips any namespace prefix. It collects
 * what it needs and closes the stream at the end. The manifest map links spine idrefs to file
 * paths and supplies the ncx path that parseNcx then reads.
 */
package com.velrerex.reader.epubfunction;

import android.net.Uri;

import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.bean.NavMap;
import com.velrerex.reader.bean.ThirdBook;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EpubXmlParser {

	private static XmlPullParser open(InputStream is) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(is, null);
		return p;
	}

	// 下一个开始标签的本地名(去掉dc:之类前缀),文档结束时返回null
	private static String next(XmlPullParser p) throws Exception {
		int type;
		while ((type = p.next()) != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String n = p.getName();
				// With no colon, indexOf returns -1 and substring(0) keeps the whole name;
				// "dc:title" becomes "title".
				return n.substring(n.indexOf(':') + 1);
			}
		}
		return null;
	}

	// container.xml: "full_path" = opf文件路径
	public static Map<String, String> parseContainer(InputStream is) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		XmlPullParser p = open(is);
		for (String n; (n = next(p)) != null;) {
			// Only the first rootfile is kept, with its full-path attribute stored under the key
			// full_path.
			if (n.equals("rootfile") && !map.containsKey("full_path"))
				map.put("full_path", p.getAttributeValue(null, "full-path"));
		}
		is.close();
		return map;
	}

	// opf的manifest: id -> href, 另有 "ncx" 和 "cover"
	public static Map<String, String> parseManifest(InputStream is) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		String coverId = null, tocId = null;
		XmlPullParser p = open(is);
		for (String n; (n = next(p)) != null;) {
			if (n.equals("item")) {
				// The href is URL-decoded, so %20 in a manifest entry becomes a space in the
				// stored path.
				String href = Uri.decode(p.getAttributeValue(null, "href"));
				map.put(p.getAttributeValue(null, "id"), href);
				// ncx and cover may be set here from media-type or properties. After the loop they
				// are overwritten by the spine toc id and the meta cover id when those ids exist
				// in the map.
				if ("application/x-dtbncx+xml".equals(p.getAttributeValue(null, "media-type")))
					map.put("ncx", href);
				String prop = p.getAttributeValue(null, "properties");
				if (prop != null && prop.contains("cover-image"))
					map.put("cover", href);
			} else if (n.equals("meta") && "cover".equals(p.getAttributeValue(null, "name"))) {
				coverId = p.getAttributeValue(null, "content");
			} else if (n.equals("spine")) {
				tocId = p.getAttributeValue(null, "toc");
			}
		}
		is.close();
		// Resolved after parsing because the spine and meta tags can name an item before or after
		// that item appears.
		if (tocId != null && map.containsKey(tocId))
			map.put("ncx", map.get(tocId));
		if (coverId != null && map.containsKey(coverId))
			map.put("cover", map.get(coverId));
		return map;
	}

	// opf的spine: 按阅读顺序的itemref idref
	public static List<String> parseSpine(InputStream is) throws Exception {
		List<String> list = new ArrayList<String>();
		XmlPullParser p = open(is);
		for (String n; (n = next(p)) != null;) {
			// Document order is kept, so the list index is the reading order; each idref is an id
			// to look up in the parseManifest map.
			if (n.equals("itemref"))
				list.add(p.getAttributeValue(null, "idref"));
		}
		is.close();
		return list;
	}

	// ncx目录: 文档顺序, 去掉#片段, 同一文件只取第一次
	public static List<NavMap> parseNcx(InputStream is) throws Exception {
		List<NavMap> list = new ArrayList<NavMap>();
		Set<String> srcs = new HashSet<String>();
		String name = null;
		XmlPullParser p = open(is);
		for (String n; (n = next(p)) != null;) {
			// The most recent text tag names the following content entries; a content tag that
			// comes before any text tag gets a null name.
			if (n.equals("text")) {
				name = p.nextText().trim();
			} else if (n.equals("content")) {
				String src = p.getAttributeValue(null, "src");
				// The #fragment is cut before decoding, so "ch1.html#s2" and "ch1.html" both
				// become "ch1.html", and only the first of them produces an entry.
				int i = src.indexOf('#');
				src = Uri.decode(i < 0 ? src : src.substring(0, i));
				if (srcs.add(src)) {
					NavMap nav = new NavMap();
					nav.setName(name);
					nav.setSrc(src);
					list.add(nav);
				}
			}
		}
		is.close();
		return list;
	}

	// opf的metadata: 书名、作者、语言、简介
	public static ThirdBook parseFileInfo(InputStream is, ThirdBook book) throws Exception {
		XmlPullParser p = open(is);
		for (String n; (n = next(p)) != null;) {
			// Title and author are filled only while null, so values already on the passed-in
			// book, or the first occurrence, win; language and description take the last
			// occurrence.
			if (n.equals("title") && book.bookName == null) {
				book.bookName = p.nextText().trim();
			} else if (n.equals("creator") && book.author == null) {
				book.author = p.nextText().trim();
			} else if (n.equals("language")) {
				// A language starting with "en" in any case, such as "EN-us", maps to EN; every
				// other value, including an empty one, maps to ZH.
				book.language = p.nextText().trim().toLowerCase().startsWith("en") ? FileInfo.Language.EN
						: FileInfo.Language.ZH;
			} else if (n.equals("description")) {
				book.description = p.nextText().trim();
			}
		}
		is.close();
		return book;
	}
}
