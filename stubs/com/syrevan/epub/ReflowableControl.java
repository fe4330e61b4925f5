// Stand-in for the outside e-book rendering SDK (com.syrevan.epub): only the members the app calls.
package com.syrevan.epub;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain reflowable reader: reads the book only through the content listener (container, OPF, spine,
 * NCX), shows one page of the current chapter's text, divides chapters into pages by lines, and fires
 * the page, chapter, state, selection, highlight, search and paging events. No media, video, scripts
 * or page animations.
 */
public class ReflowableControl extends FrameLayout {
    public int i0;
    public int v1;
    private final TextView page;
    private final GestureDetector detector;
    private String baseDirectory, bookName, fontName = "Book Fonts", fontUnit = "px", query, searchText, markText;
    private int fontSize = 20, lineSpacing = 100, selectionColor = 0x5533B5E5, markColor, searchChapter, searchHits;
    private double horizontalGap, verticalGap, startPosition;
    private float navigationRatio = 0.1F;
    private boolean globalPaging, paging, paged, rtl, opened, selecting;
    private m_2 highlightListener;
    private x_2 pageMovedListener;
    private G_2 selectionListener;
    private A_2 pagingListener;
    private E_2 searchListener;
    private M_2 stateListener;
    private f_2 clickListener;
    private i_2 contentListener;
    private String folder;
    private final ArrayList<String> spine = new ArrayList<String>();
    private final v_2 navPoints = new v_2();
    private Spanned[] texts;
    private int[][] pageStarts;
    private int[] pageCounts;
    private int chapter = -1, pageIndex;
    private w_2 pageInformation;
    private l_2 selection;
    private int selectionAnchor;

    public ReflowableControl(Context context) {
        this(context, Color.WHITE);
    }

