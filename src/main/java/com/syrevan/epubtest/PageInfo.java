/*
 * Holds one piece of text together with its rectangle (left, top, right, bottom), its page, line,
 * column and span values, and a label, caption, href and offset.
 */
package com.syrevan.epubtest;

class PageInfo{
	public String text;
	public String href;
	public String label;
	public String caption;
	public int pageIndex;
	public int spanCount;
	public int lineIndex;
	public int columnIndex;
	public int top;
	public int left;
	public int right;
	public int bottom;
	public int offset;
	/**
	 * The arguments run text, rectangle, indexes, the three strings and then offset, which is not
	 * the field order.
	 */
	PageInfo(String text,int left,int top,int right,int bottom,int pageIndex,int spanCount,int lineIndex,int columnIndex, String label,String caption,String href, int offset){
		this.text = text;
		this.left = left;
		this.top = top;
		this.label = label;
		this.caption = caption;
		this.href = href;
		this.right = right;
		this.bottom = bottom;
		this.pageIndex = pageIndex;
		this.spanCount = spanCount;
		this.lineIndex = lineIndex;
		this.columnIndex = columnIndex;
		this.offset = offset;

	}
}
