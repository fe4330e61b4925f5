/*
 * Holds a font family and optional file name, mapping the family to a display label and to a
 * resource path.
 */
package com.syrevan.epubtest;

import android.content.Context;

class FontInfo {
	public String fontFamily;
	public String fileName;

	FontInfo(String family, String fname) {
		fontFamily = family;
		fileName = fname;
	}

	public String getDisplayName(Context context) {
		// Checks run in order on the lowercased family, so "sans-serif" matches sans before serif;
		// unmatched families get an empty label.
		if (fontFamily.toLowerCase().contains("book")) {
			return context.getString(R.string.poppins);
		} else if (fontFamily.toLowerCase().contains("default")) {
			return context.getString(R.string.poppins);
		}else if(fontFamily.toLowerCase().contains("sans")) {
			return context.getString(R.string.montserrat);
		} else if(fontFamily.toLowerCase().contains("serif")) {
			return context.getString(R.string.europe);
		} else {
			return "";
		}
	}
	
	public String getResourcePath() {
		String res = "";
		if (fileName != null && !fileName.isEmpty()) {
			// Family "Foo" with file "a.ttf" gives "Foo!!!/fonts/a.ttf".
			res = String.format("%s!!!/fonts/%s", fontFamily, fileName);
		} else {
			res = fontFamily;
		}
		return res;
	}
}
