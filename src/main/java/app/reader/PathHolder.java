/*
 * Plain holder of public reader state fields, plus one static shared path.
 */
package app.reader;

public class PathHolder {
	public String fontName;
	public int position;
	public int fontSizeIndex;
	public boolean visible;
	public boolean enabled;
	public boolean rotationLocked;
	public int themeIndex;
	public int count;
	public double brightness;
	public int startPage;
	public int flags;
	public boolean dirty;
	public int endPage;

	private static String sharedPath;

	public static String getSharedPath() {
		return sharedPath;
	}

	public static void setSharedPath(String path, String folderName) {
		// Joins with a slash: ("a", "b") gives "a/b", with no trimming of extra slashes.
		sharedPath = path + "/" + folderName;
	}
}