    public ReflowableControl(Context context, int backgroundColor) {
        super(context);
        page = new TextView(context);
        page.setTextColor(Color.BLACK);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(backgroundColor);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) {
                    turn(vx < 0 != rtl);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                select(offsetAt((int) e.getX(), (int) e.getY()), true);
            }
        });
        detector.setOnDoubleTapListener(null);
    }

    // Setup. Options the stand-in does not render are accepted and ignored.
    public void setMaxSizeForBackground(int size) {}
    public void F7(Bitmap bitmap, Rect source, Rect content) {}
    public void setDoublePagedForLandscape(boolean doublePaged) {}
    public void x8(boolean value) {}
    public void setDrawingHighlightOnFront(boolean value) {}
    public void setCustomDrawHighlight(boolean value) {}
    public void setCustomDrawCaret(boolean value) {}
    public void setVibrationEnabled(boolean value) {}
    public void setSequenceBasedForMediaOverlay(boolean value) {}
    public void setImmersiveMode(boolean value) {}
    public void setLicenseKey(String key) {}
    public void setPageTransition(PageTransition transition) {}
    public void setCurlQuality(double quality) {}
    public void setFingerTractionForSlide(boolean value) {}
    public void setSendingEventsToIFrameEnabled(boolean value) {}
    public void setSendingEventsToVideoEnabled(boolean value) {}
    public void setSendingEventsToAudioEnabled(boolean value) {}
    public void setScriptListener(D_2 listener) {}
    public void setMediaOverlayListener(s_2 listener) {}
    public void setVideoListener(N_2 listener) {}
    public void setBaseDirectory(String directory) { baseDirectory = directory; }
    public void setBookName(String name) { bookName = name; }
    public void setLineSpacing(int percent) { lineSpacing = percent; }
    public void setHorizontalGapRatio(double ratio) { horizontalGap = ratio; }
    public void setVerticalGapRatio(double ratio) { verticalGap = ratio; }
    public void setStartPositionInBook(double position) { startPosition = position; }
    public void setGlobalPaging(boolean value) { globalPaging = value; }
    public void setNavigationAreaWidthRatio(float ratio) { navigationRatio = ratio; }
    public void setFontUnit(String unit) { fontUnit = unit; }
    public void setSelectorColor(int color) { v1 = color; }
    public void setSelectionColor(int color) { selectionColor = color; }
    public void setForegroundColor(int color) { page.setTextColor(color); }
    public void A3(int color) { page.setTextColor(color); }
    public void p7() { page.invalidate(); }
    public void setHighlightListener(m_2 listener) { highlightListener = listener; }
    public void setPageMovedListener(x_2 listener) { pageMovedListener = listener; }
    public void setSelectionListener(G_2 listener) { selectionListener = listener; }
    public void setPagingListener(A_2 listener) { pagingListener = listener; }
    public void setSearchListener(E_2 listener) { searchListener = listener; }
    public void setStateListener(M_2 listener) { stateListener = listener; }
    public void setClickListener(f_2 listener) { clickListener = listener; }
    public void setContentListener(i_2 listener) { contentListener = listener; }

    /** Page colours are CSS colours to the renderer, so alpha is ignored. */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color | 0xFF000000);
    }

    public void setRotationLocked(boolean locked) {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(locked ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void I7(String name, int size) {
        fontName = name;
        fontSize = size;
    }

    /** Changes font and size, lays the book out again and stays on the same text. */
    public void z3(String name, int size) {
        I7(name, size);
        relayout();
    }

    // Media overlay: no book here has one.
    public boolean F5() { return false; }
    public boolean H5() { return false; }
    public boolean I5() { return false; }
    public void R6() {}
    public void P6() {}
    public void t7() {}
    public void Z7() {}
    public void S6() {}
    public void T6() {}
    public void y3(String color, String id) {}
    public void s7() {}
    public void Y7() {}
    public void O7() {}

    // Queries.
    public w_2 getPageInformation() { return pageInformation; }
    public v_2 getNavPoints() { return navPoints; }
    public int getChapterIndex() { return chapter; }
    public int getNumberOfChapters() { return spine.size(); }
    public int getPageIndexInChapter() { return pageIndex; }
    public int getNumberOfPagesInChapter() { return chapter < 0 ? 0 : pages(chapter).length; }
    public int O6() { return pageIndex; }
    public boolean C5() { return globalPaging && paged; }
    public boolean G5() { return paging; }
    public boolean J5() { return rtl; }
    public boolean o() { return false; }

    public int getNumberOfPagesInBook() {
        int total = 0;
        for (int i = 0; paged && i < pageCounts.length; i++) {
            total += pageCounts[i];
        }
        return total;
    }

    public int getPageIndexInBook() {
        return pageInBook(chapter, pageIndex);
    }

    public String G4(int chapterIndex) {
        for (u_2 point : navPoints.a) {
            if (point.f == chapterIndex) {
                return point.b;
            }
        }
        return null;
    }

    public w_2 Q4(double position) {
        if (spine.isEmpty()) {
            return null;
        }
        int[] target = locate(position);
        return info(target[0], target[1]);
    }

    public double R4(int pageInBook) {
        for (int c = 0; c < spine.size(); c++) {
            if (pageInBook < pageCounts[c] || c == spine.size() - 1) {
                return (c + (double) Math.min(pageInBook, pageCounts[c] - 1) / pageCounts[c]) / spine.size();
            }
            pageInBook -= pageCounts[c];
        }
        return 0;
    }

    public Rect V4(l_2 highlight) {
        return rectAt(offset(highlight.c, highlight.f, highlight.h));
    }

    public Rect J4(l_2 highlight) {
        return rectAt(offset(highlight.c, highlight.g, highlight.i));
    }

    // Navigation. Jumps are posted, as the renderer loads chapters after the caller returns.
    public void S8(final double position) {
        post(new Runnable() {
            public void run() {
                int[] target = locate(position);
                show(target[0], target[1]);
            }
        });
    }

    public void Z4(u_2 navPoint) {
        go(navPoint.f, 0);
    }

    public void c5(int pageInChapter) {
        go(chapter, pageInChapter);
    }

    public void X4() {
        go(chapter + 1, 0);
    }

    public void Y4(final l_2 highlight) {
        post(new Runnable() {
            public void run() {
                show(highlight.c, pageOf(highlight.c, offset(highlight.c, highlight.f, highlight.h)));
            }
        });
    }

    private void go(final int chapterIndex, final int pageInChapter) {
        post(new Runnable() {
            public void run() {
                show(chapterIndex, pageInChapter);
            }
        });
    }

    // Highlights.
    public void x6(int color, String note) {
        l_2 highlight = selection;
        if (highlight == null) {
            return;
        }
        highlight.j = color;
        highlight.l = note;
        highlight.m = note != null && note.length() != 0;
        selection = null;
        if (highlightListener != null) {
            highlightListener.d(highlight);
        }
        render();
    }

    public void B3(l_2 highlight, int color) {
        highlight.j = color;
        changed(highlight);
    }

    public void C3(l_2 highlight, String note) {
        highlight.l = note;
        highlight.m = note != null && note.length() != 0;
        changed(highlight);
    }

    public void Y3(l_2 highlight) {
        if (highlight != null && highlightListener != null) {
            highlightListener.c(highlight);
        }
        render();
    }

    private void changed(l_2 highlight) {
        if (highlightListener != null) {
            highlightListener.b(highlight);
        }
        render();
    }

    // Search: one chapter per step; the app pauses with Q6 and continues with C7.
    public void A7(String text) {
        query = searchText = text.toLowerCase();
        searchChapter = 0;
        searchHits = 0;
        C7();
    }

    public void Q6() {}

    public void C7() {
        post(new Runnable() {
            public void run() {
                searchStep();
            }
        });
    }

    public void b8() {
        query = null;
        markText = null;
        render();
    }

    public void b5(F_2 result, ArrayList results, int color) {
        markText = searchText;
        markColor = color;
        go(result.f, result.h);
    }

    private void searchStep() {
        if (query == null || searchListener == null) {
            return;
        }
        F_2 result = new F_2();
        if (searchChapter >= spine.size()) {
            result.f = -1;
            result.k = searchHits;
            query = null;
            searchListener.c(result);
            return;
        }
        int c = searchChapter++;
        String text = text(c).toString();
        String lower = text.toLowerCase();
        int hits = 0;
        for (int at = lower.indexOf(query); at >= 0; at = lower.indexOf(query, at + query.length())) {
            F_2 hit = new F_2();
            hit.a = text.substring(Math.max(0, at - 30), Math.min(text.length(), at + query.length() + 60))
                    .replace('\n', ' ').trim();
            hit.f = c;
            hit.g = G4(c);
            hit.h = pageOf(c, at);
            hit.m = pages(c).length;
            hit.k = ++searchHits;
            hit.l = ++hits;
            searchListener.a(hit);
        }
        result.f = c;
        result.g = G4(c);
        result.k = searchHits;
        result.l = hits;
        searchListener.b(result);
    }

    // Loading and layout.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            public void run() {
                if (!opened) {
                    open();
                } else {
                    relayout();
                }
            }
        });
    }

    private void open() {
        opened = true;
        state(State.LOADING);
        readBook();
        if (spine.isEmpty()) {
            state(State.NORMAL);
            return;
        }
        int[] target = locate(startPosition);
        show(target[0], target[1]);
        paginateBook();
    }

    private void readBook() {
        folder = baseDirectory + "/" + (bookName.endsWith(".epub") ? bookName.substring(0, bookName.length() - 5) : bookName);
        String opfPath = attribute(first(read("META-INF/container.xml"), "<rootfile\\s[^>]*>"), "full-path");
        if (opfPath == null) {
            return;
        }
        String opfDir = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
        String opf = read(opfPath);
        HashMap<String, String> items = new HashMap<String, String>();
        Matcher item = Pattern.compile("<item\\s[^>]*>").matcher(opf);
        while (item.find()) {
            items.put(attribute(item.group(), "id"), opfDir + attribute(item.group(), "href"));
        }
        Matcher ref = Pattern.compile("<itemref\\s[^>]*>").matcher(opf);
        while (ref.find()) {
            spine.add(items.get(attribute(ref.group(), "idref")));
        }
        String spineTag = first(opf, "<spine\\s[^>]*>");
        rtl = "rtl".equals(attribute(spineTag, "page-progression-direction"));
        texts = new Spanned[spine.size()];
        pageStarts = new int[spine.size()][];
        pageCounts = new int[spine.size()];
        String ncxPath = items.get(attribute(spineTag, "toc"));
        if (ncxPath == null) {
            return;
        }
        String ncxDir = ncxPath.substring(0, ncxPath.lastIndexOf('/') + 1);
        Matcher point = Pattern.compile("(?s)<navPoint.*?<text>(.*?)</text>.*?<content[^>]*src=\"([^\"#]*)")
                .matcher(read(ncxPath));
        while (point.find()) {
            u_2 navPoint = new u_2();
            navPoint.b = Html.fromHtml(point.group(1)).toString().trim();
            navPoint.f = spine.indexOf(ncxDir + point.group(2));
            navPoints.a.add(navPoint);
        }
    }

    private String read(String path) {
        try {
            if (!contentListener.a(folder, path)) {
                return "";
            }
            InputStream in = contentListener.c(folder, path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String first(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group() : "";
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    private Spanned text(int c) {
        if (texts[c] == null) {
            String html = read(spine.get(c));
            Matcher body = Pattern.compile("(?s)<body[^>]*>(.*)</body>").matcher(html);
            SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(body.find() ? body.group(1) : html));
            int end = text.length();
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            texts[c] = (Spanned) text.subSequence(0, end);
        }
        return texts[c];
    }

    /** Line starts fill each page: characters per line and lines per page come from the font and the view size. */
    private int[] pages(int c) {
        if (pageStarts[c] == null) {
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
            float size = textSizePx();
            int perLine = Math.max(8, (int) (width * (1 - horizontalGap) / (size * 0.55F)));
            int perPage = Math.max(2, (int) (height * (1 - verticalGap) / (size * 1.2F * lineSpacing / 100)));
            String text = text(c).toString();
            ArrayList<Integer> starts = new ArrayList<Integer>();
            starts.add(0);
            for (int at = 0, lines = 0; at < text.length(); ) {
                int newline = text.indexOf('\n', at);
                int end = newline < 0 ? text.length() : newline;
                int next = Math.min(end, at + perLine);
                if (next < end) {
                    int space = text.lastIndexOf(' ', next);
                    next = space > at ? space + 1 : next;
                } else if (newline >= 0) {
                    next = newline + 1;
                }
                at = next;
                if (++lines == perPage && at < text.length()) {
                    starts.add(at);
                    lines = 0;
                }
            }
            pageStarts[c] = new int[starts.size()];
            for (int i = 0; i < starts.size(); i++) {
                pageStarts[c][i] = starts.get(i);
            }
            pageCounts[c] = starts.size();
        }
        return pageStarts[c];
    }

    private float textSizePx() {
        return TypedValue.applyDimension("px".equals(fontUnit) ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP,
                fontSize, getResources().getDisplayMetrics());
    }

    private void relayout() {
        if (chapter < 0) {
            return;
        }
        int keep = pages(chapter)[pageIndex];
        for (int c = 0; c < spine.size(); c++) {
            pageStarts[c] = null;
        }
        paged = false;
        show(chapter, pageOf(chapter, keep));
        paginateBook();
    }

    private void paginateBook() {
        if (!globalPaging || pagingListener == null) {
            return;
        }
        paging = true;
        pagingListener.f(spine.size());
        for (int c = 0; c < spine.size(); c++) {
            z_2 point = new z_2();
            point.a = i0;
            point.c = c;
            point.e = fontName + "/" + fontSize + "/" + getWidth() + "x" + getHeight();
            point.d = pagingListener.i(point);
            if (point.d == 0) {
                point.d = pages(c).length;
                pagingListener.g(point);
            }
            pageCounts[c] = point.d;
        }
        paging = false;
        paged = true;
        pagingListener.c(getNumberOfPagesInBook());
    }

    private int pageInBook(int c, int p) {
        int index = p;
        for (int i = 0; paged && i < c; i++) {
            index += pageCounts[i];
        }
        return index;
    }

    private int[] locate(double position) {
        int c = Math.max(0, Math.min(spine.size() - 1, (int) (position * spine.size() + 1e-9)));
        int[] starts = pages(c);
        int p = (int) ((position * spine.size() - c) * starts.length + 1e-9);
        return new int[]{c, Math.max(0, Math.min(starts.length - 1, p))};
    }

    private int pageOf(int c, int offset) {
        int[] starts = pages(c);
        int p = 0;
        while (p + 1 < starts.length && starts[p + 1] <= offset) {
            p++;
        }
        return p;
    }

    private w_2 info(int c, int p) {
        w_2 info = new w_2();
        info.b = i0;
        info.c = c;
        info.d = spine.size();
        info.e = p;
        info.f = pages(c).length;
        info.g = G4(c);
        info.h = (double) p / info.f;
        info.i = (c + info.h) / info.d;
        int start = pages(c)[p];
        info.j = text(c).toString().substring(start, Math.min(text(c).length(), start + 60)).replace('\n', ' ');
        info.l = pageInBook(c, p);
        info.m = getNumberOfPagesInBook();
        return info;
    }

    private void state(State state) {
        if (stateListener != null) {
            stateListener.a(state);
        }
    }

    private void show(int c, int p) {
        if (c < 0 || c >= spine.size()) {
            return;
        }
        boolean load = c != chapter;
        if (load) {
            state(State.LOADING);
        }
        chapter = c;
        pageIndex = Math.max(0, Math.min(p, pages(c).length - 1));
        selection = null;
        render();
        pageInformation = info(c, pageIndex);
        if (pageMovedListener != null) {
            if (load) {
                pageMovedListener.c(c);
            }
            pageMovedListener.b(pageInformation);
        }
        if (load) {
            state(State.NORMAL);
        }
    }

    private void turn(boolean forward) {
        if (chapter < 0) {
            return;
        }
        if (forward) {
            show(pageIndex + 1 < pages(chapter).length ? chapter : chapter + 1, pageIndex + 1 < pages(chapter).length ? pageIndex + 1 : 0);
        } else if (pageIndex > 0) {
            show(chapter, pageIndex - 1);
        } else if (chapter > 0) {
            show(chapter - 1, Integer.MAX_VALUE);
        }
    }

    /** Draws the page with its highlights, search marks and selection. */
    private void render() {
        if (chapter < 0) {
            return;
        }
        int start = pages(chapter)[pageIndex];
        int end = pageIndex + 1 < pages(chapter).length ? pages(chapter)[pageIndex + 1] : text(chapter).length();
        SpannableStringBuilder shown = new SpannableStringBuilder(text(chapter).subSequence(start, end));
        for (l_2 highlight : highlights()) {
            mark(shown, start, offset(chapter, highlight.f, highlight.h), offset(chapter, highlight.g, highlight.i), highlight.j);
        }
        String lower = shown.toString().toLowerCase();
        for (int at = markText == null ? -1 : lower.indexOf(markText); at >= 0; at = lower.indexOf(markText, at + 1)) {
            mark(shown, 0, at, at + markText.length(), markColor);
        }
        if (selection != null) {
            mark(shown, start, offset(chapter, selection.f, selection.h), offset(chapter, selection.g, selection.i), selectionColor);
        }
        page.setTypeface(typeface());
        page.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx());
        page.setLineSpacing(0, lineSpacing / 100F);
        int w = getWidth(), h = getHeight();
        page.setPadding((int) (w * horizontalGap / 2), (int) (h * verticalGap / 2), (int) (w * horizontalGap / 2), (int) (h * verticalGap / 2));
        page.setText(shown);
    }

    private static void mark(SpannableStringBuilder shown, int start, int from, int to, int color) {
        from = Math.max(0, from - start);
        to = Math.min(shown.length(), to - start);
        if (from < to) {
            shown.setSpan(new BackgroundColorSpan(color), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private Typeface typeface() {
        String name = fontName.toLowerCase();
        return name.contains("mono") ? Typeface.MONOSPACE : name.contains("sans") ? Typeface.SANS_SERIF
                : name.contains("serif") ? Typeface.SERIF : Typeface.DEFAULT;
    }

    private ArrayList<l_2> highlights() {
        n_2 list = highlightListener == null ? null : highlightListener.a(chapter);
        return list == null ? new ArrayList<l_2>() : list.a;
    }

    // Positions: index = paragraph (line) of the chapter text, offset = character in that paragraph.
    private int offset(int c, int index, int offsetInIndex) {
        String text = text(c).toString();
        int at = 0;
        for (int i = 0; i < index && at >= 0; i++) {
            at = text.indexOf('\n', at) + 1;
            at = at == 0 ? -1 : at;
        }
        return at < 0 ? text.length() : Math.min(text.length(), at + offsetInIndex);
    }

    private int[] position(int offset) {
        String text = text(chapter).toString();
        int index = 0;
        for (int i = text.indexOf('\n'); i >= 0 && i < offset; i = text.indexOf('\n', i + 1)) {
            index++;
        }
        return new int[]{index, offset - (text.lastIndexOf('\n', offset - 1) + 1)};
    }

    // Touch.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (selecting && event.getAction() == MotionEvent.ACTION_MOVE) {
            select(offsetAt((int) event.getX(), (int) event.getY()), false);
        } else if (selecting && event.getAction() == MotionEvent.ACTION_UP) {
            selecting = false;
            if (selectionListener != null && selection != null) {
                selectionListener.e(selection, V4(selection), J4(selection));
            }
        }
        detector.onTouchEvent(event);
        return true;
    }

    private void tap(int x, int y) {
        if (selection != null) {
            selection = null;
            render();
            if (selectionListener != null) {
                selectionListener.b();
            }
            return;
        }
        if (chapter < 0) {
            return;
        }
        if (x < getWidth() * navigationRatio || x > getWidth() * (1 - navigationRatio)) {
            turn(x > getWidth() / 2 != rtl);
            return;
        }
        int offset = offsetAt(x, y);
        for (l_2 highlight : highlights()) {
            if (offset >= offset(chapter, highlight.f, highlight.h) && offset < offset(chapter, highlight.g, highlight.i)
                    && highlightListener != null) {
                highlightListener.h(highlight, x, y, V4(highlight), J4(highlight));
                return;
            }
        }
        URLSpan[] links = offset < 0 ? new URLSpan[0] : text(chapter).getSpans(offset, offset, URLSpan.class);
        if (links.length > 0 && clickListener != null) {
            clickListener.c(x, y, links[0].getURL());
        } else if (clickListener != null) {
            clickListener.e(x, y);
        }
    }

    /** Long press selects the word under the finger; dragging moves the selection's far end. */
    private void select(int offset, boolean begin) {
        if (offset < 0) {
            return;
        }
        String text = text(chapter).toString();
        int from = offset, to = offset;
        if (begin) {
            while (from > 0 && Character.isLetterOrDigit(text.charAt(from - 1))) {
                from--;
            }
            while (to < text.length() && Character.isLetterOrDigit(text.charAt(to))) {
                to++;
            }
            if (from == to) {
                return;
            }
            selectionAnchor = from;
            selection = new l_2();
            selection.a = i0;
            selection.c = chapter;
            selecting = true;
        } else {
            from = Math.min(selectionAnchor, offset);
            to = Math.max(selectionAnchor, offset);
        }
        int[] start = position(from), end = position(to);
        selection.f = start[0];
        selection.h = start[1];
        selection.g = end[0];
        selection.i = end[1];
        selection.k = text.substring(from, to);
        render();
        if (selectionListener != null) {
            if (begin) {
                selectionListener.c(selection, V4(selection), J4(selection));
            } else {
                selectionListener.d(selection, V4(selection), J4(selection));
            }
        }
    }

    private int offsetAt(int x, int y) {
        Layout layout = page.getLayout();
        if (layout == null || chapter < 0) {
            return -1;
        }
        int line = layout.getLineForVertical(y - page.getTotalPaddingTop());
        return pages(chapter)[pageIndex] + layout.getOffsetForHorizontal(line, x - page.getTotalPaddingLeft());
    }

    private Rect rectAt(int offset) {
        Layout layout = page.getLayout();
        int at = chapter < 0 ? -1 : offset - pages(chapter)[pageIndex];
        if (layout == null || at < 0 || at > layout.getText().length()) {
            return new Rect(0, 0, 0, 0);
        }
        int line = layout.getLineForOffset(at);
        int x = (int) layout.getPrimaryHorizontal(at) + page.getTotalPaddingLeft();
        return new Rect(x, layout.getLineTop(line) + page.getTotalPaddingTop(), x + 1,
                layout.getLineBottom(line) + page.getTotalPaddingTop());
    }
}
