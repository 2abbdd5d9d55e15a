/*
 * Builds the CSS that lays a chapter out in horizontal WebKit columns, one column per screen step,
 * with a given pixel font size; the two variants differ in paragraph indent, justification and
 * font.
 */
package com.velrerex.reader.epubfunction;

public class EpubCss {
	public static String getZhCss(int screenWidthDP, int screenHeightDP,
			int marginSpaceDP, int fontSize) {

		// Width and column width are the screen width less 10, and the 10px gap makes up the rest:
		// for 360 each column is 350px and the next starts 360px further right.
		String css = " html { padding:0px; width : "
				+ (screenWidthDP - 10)
				+ "px; -webkit-column-gap: 10px; -webkit-column-width: "
				+ (screenWidthDP - 10)
				+ "px; font-size:"
				+ fontSize
				+ "px;}"
				+ "body{padding: 0px 0px 10px 10px;}p{text-indent: 2em;line-height:170%;} img { display:block; margin-left: auto; margin-right: auto; max-height: 90% !important; max-width: 90% !important; height : auto !important;}";

		return css;
	}

	public static String getEnCss(int screenWidthDP, int screenHeightDP,
			int marginSpaceDP, int fontSize) {
		// Adds an asset font as Myfont and justified paragraphs with a 1em indent.
		String css = " html {  padding: 0px; width : "
				+ (screenWidthDP - 10)
				+ "px; -webkit-column-gap: 10px;  -webkit-column-width: "
				+ (screenWidthDP - 10)
				+ "px; font-size:"
				+ fontSize
				+ "px;} @font-face{font-family: Myfont; src: url('file:///android_asset/gentium.ttf');}"
				+ "body{padding: 0px 0px 10px 10px;font-family:Myfont;} p{text-indent: 1em;text-align: justify;line-height: 170%;} "
				+ "img { display:block; margin-left: auto; margin-right: auto; max-height: 90% !important; max-width: 90% !important; height : auto !important;}";
		
		return css;
	}

}
