/*
 * Runs an EPUB reading screen around a ReflowableControl and builds every control in code rather
 * than from a layout: top and bottom bars with a page slider, bubble popups for selected text,
 * highlights, colours and notes, a search box, a font, theme and brightness panel, and a
 * right-hand drawer listing contents, bookmarks and highlights. onCreate loads the saved reader
 * state and calls setupReader, which reads the intent extras, configures the control, attaches the
 * listener inner classes and then builds and lays out the popups; a theme change clears rootLayout
 * and runs setupReader again. Most buttons share toolbarClickListener, which picks an action from
 * fixed numeric view ids, and the panelOpen flag decides whether a tap or Back closes popups or
 * acts on the page. Bookmark and highlight changes go into BookRepository first and are then sent
 * through UpdateReadingInfoTask on the application's TaskQueue, whose result writes the server's
 * returned items back into the repository.
 */
package com.syrevan.epubtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syrevan.epub.PageTransition;
import com.syrevan.epub.ReflowableControl;
import com.syrevan.epub.State;
import com.syrevan.epub.l_2;
import com.syrevan.epub.m_2;
import com.syrevan.epub.n_2;
import com.syrevan.epub.q_2;
import com.syrevan.epub.s_2;
import com.syrevan.epub.u_2;
import com.syrevan.epub.v_2;
import com.syrevan.epub.w_2;
import com.syrevan.epub.x_2;
import com.syrevan.epubtest.model.BookSyncDataObject;
import com.syrevan.epubtest.model.UserRating;
import com.syrevan.epubtest.model.VBBookDetails;
import com.syrevan.epubtest.model.VBBookReadingInfo;
import com.syrevan.epubtest.model.VBHighlight;
import com.vellaza.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ActivityTask;
import app.api.ApiClient;
import app.api.ApiService;
import app.api.NetworkUtils;
import app.api.TaskQueue;
import app.api.TaskQueueProvider;
import icon.IconDrawable;
import app.reader.DisplayUtils;
import app.reader.PathHolder;
import vn.obvato.android.utils.CommonUtils;
import vn.obvato.android.view.ButtonAwesome;
import vn.obvato.android.view.TextAwesome;

/**
 * Most fields below are view references. setBackgroundTheme empties rootLayout and setupReader
 * assigns new views to them, so a reference kept from before a theme change points at a view that
 * is no longer shown.
 */
public class BookViewActivity extends Activity {
    /**
     * Selection popup holding the Highlight, Note and Share buttons (ids 6000, 6001, 6005);
     * showHighlightMenu() copies its arrow side and position so the follow-up popup lines up with
     * it.
     */
    BubbleLayout noteMenu;
    Button highlightButton;
    Button noteButton;
    /**
     * Local book key from the BOOKCODE extra. Server calls convert it with repository.toServerId,
     * and finish hands it back to the caller as the BOOKCODE result extra.
     */
    int bookCode;
    /**
     * Frame of the popup last placed by positionPopup; showHighlightMenu() and showColorPalette()
     * reuse it so the next popup opens where the previous one was.
     */
    Rect popupRect;
    private int userId;
    BubbleLayout highlightMenu;
    /**
     * Last value passed to MediaOverlayListener.e.
     */
    com.syrevan.epub.B_2 mediaOverlayState;
    ImageButton colorButton;
    ImageButton deleteButton;
    ImageButton noteIconButton;
    ImageButton shareIconButton;
    BubbleLayout colorPalette;
    /**
     * Read from the DOUBLEPAGED extra and forced false when RTL is set; it picks the double-page
     * background image and the two-column label layout in layoutPageLabels.
     */
    boolean doublePaged;
    BubbleLayout noteEditPopup;
    boolean globalPagination;
    EditText noteEditText;
    /**
     * Width of the note popup, set by setupNoteEditor (80% of the smaller screen side) and again
     * by showNoteEditor (70%); repositionNoteDialog and restoreNotePosition reuse it so the popup
     * keeps its width when moved.
     */
    int noteWidth;
    int noteHeight;
    BubbleLayout searchBox;
    /**
     * Replaced with a new empty instance on every setupReader run.
     */
    n_2 highlightList;
    EditText searchEditText;
    ScrollView searchScroll;
    LinearLayout searchResultList;
    RelativeLayout bottomPanel;
    TextView fontNameView;
    SeekBar brightnessSeekBar;
    /**
     * The application object; its fontList backs the font cycling and its session supplies the
     * device id sent with each server task.
     */
    SkyApplication app;
    Button increaseFontButton;
    Button decreaseFontButton;
    private ApiService apiService;
    MenuDrawer menuDrawer;
    TextView chapterLabel;
    RelativeLayout tocPanel;
    private Bundle savedArgs;
    /**
     * Reader control, recreated by each setupReader run. The listener inner classes reach it
     * through this field at call time, so they act on the instance current when they run.
     */
    ReflowableControl rv;
    Button contentsTab;
    private ProgressDialog loadingDialog;
    Button bookmarksTab;
    private VBBookDetails bookDetails;
    Button highlightsTab;
    RelativeLayout rootLayout;
    ScrollView contentScroll;
    RelativeLayout topBar;
    LinearLayout itemList;
    RelativeLayout bottomBar;
    GestureLayout mediaControlBox;
    /**
     * Popup margins saved by repositionNoteDialog before it lifts the note editor above the
     * keyboard; restoreNotePosition puts them back while popupMoved is set.
     */
    int savedPopupTop;
    TextAwesome backIcon;
    ImageButton playButton;
    int savedPopupLeft;
    ImageButton closeButton;
    ImageButton stopButton;
    ImageButton rotationButton;
    ImageButton previousButton;
    ImageView menuIcon;
    ImageButton nextButton;
    TextView fontPanelButton;
    ImageButton searchButton;
    /**
     * True while a popup or panel is showing. ClickListener.e, HighlightListener.e and
     * onBackPressed check it, so a tap or Back first closes popups instead of acting on the page.
     */
    boolean panelOpen;
    ImageView bookmarkIcon;
    /**
     * Persisted reader settings loaded in onCreate: font name, font size index 0 to 4, theme
     * index, brightness 0 to 1 and rotation lock. onPause and saveThemeIndex write it back through
     * the repository.
     */
    PathHolder readerState;
    Rect leftPageRect;
    BookRepository repository;
    Rect rightPageRect;
    Button pageOverlay;
    /**
     * Copied from readerState.rotationLocked in setupReader; toggleRotationLock flips it and
     * restoreRotationLock reapplies it after the note editor's temporary lock.
     */
    boolean rotationLocked;
    String bookFileName;
    /**
     * Set false in onCreate and true by the first PageMovedListener.c call, which skips its second
     * label visibility pass on that first chapter report.
     */
    boolean firstLoad;
    String bookAuthor;
    TextView leftTitle;
    String bookTitle;
    TextView pageNumberLabel;
    /**
     * Emptied by PageMovedListener.c whenever chapter 0 is reported.
     */
    String searchLabelText;
    TextView bookTitleLabel;
    String selectedText;
    TextView rightTitle;
    ProgressBar loadingBar;
    ImageView coverView;
    TextView leftPageLabel;
    RelativeLayout coverLayout;
    TextView rightPageLabel;
    SeekBar pageSeekBar;
    View pagingProgressView;
    BubbleLayout pageInfoPopup;
    TextView pageInfoText;
    /**
     * Highlight the popups act on. SelectionListener.e sets it for a fresh selection,
     * HighlightListener.e and .h for an existing one; saveNote, shareQuote, showNoteEditor and the
     * swatch buttons read it.
     */
    l_2 selectedHighlight;
    String[] fontNames = {"Book Fonts", "Sans Serif", "Serif", "Monospace"};
    /**
     * Holds only type-0 search results in arrival order; a result card's click id is 100000 plus
     * its index here, which toolbarClickListener turns back into the index.
     */
    ArrayList searchResults = new ArrayList<>();
    /**
     * Starts as the first swatch colour. SelectionListener.e copies it into a new selection, and
     * HighlightListener.e and .h replace it with the tapped highlight's colour.
     */
    int selectedColor = highlightColor(0);
    /**
     * Flipped by toggleChrome and cleared by hideTopAndBottomBars; showChrome and showBars leave
     * it unchanged.
     */
    boolean chromeVisible = true;
    /**
     * -1.0 means nothing has been read yet. setupReader takes the intent's POSITION only while the
     * value is still -1. After the first page move, PageMovedListener keeps it current, so a
     * rebuilt reader reopens at the last position shown. onPause saves this value and onDestroy
     * sends it.
     */
    double startPosition = -1.0;
    /**
     * Media flags: with autoStartPlaying set, isAutoPlaying decides whether PageMovedListener.c
     * calls rv.R6 on a chapter with media, and autoMoving lets MediaOverlayListener turn pages to
     * the playing item.
     */
    boolean autoStartPlaying = true;
    boolean autoMoving = true;
    boolean isAutoPlaying = true;
    /**
     * Set by MediaOverlayListener.e when it moves the page and cleared on the next
     * PageMovedListener.b call.
     */
    boolean mediaScrolling = false;
    /**
     * From the RTL extra; when true, setupReader turns doublePaged off.
     */
    boolean rtlMode = false;
    boolean verticalWriting = false;
    private final String logTag = "EPub";
    ArrayList pendingItems = new ArrayList<>();
    int pageSize = 20;
    /**
     * Together with DisplayUtils.supportsImmersive(), turns on the control's immersive mode and
     * makes getScreenWidth use the real display width in landscape.
     */
    boolean immersiveEnabled = true;
    /**
     * Filled in setupReader with the white, brown and black themes in that order and read through
     * currentTheme with themeIndex.
     */
    ArrayList themeList = new ArrayList<>();
    /**
     * Overwritten from readerState in setupReader. It indexes themeList, whose first three entries
     * are white (0), brown (1) and black (2).
     */
    int themeIndex = 1;
    View videoView = null;
    /**
     * Drawer tab last chosen, 0 contents, 1 bookmarks, 2 highlights; openTocPanel reopens this
     * tab.
     */
    int selectedTab = 0;
    /**
     * updateSeekLabel moves the page info popup only after the slider has moved 10 or more steps
     * from lastSeekProgress, which it updates after each move.
     */
    int lastSeekProgress = 0;
    int currentSeekProgress = 0;
    /**
     * Forwards focus changes of the note text field so onNoteFocusChanged can move the popup clear
     * of the keyboard.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                BookViewActivity.this.onNoteFocusChanged(true);
            } else {
                BookViewActivity.this.onNoteFocusChanged(false);
            }
        }
    };
    /**
     * Set by repositionNoteDialog and cleared by restoreNotePosition, so losing focus restores the
     * popup only after a real move.
     */
    boolean popupMoved = false;
    /**
     * Contents entry chosen in the drawer, kept in a field so the delayed runnable in
     * tocClickListener can reach it.
     */
    u_2 selectedNavPoint = null;
    /**
     * Contents rows carry their list index as view id (see populateToc), so the id looks up the
     * same entry in rv.getNavPoints(). The drawer closes at once, while showing the bars and
     * passing the entry to rv.Z4 waits 200 ms.
     */
    private View.OnClickListener tocClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            view.setBackgroundResource(R.color.reader_pressed_row);
            BookViewActivity.this.menuDrawer.closeMenu();
            v_2 navPoints = BookViewActivity.this.rv.getNavPoints();
            BookViewActivity.this.selectedNavPoint = navPoints.b(id);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Clearing pendingBarsReset first keeps a later resetUi from calling
                    // showChrome again.
                    BookViewActivity.this.pendingBarsReset = false;
                    BookViewActivity.this.showChrome();
                    BookViewActivity.this.rv.Z4(BookViewActivity.this.selectedNavPoint);
                }
            }, 200L);
        }
    };
    /**
     * Tap handler attached to every bookmark row built by populateBookmarks.
     */
    private TapSwipeListener bookmarkTapListener = new PageLinkListener(this);
    /**
     * A highlight row and its delete button share the highlight's b value as id (see
     * populateHighlights), so the button's id finds its row; the row's tag holds the highlight
     * passed to rv.Y3.
     */
    private View.OnClickListener deleteHighlightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            for (int i = 0; i < BookViewActivity.this.itemList.getChildCount(); i++) {
                GestureLayout child = (GestureLayout) BookViewActivity.this.itemList.getChildAt(i);
                if (child.getId() == id) {
                    l_2 highlight = (l_2) child.tag;
                    BookViewActivity.this.itemList.removeViewAt(i);
                    BookViewActivity.this.rv.Y3(highlight);
                }
            }
        }
    };
    /**
     * Tap handler attached to every highlight row built by populateHighlights.
     */
    private TapSwipeListener highlightTapListener = new NoteLinkListener(this);
    long lastTapTime = 0L;
    /**
     * When true, resetUi also calls showChrome after closing popups; the contents handler clears
     * it before showing the bars itself.
     */
    boolean pendingBarsReset = false;
    boolean enabled = true;
    /**
     * Single click handler for most controls built here. Each group of ids has its own if-chain
     * and the ids differ between groups, so at most one branch runs per click. Groups: 8080-8084
     * media, 3001/3093/3094 search box, 9000-9004 top bar, 6000-6006 popups, 6010-6013 swatches,
     * 9999 overlay, 100000-199999 result cards, 5000/5001/6960/6961 font panel, 2700-2703 drawer.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Media overlay controls
            if (view.getId() == 8080) {
                // Media ids 8080 to 8083 are assigned in setupMediaControls; 8084 finishes the
                // activity like the close button.
                BookViewActivity.this.playPrevious();
            } else if (view.getId() == 8081) {
                BookViewActivity.this.togglePlayPause();
            } else if (view.getId() == 8082) {
                BookViewActivity.this.stopMediaOverlay();
            } else if (view.getId() == 8083) {
                BookViewActivity.this.playNext();
            } else if (view.getId() == 8084) {
                BookViewActivity.this.finish();
            }
            // Search box
            if (view.getId() == 3001) {
                // 3001 is the search box's Cancel; 3093 and 3094 are the click areas of the
                // "search more" and "search finished" cards from createPageCard, and both remove
                // that card first.
                BookViewActivity.this.resetSearch();
            } else if (view.getId() == 3093) {
                BookViewActivity.this.removeLastSearchItem();
                // SearchListener.b makes the same rv.C7 call when a chapter result has l equal to
                // 0.
                BookViewActivity.this.rv.C7();
            } else if (view.getId() == 3094) {
                BookViewActivity.this.removeLastSearchItem();
                BookViewActivity.this.hideSearchBox();
            }
            // Top bar
            if (view.getId() == 9000) {
                BookViewActivity.this.toggleRotationLock();
            } else if (view.getId() != 9001 && view.getId() != 9009) {
                if (view.getId() == 9002) {
                    BookViewActivity.this.togglePanels();
                } else if (view.getId() == 9003) {
                    BookViewActivity.this.openSearch();
                } else if (view.getId() == 9004) {
                    BookViewActivity.this.finish();
                }
            } else {
                BookViewActivity.this.openTocPanel();
            }
            // Selection menu
            if (view.getId() == 6000) {
                // The selection is first turned into a highlight in selectedColor; the highlight
                // menu then appears at popupRect, which positionPopup set for the selection menu.
                BookViewActivity.this.markSelection();
                BookViewActivity.this.hideNoteMenu();
                BookViewActivity.this.showHighlightMenu();
            } else if (view.getId() == 6001) {
                BookViewActivity.this.markSelection();
                BookViewActivity.this.hideNoteMenu();
                // The note editor opens only while rv.G5() returns false, the same test showBars
                // and HighlightListener.e use.
                if (!BookViewActivity.this.rv.G5()) {
                    BookViewActivity.this.showNoteEditor();
                }
            } else if (view.getId() == 6005) {
                BookViewActivity.this.markSelection();
                BookViewActivity.this.hideNoteMenu();
                // Passing false makes shareQuote hand selectedHighlight to rv.Y3 before opening
                // the share chooser.
                BookViewActivity.this.shareQuote(false);
            }
            // Highlight menu
            if (view.getId() == 6002) {
                // Highlight menu: 6002 colour, 6003 delete, 6004 note, 6006 share. Each branch
                // closes the menu first, which also clears panelOpen and hides the overlay.
                BookViewActivity.this.hideHighlightMenu();
                BookViewActivity.this.showColorPalette();
            } else if (view.getId() == 6003) {
                BookViewActivity.this.hideHighlightMenu();
                BookViewActivity.this.rv.Y3(BookViewActivity.this.selectedHighlight);
            } else if (view.getId() == 6004) {
                BookViewActivity.this.hideHighlightMenu();
                if (!BookViewActivity.this.rv.G5()) {
                    BookViewActivity.this.showNoteEditor();
                }
            } else if (view.getId() == 6006) {
                BookViewActivity.this.hideHighlightMenu();
                // Passing true keeps shareQuote from calling rv.Y3 on the existing highlight.
                BookViewActivity.this.shareQuote(true);
            }
            // Color palette
            if (view.getId() == 6010) {
                // Swatches 6010 to 6013 map to highlightColor indexes 0 to 3, in the order
                // setupColorPalette places them.
                int color = BookViewActivity.this.highlightColor(0);
                BookViewActivity.this.applyHighlightColor(BookViewActivity.this.selectedHighlight, color);
            } else if (view.getId() == 6011) {
                int color = BookViewActivity.this.highlightColor(1);
                BookViewActivity.this.applyHighlightColor(BookViewActivity.this.selectedHighlight, color);
            } else if (view.getId() == 6012) {
                int color = BookViewActivity.this.highlightColor(2);
                BookViewActivity.this.applyHighlightColor(BookViewActivity.this.selectedHighlight, color);
            } else if (view.getId() == 6013) {
                int color = BookViewActivity.this.highlightColor(3);
                BookViewActivity.this.applyHighlightColor(BookViewActivity.this.selectedHighlight, color);
            }
            // 9999 is the transparent full-screen overlay under every popup, so a tap beside an
            // open popup closes all of them.
            if (view.getId() == 9999) {
                BookViewActivity.this.hidePageOverlay();
                BookViewActivity.this.resetUi();
            }
            // Search result cards
            if (view.getId() >= 100000 && view.getId() < 200000) {
                // Cards get id 100000 plus searchResults.size() before the result is appended, so
                // id 100003 reads searchResults.get(3), the fourth hit.
                int index = view.getId() - 100000;
                BookViewActivity.this.hideSystemUi();
                BookViewActivity.this.hideSearchBox();
                com.syrevan.epub.F_2 searchResult = (com.syrevan.epub.F_2) BookViewActivity.this.searchResults.get(index);
                BookViewActivity.this.openSearchResult(searchResult, BookViewActivity.this.searchResults, Color.GREEN);
            }
            // Font panel
            if (view.getId() == 5000) {
                BookViewActivity.this.decreaseFontSize();
            } else if (view.getId() == 5001) {
                BookViewActivity.this.increaseFontSize();
            } else if (view.getId() == 6961 || view.getId() == 6960) {
                // Cycles the first three fonts: index 0 goes to 1, 1 to 2, and 2 or any later
                // index back to 0. With the list from ensureFontList that is Book Fonts, Sans
                // Serif, Serif, then Book Fonts again; the sample "Aa" (6961) and the font name
                // (6960) both do this.
                int index = BookViewActivity.this.indexOfFont(BookViewActivity.this.readerState.fontName);
                if (index == 0) {
                    BookViewActivity.this.applyFontIndex(1);
                } else if (index == 1) {
                    BookViewActivity.this.applyFontIndex(2);
                } else {
                    BookViewActivity.this.applyFontIndex(0);
                }
            }
            // TOC panel tabs
            if (view.getId() == 2700) {
                // Tabs 2700 to 2702 select contents, bookmarks and highlights.
                BookViewActivity.this.selectTab(0);
            } else if (view.getId() == 2701) {
                BookViewActivity.this.selectTab(1);
            } else if (view.getId() == 2702) {
                BookViewActivity.this.selectTab(2);
            }
            if (view.getId() == 2703) {
                // 2703 is the drawer's rate button. Cached details open the dialog directly;
                // otherwise a detail task is queued with showRating true, and its onFinished opens
                // the dialog after details arrive.
                if (BookViewActivity.this.bookDetails != null) {
                    BookViewActivity.this.showRatingDialog();
                } else if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                    BookDetailTask task = new BookDetailTask("get-book-detail", BookViewActivity.this, true, false,
                            BookViewActivity.this.repository.toServerId(BookViewActivity.this.bookCode));
                    BookViewActivity.this.getTaskQueue().execute(task);
                } else {
                    Toast toast = Toast.makeText(BookViewActivity.this.getBaseContext(),
                            BookViewActivity.this.getString(R.string.not_connect), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    // Text toasts have no view of their own from Android 11 on; they keep the
                    // system's text size there.
                    if (toast.getView() != null) {
                        ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(18.0F);
                    }
                    toast.show();
                }
            }
        }
    };
    int searchHits = 0;
    int scrollStep = 10;

    /**
     * Decodes the locked or unlocked icon and scales it to a 42 dp square; the cast expects the
     * drawable to be a BitmapDrawable.
     */
    private void updateRotationLockIcon() {
        int iconId = rotationLocked ? R.drawable.reader_rotation_locked : R.drawable.reader_rotation_unlocked;
        int size = dp(42.0F);
        Drawable drawable = getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, size, size);
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), size, size, false);
        rotationButton.setImageBitmap(bitmap);
    }

    private void toggleRotationLock() {
        rotationLocked = !rotationLocked;
        if (rotationLocked) {
            rv.setRotationLocked(true);
        } else {
            rv.setRotationLocked(false);
        }
        updateRotationLockIcon();
    }

    /**
     * Rebuilds the whole screen. The new theme index is saved first, because setupReader reads
     * themeIndex back from readerState. All child views are removed, so every view reference is
     * recreated by setupReader.
     */
    private void setBackgroundTheme(int index) {
        saveThemeIndex(index);
        rootLayout.removeAllViews();
        setupReader();
        try {
            JSONObject properties = new JSONObject();
            properties.put("Book ID", repository.toServerId(bookCode));
            properties.put("Book Name", bookTitle);
        } catch (JSONException ex) {
            Log.e("ShelfApp", "Unable to add properties to JSONObject", ex);
        }
    }

    /**
     * Media playback is stopped before the search box opens.
     */
    private void openSearch() {
        stopMediaOverlay();
        showSearchBox();
    }

    /**
     * Picks the bookmark icon from the repository's answer for the current page; with no page
     * information yet the icon is left as it is.
     */
    private void updateBookmarkIcon() {
        w_2 pageInformation = rv.getPageInformation();
        if (pageInformation != null) {
            if (repository.isBookmarked(pageInformation)) {
                bookmarkIcon.setImageResource(R.drawable.reader_bookmark_on);
            } else {
                bookmarkIcon.setImageResource(R.drawable.reader_bookmark_off);
            }
        }
    }

    /**
     * Sends a bookmark delete for one page. The page link's c, h, i and k fields become the
     * chapter index, page positions and created date of a VBHighlight, and pageLink.a travels as
     * bookmarkId so the failure branch of UpdateReadingInfoTask can rebuild the local record under
     * the same id.
     */
    private void deleteBookmark(w_2 pageLink) {
        int bookId = repository.toServerId(bookCode);
        VBHighlight bookmark = new VBHighlight();
        bookmark.setBookId(bookId);
        bookmark.setChapterIndex(pageLink.c);
        bookmark.setPagePositionInChapter(pageLink.h);
        bookmark.setPagePositionInBook(pageLink.i);
        bookmark.setCreatedDate(pageLink.k);
        UpdateReadingInfoTask task = new UpdateReadingInfoTask("update-reading-info", this, bookId, "delete", "bookmark",
                bookmark, null, pageLink.a);
        getTaskQueue().execute(task);
    }

    /**
     * Fetches book details with shareBook set, so BookDetailTask.onFinished opens a text share
     * chooser; offline it only shows a toast at the top of the screen.
     */
    private void loadBookDetails() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            BookDetailTask task = new BookDetailTask("get-book-detail", this, false, true, repository.toServerId(bookCode));
            getTaskQueue().execute(task);
            return;
        }
        Toast toast = Toast.makeText(getBaseContext(), getString(R.string.not_connect), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        if (toast.getView() != null) {
            ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(18.0F);
        }
        toast.show();
    }

    /**
     * Re-selecting the stored tab rebuilds its list, so the drawer shows current bookmarks and
     * highlights each time it opens.
     */
    private void openTocPanel() {
        menuDrawer.openMenu();
        selectTab(selectedTab);
    }

    /**
     * Builds a quote image from selectedHighlight and opens the system share chooser. It needs
     * network, since it also queues a share record and a detail fetch, and only shows a toast when
     * offline.
     */
    private void shareQuote(boolean fromHighlight) {
        try {
            JSONObject properties = new JSONObject();
            properties.put("Status", "Share Quote");
            properties.put("Book ID", repository.toServerId(bookCode));
            properties.put("Book Name", bookTitle);
        } catch (JSONException ex) {
            Log.e("ShelfApp", "Unable to add properties to JSONObject", ex);
        }
        // This detail task has both flags false, so its onFinished only stores bookDetails for the
        // link text of later shares.
        if (NetworkUtils.isNetworkAvailable(this)) {
            BookDetailTask detailTask = new BookDetailTask("get-book-detail", this, false, false,
                    repository.toServerId(bookCode));
            getTaskQueue().execute(detailTask);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // Without a selected highlight it returns here, after queuing the detail fetch and
            // before anything is shared.
            if (selectedHighlight == null) {
                return;
            }
            ShareHighlightTask shareTask = new ShareHighlightTask("share-highlight", this, repository.toServerId(bookCode),
                    selectedHighlight.c, selectedHighlight.f, selectedHighlight.h, selectedHighlight.g, selectedHighlight.i,
                    selectedHighlight.k);
            getTaskQueue().execute(shareTask);
            // The quote is the highlight's k text in quote marks with its first letter
            // upper-cased, so the sea becomes "The sea", drawn over the quote drawable.
            Bitmap quoteImage = CommonUtils.createTextBitmap(this, R.drawable.reader_quote,
                    "\"" + selectedHighlight.k.substring(0, 1).toUpperCase() + selectedHighlight.k.substring(1) + "\"",
                    13, dp(30.0F), dp(70.0F));
            // Keeps the part of the author string before the first comma or hyphen, so "Author A,
            // Author B" gives "Author A" and a caption of "Author A - " plus the title.
            String[] authorParts = bookAuthor.split("[,-]");
            Bitmap shareImage = CommonUtils.drawTextOnBitmap(this, quoteImage,
                    new StringBuilder().append(authorParts != null ? authorParts[0] : bookAuthor).append(" - ")
                            .append(bookTitle).toString(), 8, dp(30.0F), dp(300.0F));
            // The image is written to quote_share.png in the external cache, replaced by each
            // share; a failed write is swallowed and the chooser still opens.
            File externalCacheDir = getApplicationContext().getExternalCacheDir();
            File file = new File(externalCacheDir, "quote_share.png");
            try {
                FileOutputStream stream = new FileOutputStream(file);
                shareImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
            } catch (Exception ex) {
            }
            // getUriForFile resolves the file under the provider whose authority is the package
            // name plus ".provider"; it throws IllegalArgumentException when that provider's paths
            // do not cover the external cache.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
            StringBuilder builder = new StringBuilder().append(getString(R.string.reader_share_link));
            // The text is the share-link string followed by the book's hash URL, or by nothing
            // while bookDetails is still null.
            intent.putExtra(Intent.EXTRA_TEXT, builder.append(bookDetails != null ? bookDetails.getHashUrl() : "").toString());
            Intent chooser = Intent.createChooser(intent, getString(R.string.reader_share_with));
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From the selection menu (fromHighlight false) the highlight just made by
            // markSelection is passed to rv.Y3 before the chooser starts.
            if (!fromHighlight) {
                rv.Y3(selectedHighlight);
            }
            startActivity(chooser);
            return;
        }
        Toast toast = Toast.makeText(getBaseContext(), getString(R.string.not_connect), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        if (toast.getView() != null) {
            ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setTextSize(18.0F);
        }
        toast.show();
    }

    /**
     * Used while the note editor is open; hideNoteEditor calls restoreRotationLock to return to
     * the user's own setting.
     */
    private void lockRotation() {
        rv.setRotationLocked(true);
    }

    /**
     * The "Aa" button toggles the font panel; media playback stops either way.
     */
    private void togglePanels() {
        stopMediaOverlay();
        if (panelOpen) {
            hideFontPanel();
        } else {
            showFontPanel();
        }
    }

    /**
     * Shows the bar items and refreshes the bookmark icon. The right page label appears only in
     * landscape double-page mode and the media box only while rv.F5() is true; clearBusyFlag then
     * clears panelOpen and hides the overlay before rv.O7 is called.
     */
    final void showChrome() {
        closeButton.setVisibility(View.VISIBLE);
        rotationButton.setVisibility(View.VISIBLE);
        fontPanelButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        updateBookmarkIcon();
        leftPageLabel.setVisibility(View.VISIBLE);
        if (!isPortrait() && doublePaged) {
            rightPageLabel.setVisibility(View.VISIBLE);
        }
        if (rv.F5()) {
            mediaControlBox.setVisibility(View.VISIBLE);
        }
        clearBusyFlag();
        rv.O7();
    }

    /**
     * Reads the stored user rating, so bookDetails must be set: the rate button checks it, and
     * BookDetailTask sets it just before calling here.
     */
    private void showRatingDialog() {
        ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.ReaderDialogTheme);
        View dialogView = getLayoutInflater().cloneInContext(context).inflate(R.layout.dialog_rating, null);
        Button sendButton = dialogView.findViewById(R.id.btnApply);
        Button cancelButton = dialogView.findViewById(R.id.btnCancel);
        TextView ratingText = dialogView.findViewById(R.id.ratingTitle);
        TextView remainCountText = dialogView.findViewById(R.id.countText);
        EditText reviewText = dialogView.findViewById(R.id.commentInput);
        reviewText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Lets the review field scroll inside the dialog
                if (view.getId() == R.id.commentInput) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        reviewText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Counts down from 500, so 520 characters show -20 in the over-limit colour; the
                // send button refuses anything over 500.
                int remaining = 500 - sequence.length();
                remainCountText.setText(remaining + " " + BookViewActivity.this.getString(R.string.reader_characters));
                if (remaining >= 0) {
                    remainCountText.setTextColor(BookViewActivity.this.getResources().getColor(R.color.reader_secondary_text));
                } else {
                    remainCountText.setTextColor(BookViewActivity.this.getResources().getColor(R.color.reader_over_limit));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        });
        // The tint below goes on layer 2 of the bar's progress LayerDrawable, the layer RatingBar
        // draws for filled stars.
        RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2)
                .setColorFilter(getResources().getColor(R.color.reader_rating_star), PorterDuff.Mode.SRC_IN);
        // A stored rating of 0 starts the bar at 5 stars; any other value shows the user's earlier
        // rating.
        ratingBar.setRating(bookDetails.getUserRating() == 0 ? 5.0F : bookDetails.getUserRating());
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // The rating is truncated, so 3.5 shows the 3-star text. A 0 is pushed back to 1,
                // which makes RatingBar call this listener again with 1 and set the 1-star text,
                // so no zero rating can be sent.
                int stars = (int) rating;
                if (stars == 0) {
                    bar.setRating(1.0F);
                } else if (stars == 1) {
                    ratingText.setText(BookViewActivity.this.getString(R.string.reader_rating_1));
                } else if (stars == 2) {
                    ratingText.setText(BookViewActivity.this.getString(R.string.reader_rating_2));
                } else if (stars == 3) {
                    ratingText.setText(BookViewActivity.this.getString(R.string.reader_rating_3));
                } else if (stars == 4) {
                    ratingText.setText(BookViewActivity.this.getString(R.string.reader_rating_4));
                } else if (stars == 5) {
                    ratingText.setText(BookViewActivity.this.getString(R.string.reader_rating_5));
                }
            }
        });
        // The dialog uses the themed context, resizes for the keyboard and ignores taps outside
        // it.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(dialogView, 0, 0, 0, 0);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) BookViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty text shows an error on the field and keeps focus there; nothing is
                // sent.
                if (TextUtils.isEmpty(reviewText.getText().toString())) {
                    reviewText.setError(BookViewActivity.this.getString(R.string.reader_review_empty));
                    reviewText.requestFocus();
                    return;
                }
                // Same 500-character limit the counter shows.
                if (reviewText.getText().toString().length() > 500) {
                    reviewText.setError(BookViewActivity.this.getString(R.string.reader_review_too_long));
                    reviewText.requestFocus();
                    return;
                }
                reviewText.setError(null);
                ((InputMethodManager) BookViewActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(), 0);
                // The loading dialog stays up until RatingSubmitTask.onFinished dismisses it,
                // together with this dialog when a response came back.
                BookViewActivity.this.loadingDialog.show();
                // Runs of CR and LF become the two characters backslash and n, so two lines
                // separated by a blank line are sent as one line joined by a single backslash-n.
                RatingSubmitTask task = new RatingSubmitTask("set-rating", BookViewActivity.this,
                        BookViewActivity.this.repository.toServerId(BookViewActivity.this.bookCode),
                        ratingBar.getRating(), reviewText.getText().toString().replaceAll("[\r\n]+", "\\\\n"), dialog);
                BookViewActivity.this.getTaskQueue().execute(task);
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    /**
     * Short toast with the given text.
     */
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reapplies the user's rotation setting after lockRotation.
     */
    private void restoreRotationLock() {
        if (rotationLocked) {
            rv.setRotationLocked(true);
        } else {
            rv.setRotationLocked(false);
        }
    }

    /**
     * Queues one request per unsynced bookmark, a delete for those flagged deleted and an update
     * otherwise, passing -1 as bookmarkId.
     */
    private void syncBookmarks() {
        int bookId = repository.toServerId(bookCode);
        for (VBHighlight bookmark : (ArrayList<VBHighlight>) repository.getUnsyncedBookmarks(bookCode)) {
            UpdateReadingInfoTask task = new UpdateReadingInfoTask("update-reading-info", this, bookId,
                    bookmark.isDelete() ? "delete" : "update", "bookmark", bookmark, null, -1);
            getTaskQueue().execute(task);
        }
    }

    /**
     * Same as syncBookmarks for highlights; HighlightListener calls it after each local highlight
     * change while the network is up.
     */
    private void syncHighlights() {
        int bookId = repository.toServerId(bookCode);
        for (VBHighlight highlight : (ArrayList<VBHighlight>) repository.getUnsyncedHighlights(bookCode)) {
            UpdateReadingInfoTask task = new UpdateReadingInfoTask("update-reading-info", this, bookId,
                    highlight.isDelete() ? "delete" : "update", "highlight", highlight, null, -1);
            getTaskQueue().execute(task);
        }
    }

    /**
     * Creates a highlight from the current selection in selectedColor with an empty note.
     */
    private void markSelection() {
        rv.x6(selectedColor, "");
    }

    final void hapticPulse(int duration) {}

    /**
     * Shows pause while rv.I5() is true and rv.H5() is false, play otherwise; togglePlayPause and
     * stopMediaOverlay call it after changing playback.
     */
    private void updatePlayButtonIcon() {
        int iconId = rv.I5() && !rv.H5() ? R.drawable.reader_media_pause : R.drawable.reader_media_play;
        int size = dp(32.0F);
        Drawable drawable = getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, size, size);
        Bitmap bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), size, size, false);
        playButton.setImageBitmap(bitmap);
    }

    /**
     * Setting INVISIBLE then GONE, as this class does throughout, leaves the view GONE so it takes
     * no space and no touches.
     */
    public void hidePageOverlay() {
        pageOverlay.setVisibility(View.INVISIBLE);
        pageOverlay.setVisibility(View.GONE);
    }

    public void hidePagingProgress() {
        pagingProgressView.setVisibility(View.INVISIBLE);
        pagingProgressView.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the editor text into selectedHighlight and hands it to rv.C3, but only while the note
     * popup is visible, so closing an already hidden editor saves nothing. An empty text clears
     * the m flag, p is set to 27, and a highlight with colour 0 takes selectedColor.
     */
    public void saveNote() {
        if (selectedHighlight != null && noteEditText != null) {
            if (noteEditPopup.getVisibility() != View.VISIBLE) {
                return;
            }
            String note = noteEditText.getText().toString();
            boolean isNote = note != null && note.length() != 0;
            l_2 highlight = selectedHighlight;
            highlight.m = isNote;
            highlight.l = note;
            highlight.p = 27;
            if (highlight.j == 0) {
                highlight.j = selectedColor;
            }
            rv.C3(highlight, note);
        }
    }

    /**
     * The size index runs 0 to 4; the button at a limit turns dark gray.
     */
    public void updateTextSizeButtons() {
        if (readerState.fontSizeIndex == 0) {
            decreaseFontButton.setTextColor(Color.DKGRAY);
        } else {
            decreaseFontButton.setTextColor(Color.WHITE);
        }
        if (readerState.fontSizeIndex == 4) {
            increaseFontButton.setTextColor(Color.DKGRAY);
        } else {
            increaseFontButton.setTextColor(Color.WHITE);
        }
        decreaseFontButton.setTextSize(28.0F);
        decreaseFontButton.setTypeface(null, Typeface.BOLD);
        increaseFontButton.setTextSize(28.0F);
        increaseFontButton.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Closing the search box also clears panelOpen, hides the overlay and calls rv.b8.
     */
    public void hideSearchBox() {
        searchBox.setVisibility(View.INVISIBLE);
        searchBox.setVisibility(View.GONE);
        panelOpen = false;
        hidePageOverlay();
        rv.b8();
    }

    /**
     * Restyles all three tabs, marks the chosen one and rebuilds itemList for it; index must be 0,
     * 1 or 2 to address the button array.
     */
    public void selectTab(int index) {
        selectedTab = index;
        Button[] buttons = {contentsTab, bookmarksTab, highlightsTab};
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        for (int i = 0; i < 3; i++) {
            Button button = buttons[i];
            button.setBackgroundResource(R.drawable.reader_tab);
            button.setTextColor(getResources().getColor(R.color.reader_drawer_text));
            button.setTypeface(typeface);
            button.setTextSize(12.0F);
            button.setPadding(0, 20, 0, 20);
        }
        Button button = buttons[index];
        button.setBackgroundResource(R.drawable.reader_tab_selected);
        button.setTextColor(getResources().getColor(R.color.reader_drawer_selected_text));
        button.setTypeface(typeface);
        button.setTextSize(12.0F);
        button.setPadding(0, 20, 0, 20);
        if (selectedTab == 0) {
            populateToc();
        } else if (selectedTab == 1) {
            populateBookmarks();
        } else if (selectedTab == 2) {
            populateHighlights();
        }
    }

    public void hidePageInfo() {
        pageInfoPopup.setVisibility(View.INVISIBLE);
        pageInfoPopup.setVisibility(View.GONE);
    }

    /**
     * Changes only this window's brightness, 0 to 1; the brightness slider maps its 0 to 999 range
     * onto it.
     */
    public void setScreenBrightness(float screenBrightness) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.screenBrightness = screenBrightness;
        getWindow().setAttributes(attributes);
    }

    /**
     * Mode 0, used by Cancel, also hides the keyboard and empties the query; any other mode clears
     * only the results, which a new search does before it starts.
     */
    public void clearSearchResults(int mode) {
        if (mode == 0) {
            hideKeyboard();
            searchEditText.setText("");
            searchResultList.removeAllViews();
            searchResults.clear();
        } else {
            searchResultList.removeAllViews();
            searchResults.clear();
        }
    }

    /**
     * Steps the size index up unless it is already 4 and reapplies the font, e.g. index 1 to 2
     * changes 25 to 28 before fontSizeFor's scaling. The font panel is closed first.
     */
    public void increaseFontSize() {
        if (readerState.fontSizeIndex != 4) {
            hideFontPanel();
            int index = ++readerState.fontSizeIndex;
            rv.z3(readerState.fontName, fontSizeFor(index));
        }
        updateTextSizeButtons();
    }

    /**
     * Replaces the view's params with fixed margins and size; relative rules set earlier are
     * dropped, so it suits views placed by margins alone.
     */
    public void layoutView(View view, int leftMargin, int topMargin, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public void logDebug(String text) {
        // Logs only when com.syrevan.epub.H_2.j() returns true.
        if (com.syrevan.epub.H_2.j()) {
            Log.d(com.syrevan.epub.H_2.f(), text);
        }
    }

    /**
     * Writes "page/total" labels from a zero-based page index; -1 or a zero count clears the two
     * page labels. When rv.o() is true both numbers double, so index 3 of 10 shows 7/20 and 8/20;
     * otherwise index 3 shows 4/10 and 5/10, mirrored while rv.J5() is true so index 0 of 10 shows
     * 10/10 and 9/10.
     */
    public void updatePageNumbers(int pageIndex, int pageCount) {
        if (pageIndex != -1 && pageCount != -1 && pageCount != 0) {
            int leftPageNumber;
            int rightPageNumber;
            if (rv.o()) {
                pageCount *= 2;
                int doubledIndex = pageIndex * 2;
                leftPageNumber = doubledIndex + 1;
                rightPageNumber = doubledIndex + 2;
            } else {
                leftPageNumber = pageIndex + 1;
                rightPageNumber = pageIndex + 2;
                if (rv.J5()) {
                    leftPageNumber = pageCount - leftPageNumber + 1;
                    rightPageNumber = pageCount - rightPageNumber + 1;
                }
            }
            // "%3d" pads to width 3, so page 7 of 20 prints as "  7/ 20".
            String leftPage = String.format("%3d/%3d", Integer.valueOf(leftPageNumber), Integer.valueOf(pageCount));
            String rightPage = String.format("%3d/%3d", Integer.valueOf(rightPageNumber), Integer.valueOf(pageCount));
            leftPageLabel.setText(leftPage);
            rightPageLabel.setText(rightPage);
            pageNumberLabel.setText(leftPage);
            return;
        }
        leftPageLabel.setText("");
        rightPageLabel.setText("");
    }

    /**
     * Mirrors increaseFontSize with a floor of 0.
     */
    public void decreaseFontSize() {
        if (readerState.fontSizeIndex != 0) {
            hideFontPanel();
            int index = --readerState.fontSizeIndex;
            rv.z3(readerState.fontName, fontSizeFor(index));
        }
        updateTextSizeButtons();
    }

    /**
     * True only for a high-density (240 dpi) screen whose longer side is 800 px; showFontPanel and
     * showSearchBox pick other offsets for it.
     */
    public boolean isSmallScreen() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int max = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        return displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH && max == 800;
    }

    /**
     * Cuts after maxLength characters and appends two dots, so "Chapter One" with 7 gives
     * "Chapter.."; the view's text must be a String because of the cast.
     */
    public void truncateText(TextView view, int maxLength) {
        String text = (String) view.getText();
        view.setText(text.length() > maxLength ? text.substring(0, maxLength) + ".." : text);
    }

    /**
     * Returns false, so layoutPageLabels places the large-portrait page label 100 dp from the
     * bottom.
     */
    public boolean useRaisedPageLabel() {
        return false;
    }

    /**
     * Like layoutView but keeps the wrap-content size.
     */
    public void positionView(View view, int leftMargin, int topMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    /**
     * Puts the screen into its paging state: the bottom bar gives way to the progress dots, page
     * labels clear, top bar buttons dim and stop taking input, and the slider hides.
     * PagingListener.f calls it and showPageProgress undoes it.
     */
    public void disableNavigation() {
        showPagingProgress();
        rv.getPageIndexInChapter();
        rv.getNumberOfPagesInChapter();
        updatePageNumbers(-1, -1);
        JsonThemeHolder theme = currentTheme();
        closeButton.setColorFilter(theme.iconPressedColor);
        rotationButton.setColorFilter(theme.iconPressedColor);
        searchButton.setColorFilter(theme.iconPressedColor);
        fontPanelButton.setTextColor(Color.GRAY);
        closeButton.setEnabled(false);
        backIcon.setEnabled(false);
        rotationButton.setEnabled(false);
        searchButton.setEnabled(false);
        fontPanelButton.setEnabled(false);
        pageSeekBar.setVisibility(View.INVISIBLE);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Saved at once, since the rebuild in setBackgroundTheme reads the theme back from
     * readerState.
     */
    public void saveThemeIndex(int index) {
        readerState.themeIndex = index;
        repository.saveState(readerState);
    }

    // The user's own haptic feedback setting, kept while the reader has it off.
    int hapticFeedbackSetting = 1;

    public void disableHapticFeedback() {
        // Writes the system-wide setting, not a per-app one, where the user lets the app change
        // system settings. onResume turns it off and onPause puts the user's own setting back.
        if (Settings.System.canWrite(this)) {
            // The current value, default 1, is read before writing 0 so enableHapticFeedback can
            // restore it; without the write-settings grant neither method changes anything.
            hapticFeedbackSetting = Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
            Settings.System.putInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        }
    }

    /**
     * True for large and xlarge screen layouts.
     */
    public boolean isLargeScreen() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fills the top bar's height and centres vertically; ids 9001 and 9002 also get 20 dp side
     * margins.
     */
    public void alignRelative(View view, int rule) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(rule, 1);
        params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        if (view.getId() == 9001 || view.getId() == 9002) {
            params.setMargins(dp(20.0F), 0, dp(20.0F), 0);
        }
        view.setLayoutParams(params);
    }

    /**
     * Also sets the window's soft input state to hidden and re-applies fullscreen; noteEditText
     * must already exist, which setupNoteEditor provides.
     */
    public void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(noteEditText.getWindowToken(), 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        hideSystemUi();
    }

    /**
     * False on landscape screens that are not large; otherwise true when the popup's bottom
     * reaches 60% of the content height, e.g. top 1000 plus height 300 against a 2000 px content
     * height passes the 1200 line.
     */
    boolean isNoteBelowKeyboard() {
        if (!isPortrait() && !isLargeScreen()) {
            return false;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noteEditPopup.getLayoutParams();
        return layoutParams.topMargin + layoutParams.height >= (int) (getContentHeight() * 0.6F);
    }

    /**
     * Undoes disableNavigation. When rv.C5() is true the slider range becomes pages minus one with
     * the current page as progress; otherwise its max is not changed here.
     */
    public void showPageProgress() {
        hidePagingProgress();
        updatePageNumbers(rv.getPageIndexInBook(), rv.getNumberOfPagesInBook());
        JsonThemeHolder theme = currentTheme();
        closeButton.setColorFilter(theme.iconColor);
        rotationButton.setColorFilter(theme.iconColor);
        searchButton.setColorFilter(theme.iconColor);
        fontPanelButton.setTextColor(Color.GRAY);
        closeButton.setEnabled(true);
        backIcon.setEnabled(true);
        rotationButton.setEnabled(true);
        searchButton.setEnabled(true);
        fontPanelButton.setEnabled(true);
        pageSeekBar.setVisibility(View.VISIBLE);
        if (rv.C5()) {
            pageSeekBar.setMax(rv.getNumberOfPagesInBook() - 1);
            pageSeekBar.setProgress(rv.getPageIndexInBook());
        }
    }

    /**
     * Writes back the value saved by disableHapticFeedback, or 1 if that has not run.
     */
    public void enableHapticFeedback() {
        if (Settings.System.canWrite(this)) {
            Settings.System.putInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, hapticFeedbackSetting);
        }
    }

    /**
     * Opens the palette over the highlight menu's frame and arrow, filled with the current colour.
     */
    public void showColorPalette() {
        showPageOverlay();
        layoutView(colorPalette, popupRect.left, popupRect.top, popupRect.width(), popupRect.height());
        colorPalette.setArrowAtBottom(highlightMenu.arrowAtBottom);
        colorPalette.arrowX = highlightMenu.arrowX;
        colorPalette.anchorLeft = highlightMenu.anchorLeft;
        colorPalette.innerColor = selectedColor;
        colorPalette.setVisibility(View.VISIBLE);
        panelOpen = true;
    }

    /**
     * Each row's id and its hidden delete button's id are the bookmark's a value, and the button
     * is stored as row.contentView. Chapters are mirrored while rv.J5() is true, so with 10
     * chapters index 2 shows as 7.
     */
    public void populateBookmarks() {
        itemList.removeAllViews();
        ArrayList list = repository.getBookmarks(bookCode);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        for (int i = 0; i < list.size(); i++) {
            int color = getResources().getColor(R.color.reader_drawer_secondary_text);
            w_2 bookmark = (w_2) list.get(i);
            GestureLayout row = new GestureLayout(this);
            layoutView(row, 0, 0, tocPanel.getWidth(), dp(110.0F));
            row.setPadding(row.getPaddingLeft(), 5, row.getPaddingRight(), 5);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(dp(30.0F), dp(50.0F));
            View icon = new ImageButton(this);
            icon.setId(9898);
            icon.setBackgroundResource(R.drawable.reader_bookmark_off);
            iconParams.setMargins(10, 10, 20, 0);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            icon.setLayoutParams(iconParams);
            row.addView(icon);
            int chapterIndex = bookmark.c;
            if (rv.J5()) {
                chapterIndex = rv.getNumberOfChapters() - chapterIndex - 1;
            }
            // Unnamed chapters show "Chapter " plus the index.
            String chapterName = rv.G4(chapterIndex);
            TextView chapterView = createTextView(9899,
                    chapterName != null && !chapterName.isEmpty() ? chapterName : "Chapter " + chapterIndex,
                    Gravity.LEFT, 16.0F, Color.WHITE);
            RelativeLayout.LayoutParams chapterParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            chapterParams.addRule(RelativeLayout.LEFT_OF, 9898);
            chapterParams.setMargins(20, 0, 0, 0);
            chapterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            chapterView.setLayoutParams(chapterParams);
            chapterView.setMaxLines(2);
            chapterView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(chapterView);
            View line = new View(this);
            line.setBackgroundColor(getResources().getColor(R.color.reader_divider));
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, dp(1.0F));
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            line.setId(2711);
            line.setLayoutParams(lineParams);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            textParams.addRule(RelativeLayout.ABOVE, 2711);
            // The lower line shows the bookmark's k field.
            String text = bookmark.k;
            View textView = createTextView(9899, text, Gravity.LEFT, 12.0F, color);
            textParams.setMargins(20, 0, 0, 10);
            textView.setLayoutParams(textParams);
            row.addView(textView);
            row.addView(line);
            row.setListener(bookmarkTapListener);
            row.setId(bookmark.a);
            row.tag = bookmark;
            Button deleteButton = new Button(this);
            deleteButton.setBackgroundResource(R.color.reader_delete_background);
            deleteButton.setText(getString(R.string.reader_delete));
            deleteButton.setTextSize(16.0F);
            deleteButton.setTypeface(typeface, Typeface.BOLD);
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setId(bookmark.a);
            deleteButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
            // Removes the row with this id, removes the local bookmark by id and queues the server
            // delete for the captured bookmark.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    for (int j = 0; j < BookViewActivity.this.itemList.getChildCount(); j++) {
                        if (BookViewActivity.this.itemList.getChildAt(j).getId() == id) {
                            BookViewActivity.this.itemList.removeViewAt(j);
                            BookViewActivity.this.repository.removeBookmark(id);
                            BookViewActivity.this.deleteBookmark(bookmark);
                        }
                    }
                }
            });
            int buttonWidth = dp(120.0F);
            int buttonHeight = dp(80.0F);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            buttonParams.setMargins(20, 0, 20, 0);
            deleteButton.setLayoutParams(buttonParams);
            row.contentView = deleteButton;
            row.addView(deleteButton);
            itemList.addView(row);
        }
    }

    public void logWarn(String text) {
        Log.w("EPub", text);
    }

    /**
     * Leaves chromeVisible to toggleChrome. The bottom bar appears only while rv.G5() is false,
     * and the chapter label takes the current page's g field.
     */
    public void showBars() {
        topBar.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        rotationButton.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.VISIBLE);
        fontPanelButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        if (!rv.G5()) {
            bottomBar.setVisibility(View.VISIBLE);
            updateBookmarkIcon();
        }
        chapterLabel.setText(rv.getPageInformation().g);
    }

    /**
     * One button per nav point with its index as id, matched by tocClickListener; the entry whose
     * f equals the current chapter index gets the current-row background.
     */
    public void populateToc() {
        itemList.removeAllViews();
        v_2 navPoints = rv.getNavPoints();
        for (int i = 0; i < navPoints.c(); i++) {
            u_2 navPoint = navPoints.b(i);
            Button button = new Button(this);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setText(navPoint.b);
            currentTheme();
            button.setTextColor(Color.WHITE);
            button.setTextSize(14.0F);
            button.setMaxLines(1);
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setGravity(Gravity.LEFT);
            button.setId(i);
            button.setOnClickListener(tocClickListener);
            button.setPadding(button.getPaddingLeft(), 40, button.getPaddingRight(), 40);
            itemList.addView(button);
            if (navPoint.f == rv.getChapterIndex()) {
                button.setBackgroundResource(R.color.reader_current_row);
            }
            logDebug(i + ":" + navPoint.b);
        }
    }

    /**
     * Order matters. The overlay is added to rootLayout first, so every popup added later draws
     * and receives touches above it. The bars and media box must exist before layoutControls runs
     * in setupReader.
     */
    public void setupPanels() {
        setupPageOverlay();
        setupPageInfoPopup();
        setupNoteMenu();
        setupHighlightMenu();
        setupColorPalette();
        setupNoteEditor();
        setupSearchBox();
        setupFontPanel();
        setupTocPanel();
        setupMediaControls();
        setupTopAndBottomBars();
        setupPagingProgress();
    }

    /**
     * Opens the font panel over the page overlay, sets the brightness slider from readerState and
     * turns the top bar transparent with white icons; hideFontPanel restores the bar colours.
     */
    public void showFontPanel() {
        panelOpen = true;
        showPageOverlay();
        if (!isLargeScreen()) {
            if (isSmallScreen()) {
                fromRight(470);
                dp(70.0F);
                if (!isPortrait()) {
                    fromRight(480);
                }
            } else {
                fromRight(510);
                dp(85.0F);
                if (!isPortrait()) {
                    fromRight(480);
                }
            }
        } else if (isPortrait()) {
            fromRight(680);
            dp(120.0F);
        } else {
            fromRight(650);
            dp(120.0F);
        }
        bottomPanel.setVisibility(View.VISIBLE);
        getContentHeight();
        dp(240.0F);
        dp(150.0F);
        // Brightness 0 to 1 becomes 0 to 999, e.g. 0.5 gives 499.
        brightnessSeekBar.setProgress((int) (readerState.brightness * 999.0));
        updateTextSizeButtons();
        if (topBar != null) {
            topBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        if (backIcon != null) {
            backIcon.setTextColor(getResources().getColor(android.R.color.white));
        }
        if (menuIcon != null) {
            menuIcon.setColorFilter(getResources().getColor(android.R.color.white));
        }
        if (fontPanelButton != null) {
            fontPanelButton.setTextColor(Color.WHITE);
        }
    }

    /**
     * Rows follow populateBookmarks, keyed by the highlight's b value and deleted through
     * deleteHighlightClickListener; the main line shows the k field and the lower line the n
     * field.
     */
    public void populateHighlights() {
        int color = getResources().getColor(R.color.reader_drawer_secondary_text);
        itemList.removeAllViews();
        n_2 highlights = repository.getHighlights(bookCode);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        for (int i = 0; i < highlights.c(); i++) {
            l_2 highlight = highlights.b(i);
            GestureLayout row = new GestureLayout(this);
            layoutView(row, 0, 0, tocPanel.getWidth(), dp(110.0F));
            row.setPadding(row.getPaddingLeft(), 5, row.getPaddingRight(), 5);
            int chapterIndex = highlight.c;
            if (rv.J5()) {
                rv.getNumberOfChapters();
            }
            TextView quoteView = createTextView(9899, highlight.k, Gravity.LEFT, 16.0F, Color.WHITE);
            quoteView.getBackground().setAlpha(180);
            RelativeLayout.LayoutParams quoteParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            quoteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            quoteParams.setMargins(20, 0, 20, 0);
            quoteView.setLayoutParams(quoteParams);
            quoteView.setMaxLines(2);
            quoteView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(quoteView);
            RelativeLayout.LayoutParams noteIconParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            View noteIcon = new ImageButton(this);
            noteIcon.setBackgroundResource(R.drawable.reader_note);
            noteIcon.setId(6963);
            noteIconParams.setMargins(10, 0, 20, 10);
            noteIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            noteIconParams.addRule(RelativeLayout.ABOVE, 2711);
            noteIcon.setLayoutParams(noteIconParams);
            row.addView(noteIcon);
            noteIcon.setVisibility(View.INVISIBLE);
            // The note icon shows only for a note flag with non-empty text; the text "null" in any
            // letter case counts as empty.
            if (highlight.m) {
                String note = highlight.l;
                if (note != null && note.length() != 0 && !highlight.l.equalsIgnoreCase("null")) {
                    noteIcon.setVisibility(View.VISIBLE);
                }
            }
            dp(170);
            View line = new View(this);
            line.setBackgroundColor(getResources().getColor(R.color.reader_divider));
            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, dp(1.0F));
            lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            line.setId(2711);
            line.setLayoutParams(lineParams);
            row.addView(line);
            View noteView = createTextView(9899, highlight.n, Gravity.LEFT, 12.0F, color);
            itemList.getWidth();
            RelativeLayout.LayoutParams noteParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            noteParams.addRule(RelativeLayout.ABOVE, 2711);
            noteParams.addRule(RelativeLayout.LEFT_OF, 6963);
            noteParams.setMargins(20, 0, 0, 10);
            noteView.setLayoutParams(noteParams);
            row.addView(noteView);
            row.setListener(highlightTapListener);
            row.setId(highlight.b);
            row.tag = highlight;
            Button deleteButton = new Button(this);
            deleteButton.setBackgroundResource(R.color.reader_delete_background);
            deleteButton.setText(getString(R.string.reader_delete));
            deleteButton.setTypeface(typeface, Typeface.BOLD);
            deleteButton.setTextColor(Color.WHITE);
            deleteButton.setTextSize(16.0F);
            deleteButton.setId(highlight.b);
            deleteButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
            deleteButton.setOnClickListener(deleteHighlightClickListener);
            int buttonWidth = dp(120.0F);
            int buttonHeight = dp(80.0F);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            buttonParams.setMargins(20, 0, 20, 0);
            deleteButton.setLayoutParams(buttonParams);
            row.contentView = deleteButton;
            row.addView(deleteButton);
            itemList.addView(row);
        }
    }

    /**
     * Four swatch buttons at 60 dp steps from a 10 dp margin, ids 6010 to 6013 in colour index
     * order 0 to 3; the palette starts hidden.
     */
    public void setupColorPalette() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        colorPalette = new BubbleLayout(this);
        colorPalette.setFillColor(selectedColor);
        colorPalette.setOffset(dp(25.0F));
        colorPalette.setArrowAtBottom(true);
        params.leftMargin = dp(100.0F);
        params.topMargin = dp(100.0F);
        params.width = dp(280.0F);
        params.height = dp(85.0F);
        colorPalette.setLayoutParams(params);
        colorPalette.setArrowAtBottom(false);
        int iconSize = dp(38.0F);
        ImageButton yellowButton = createImageButton(6010, R.drawable.reader_swatch_yellow, iconSize, iconSize);
        ImageButton greenButton = createImageButton(6011, R.drawable.reader_swatch_green, iconSize, iconSize);
        ImageButton blueButton = createImageButton(6012, R.drawable.reader_swatch_blue, iconSize, iconSize);
        ImageButton pinkButton = createImageButton(6013, R.drawable.reader_swatch_pink, iconSize, iconSize);
        int margin = dp(10.0F);
        float step = 60;
        dp(step);
        float top = 3;
        positionView(yellowButton, margin, dp(top));
        // At 240 dpi, where dp(x) equals x, the swatches start at 10, 70, 130 and 190 px.
        positionView(greenButton, dp(10.0F) + dp(step), dp(top));
        positionView(blueButton, dp(10.0F) + dp(step) * 2, dp(top));
        positionView(pinkButton, dp(10.0F) + dp(step) * 3, dp(top));
        colorPalette.contentLayout.addView(yellowButton);
        colorPalette.contentLayout.addView(greenButton);
        colorPalette.contentLayout.addView(blueButton);
        colorPalette.contentLayout.addView(pinkButton);
        rootLayout.addView(colorPalette);
        hideColorPalette();
    }

    /**
     * Used after the selection menu's Highlight button; reuses popupRect and the selection menu's
     * arrow rather than placing the popup from the highlight's rectangles.
     */
    public void showHighlightMenu() {
        showPageOverlay();
        layoutView(highlightMenu, popupRect.left, popupRect.top, dp(280.0F), dp(85.0F));
        highlightMenu.setArrowAtBottom(noteMenu.arrowAtBottom);
        highlightMenu.arrowX = noteMenu.arrowX;
        highlightMenu.anchorLeft = noteMenu.anchorLeft;
        highlightMenu.innerColor = Color.DKGRAY;
        highlightMenu.setVisibility(View.VISIBLE);
        panelOpen = true;
    }

    /**
     * Builds the top bar (menu icon, Aa, back glyph, search) and the bottom bar (page slider,
     * bookmark toggle, chapter and page labels); colours come from currentTheme, so themeList must
     * already be filled.
     */
    public void setupTopAndBottomBars() {
        topBar = new RelativeLayout(this);
        bottomBar = new RelativeLayout(this);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                dp(100.0F));
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, dp(100.0F));
        topBar.setLayoutParams(topParams);
        // Consumes taps so they do not reach the page below
        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        topBar.setBackgroundColor(getResources().getColor(R.color.reader_top_bar));
        bottomBar.setBackgroundColor(getResources().getColor(R.color.reader_bottom_bar));
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        bottomBar.setLayoutParams(bottomParams);
        // The rotation icon reflects rotationLocked as it stands when the bars are built.
        if (rotationLocked) {
            rotationButton = createImageButton(9000, R.drawable.reader_rotation_locked, dp(42.0F), dp(42.0F));
        } else {
            rotationButton = createImageButton(9000, R.drawable.reader_rotation_unlocked, dp(42.0F), dp(42.0F));
        }
        menuIcon = new ImageView(this);
        menuIcon.setId(9001);
        menuIcon.setImageResource(R.drawable.reader_menu);
        menuIcon.setOnClickListener(toolbarClickListener);
        menuIcon.setBackgroundColor(Color.TRANSPARENT);
        fontPanelButton = new TextView(this);
        fontPanelButton.setId(9002);
        fontPanelButton.setTextSize(25.0F);
        fontPanelButton.setOnClickListener(toolbarClickListener);
        fontPanelButton.setBackgroundColor(Color.TRANSPARENT);
        fontPanelButton.setTextColor(Color.GRAY);
        fontPanelButton.setGravity(Gravity.CENTER_VERTICAL);
        fontPanelButton.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
        fontPanelButton.setText("Aa");
        float iconSize = 38;
        searchButton = createImageButton(9003, R.drawable.reader_search, dpToPx(iconSize), dpToPx(iconSize));
        closeButton = createImageButton(9004, R.drawable.reader_close, dpToPx(iconSize), dpToPx(iconSize));
        backIcon = new TextAwesome(this);
        backIcon.setText(R.string.reader_back_glyph);
        backIcon.setBackgroundColor(Color.TRANSPARENT);
        backIcon.setTextSize(25.0F);
        backIcon.setPadding(dp(20.0F), 0, dp(20.0F), 0);
        backIcon.setGravity(Gravity.CENTER_VERTICAL);
        backIcon.setTextColor(getResources().getColor(android.R.color.darker_gray));
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookViewActivity.this.finish();
            }
        });
        // Each of these buttons tints itself while pressed through ToolbarTouchListener, which
        // returns false so the click still runs.
        rotationButton.setOnTouchListener(new ToolbarTouchListener(rotationButton));
        searchButton.setOnTouchListener(new ToolbarTouchListener(searchButton));
        closeButton.setOnTouchListener(new ToolbarTouchListener(closeButton));
        leftTitle = createTextView(3000, bookTitle, Gravity.CENTER_HORIZONTAL, 17.0F, Color.argb(240, 94, 61, 35));
        bookTitleLabel = createTextView(3000, bookTitle, Gravity.CENTER_HORIZONTAL, 17.0F, Color.argb(240, 94, 61, 35));
        rightTitle = createTextView(3000, bookAuthor, Gravity.CENTER_HORIZONTAL, 17.0F, Color.argb(240, 94, 61, 35));
        leftPageLabel = createTextView(3000, "......", Gravity.CENTER_HORIZONTAL, 13.0F, Color.argb(240, 94, 61, 35));
        rightPageLabel = createTextView(3000, "......", Gravity.CENTER_HORIZONTAL, 13.0F, Color.argb(240, 94, 61, 35));
        View topLine = new TextView(this);
        RelativeLayout.LayoutParams topLineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, dp(1.0F));
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        topLine.setLayoutParams(topLineParams);
        topLine.setBackgroundColor(getResources().getColor(R.color.reader_bar_divider));
        topBar.addView(menuIcon);
        topBar.addView(fontPanelButton);
        topBar.addView(backIcon);
        topBar.addView(searchButton);
        topBar.addView(topLine);
        rootLayout.addView(topBar);
        // Id 999 tells SeekBarListener this is the page slider; with max 999 the progress is the
        // book position in thousandths until showPageProgress or a page move switches it to page
        // counts.
        pageSeekBar = (SeekBar) getLayoutInflater().inflate(R.layout.reader_seekbar, null);
        pageSeekBar.setMax(999);
        pageSeekBar.setId(999);
        RectShape shape = new RectShape();
        ShapeDrawable thumb = new ShapeDrawable(shape);
        JsonThemeHolder theme = currentTheme();
        thumb.getPaint().setColor(theme.sliderColor);
        thumb.setIntrinsicHeight(dpToPx(28.0F));
        thumb.setIntrinsicWidth(dpToPx(28.0F));
        pageSeekBar.setBackgroundColor(Color.TRANSPARENT);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        pageSeekBar.setThumbOffset(-3);
        int iconColor = theme.iconColor;
        int textColor = theme.textColor;
        closeButton.setColorFilter(iconColor);
        rotationButton.setColorFilter(iconColor);
        menuIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray));
        fontPanelButton.setTextColor(Color.GRAY);
        searchButton.setColorFilter(iconColor);
        rightTitle.setTextColor(textColor);
        bookTitleLabel.setTextColor(iconColor);
        leftTitle.setTextColor(textColor);
        leftPageLabel.setTextColor(textColor);
        rightPageLabel.setTextColor(textColor);
        bookmarkIcon = new ImageView(this);
        bookmarkIcon.setImageResource(R.drawable.reader_bookmark_off);
        bookmarkIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams bookmarkParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bookmarkParams.addRule(RelativeLayout.CENTER_VERTICAL, 1);
        bookmarkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        bookmarkParams.setMargins(30, 0, 30, 0);
        bookmarkIcon.setId(2727);
        bookmarkIcon.setLayoutParams(bookmarkParams);
        // Toggles the bookmark for the current page. With no bookmark (id -1) one is added with
        // flag 0 and synced when online; otherwise it is removed locally and a server delete is
        // queued. The icon is then redrawn from the repository's answer.
        bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                w_2 pageInformation = BookViewActivity.this.rv.getPageInformation();
                BookViewActivity.this.repository.isBookmarked(pageInformation);
                int bookmarkId = BookViewActivity.this.repository.findBookmarkId(pageInformation);
                if (bookmarkId == -1) {
                    BookViewActivity.this.repository.addBookmark(pageInformation, 0);
                    if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                        BookViewActivity.this.syncBookmarks();
                    }
                } else {
                    BookViewActivity.this.repository.removeBookmark(bookmarkId);
                    BookViewActivity.this.deleteBookmark(pageInformation);
                }
                if (BookViewActivity.this.repository.isBookmarked(pageInformation)) {
                    BookViewActivity.this.bookmarkIcon.setImageResource(R.drawable.reader_bookmark_on);
                } else {
                    BookViewActivity.this.bookmarkIcon.setImageResource(R.drawable.reader_bookmark_off);
                }
            }
        });
        // RelativeLayout chain: the slider sits at the bottom left of the bookmark icon (2727),
        // the page label above the slider (999), and the chapter label above the slider and left
        // of the page label (27272).
        RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        seekParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        seekParams.addRule(RelativeLayout.LEFT_OF, 2727);
        seekParams.setMargins(0, 0, 0, 20);
        pageSeekBar.setLayoutParams(seekParams);
        RelativeLayout.LayoutParams pageNumberParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageNumberParams.addRule(RelativeLayout.ABOVE, 999);
        pageNumberParams.addRule(RelativeLayout.LEFT_OF, 2727);
        pageNumberParams.setMargins(10, 0, 20, 10);
        pageNumberLabel = new TextView(this);
        pageNumberLabel.setId(27272);
        pageNumberLabel.setTextColor(getResources().getColor(R.color.reader_secondary_text));
        pageNumberLabel.setMaxLines(1);
        pageNumberLabel.setLines(1);
        pageNumberLabel.setTextSize(12.0F);
        pageNumberLabel.setGravity(Gravity.CENTER);
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        pageNumberLabel.setEllipsize(truncateAt);
        pageNumberLabel.setLayoutParams(pageNumberParams);
        RelativeLayout.LayoutParams chapterParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        chapterParams.addRule(RelativeLayout.ABOVE, 999);
        chapterParams.addRule(RelativeLayout.LEFT_OF, 27272);
        chapterParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        chapterParams.setMargins(20, 0, 0, 10);
        chapterLabel = new TextView(this);
        chapterLabel.setTextColor(getResources().getColor(R.color.reader_secondary_text));
        chapterLabel.setMaxLines(1);
        chapterLabel.setLines(1);
        chapterLabel.setTextSize(12.0F);
        chapterLabel.setGravity(Gravity.LEFT);
        chapterLabel.setEllipsize(truncateAt);
        chapterLabel.setLayoutParams(chapterParams);
        View bottomLine = new TextView(this);
        RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, dp(1.0F));
        bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        bottomLine.setLayoutParams(bottomLineParams);
        bottomLine.setBackgroundColor(getResources().getColor(R.color.reader_bar_divider));
        bottomBar.addView(pageSeekBar);
        bottomBar.addView(bookmarkIcon);
        bottomBar.addView(chapterLabel);
        bottomBar.addView(pageNumberLabel);
        bottomBar.addView(bottomLine);
        rootLayout.addView(bottomBar);
    }

    /**
     * Used for a tapped existing highlight; positionPopup places it from the highlight's start and
     * end rectangles.
     */
    public void showHighlightMenu(Rect startRect, Rect endRect) {
        showPageOverlay();
        highlightMenu.setVisibility(View.VISIBLE);
        positionPopup(highlightMenu, dp(280.0F), dp(85.0F), startRect, endRect);
        highlightMenu.innerColor = Color.DKGRAY;
        panelOpen = true;
    }

    /**
     * getFont clamps the index; the page is reflowed only when the family really changes, compared
     * without case.
     */
    public void applyFontIndex(int index) {
        FontInfo font = getFont(index);
        String name = font.fontFamily;
        fontNameView.setText(font.getDisplayName(this));
        fontNameView.setTypeface(getTypeface(name, Typeface.BOLD));
        if (!readerState.fontName.equalsIgnoreCase(name)) {
            readerState.fontName = name;
            updateTextSizeButtons();
            rv.z3(readerState.fontName, fontSizeFor(readerState.fontSizeIndex));
        }
    }

    /**
     * Builds the hidden font panel. Minus sits left of plus (5001), the theme bar below minus
     * (5000), and the brightness row below the theme bar (6969) between the icons 9005 and 9006.
     */
    public void setupFontPanel() {
        bottomPanel = new RelativeLayout(this);
        bottomPanel.setBackgroundResource(R.color.reader_panel_background);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomPanel.setLayoutParams(params);
        bottomPanel.setPadding(30, 0, 30, 30);
        // An empty click listener makes the panel consume taps so they do not reach the page.
        bottomPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });
        decreaseFontButton = new Button(this);
        decreaseFontButton.setText("-");
        decreaseFontButton.setGravity(Gravity.CENTER);
        decreaseFontButton.setTextSize(28.0F);
        decreaseFontButton.setTypeface(null, Typeface.BOLD);
        decreaseFontButton.setTextColor(getResources().getColor(R.color.reader_panel_text));
        decreaseFontButton.setId(5000);
        decreaseFontButton.setBackgroundResource(R.drawable.reader_font_minus);
        decreaseFontButton.setOnClickListener(toolbarClickListener);
        decreaseFontButton.setOnTouchListener(new ButtonTouchEffect(decreaseFontButton));
        increaseFontButton = new Button(this);
        increaseFontButton.setText("+");
        increaseFontButton.setTextSize(28.0F);
        increaseFontButton.setTypeface(null, Typeface.BOLD);
        increaseFontButton.setTextColor(getResources().getColor(R.color.reader_panel_text));
        increaseFontButton.setGravity(Gravity.CENTER);
        increaseFontButton.setId(5001);
        increaseFontButton.setBackgroundResource(R.drawable.reader_font_plus);
        increaseFontButton.setOnClickListener(toolbarClickListener);
        increaseFontButton.setOnTouchListener(new ButtonTouchEffect(increaseFontButton));
        RelativeLayout.LayoutParams plusParams = new RelativeLayout.LayoutParams(dp(120.0F), dp(60.0F));
        plusParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        plusParams.setMargins(0, dp(115.0F), 0, 0);
        RelativeLayout.LayoutParams minusParams = new RelativeLayout.LayoutParams(dp(120.0F), dp(60.0F));
        minusParams.addRule(RelativeLayout.LEFT_OF, 5001);
        minusParams.setMargins(0, dp(115.0F), 0, 0);
        decreaseFontButton.setLayoutParams(minusParams);
        increaseFontButton.setLayoutParams(plusParams);
        TextView sampleView = new TextView(this);
        sampleView.setId(6961);
        sampleView.setTextSize(30.0F);
        sampleView.setOnClickListener(toolbarClickListener);
        sampleView.setTextColor(getResources().getColor(R.color.reader_sample_text));
        sampleView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));
        sampleView.setText("Aa");
        RelativeLayout.LayoutParams sampleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sampleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        sampleParams.setMargins(55, dp(100.0F), 0, 0);
        sampleView.setLayoutParams(sampleParams);
        fontNameView = new TextView(this);
        fontNameView.setText(getFont(indexOfFont(readerState.fontName)).getDisplayName(this));
        fontNameView.setTypeface(getTypeface(getFont(indexOfFont(readerState.fontName)).fontFamily, Typeface.BOLD));
        fontNameView.setId(6960);
        fontNameView.setOnClickListener(toolbarClickListener);
        fontNameView.setTextColor(getResources().getColor(R.color.reader_panel_text));
        RelativeLayout.LayoutParams fontNameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fontNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        fontNameParams.addRule(RelativeLayout.BELOW, 6961);
        fontNameParams.setMargins(35, 0, 0, 0);
        fontNameView.setLayoutParams(fontNameParams);
        bottomPanel.addView(fontNameView);
        bottomPanel.addView(sampleView);
        bottomPanel.addView(increaseFontButton);
        bottomPanel.addView(decreaseFontButton);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        tabParams.setMargins(15, 0, 15, 0);
        Button whiteThemeButton = new Button(this);
        whiteThemeButton.setBackgroundResource(R.drawable.reader_white_button);
        whiteThemeButton.setTextColor(Color.BLACK);
        whiteThemeButton.setText(R.string.reader_theme_white);
        tabParams.weight = 1.0F;
        whiteThemeButton.setLayoutParams(tabParams);
        Button brownThemeButton = new Button(this);
        brownThemeButton.setBackgroundResource(R.drawable.reader_brown_button);
        brownThemeButton.setTextColor(Color.BLACK);
        brownThemeButton.setText(R.string.reader_theme_brown);
        tabParams.weight = 1.0F;
        brownThemeButton.setLayoutParams(tabParams);
        Button blackThemeButton = new Button(this);
        blackThemeButton.setBackgroundResource(R.drawable.reader_black_button);
        blackThemeButton.setTextColor(Color.WHITE);
        blackThemeButton.setText(R.string.reader_theme_black);
        tabParams.weight = 1.0F;
        blackThemeButton.setLayoutParams(tabParams);
        RelativeLayout.LayoutParams themeBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, dp(50.0F));
        themeBarParams.addRule(RelativeLayout.BELOW, 5000);
        themeBarParams.setMargins(0, dp(60.0F), 0, 0);
        LinearLayout themeBar = new LinearLayout(this);
        themeBar.setId(6969);
        themeBar.setOrientation(LinearLayout.HORIZONTAL);
        themeBar.setLayoutParams(themeBarParams);
        themeBar.addView(whiteThemeButton);
        themeBar.addView(brownThemeButton);
        themeBar.addView(blackThemeButton);
        ImageView smallIcon = new ImageView(this);
        smallIcon.setImageResource(R.drawable.reader_brightness_low);
        smallIcon.setId(9005);
        RelativeLayout.LayoutParams smallIconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        smallIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        smallIconParams.addRule(RelativeLayout.BELOW, 6969);
        smallIconParams.setMargins(0, dp(60.0F), 0, 0);
        smallIcon.setLayoutParams(smallIconParams);
        ImageView largeIcon = new ImageView(this);
        largeIcon.setImageResource(R.drawable.reader_brightness_high);
        largeIcon.setId(9006);
        RelativeLayout.LayoutParams largeIconParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        largeIconParams.addRule(RelativeLayout.BELOW, 6969);
        largeIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        largeIconParams.setMargins(0, dp(60.0F), 0, 0);
        largeIcon.setLayoutParams(largeIconParams);
        brightnessSeekBar = (SeekBar) getLayoutInflater().inflate(R.layout.reader_seekbar, null);
        brightnessSeekBar.setMax(999);
        brightnessSeekBar.setId(997);
        brightnessSeekBar.setBackgroundColor(Color.TRANSPARENT);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
        brightnessSeekBar.setThumb(getResources().getDrawable(R.drawable.reader_brightness_thumb));
        brightnessSeekBar.setThumbOffset(-1);
        RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        sliderParams.addRule(RelativeLayout.RIGHT_OF, 9005);
        sliderParams.addRule(RelativeLayout.LEFT_OF, 9006);
        sliderParams.addRule(RelativeLayout.BELOW, 6969);
        sliderParams.setMargins(0, dp(60.0F), 0, 0);
        brightnessSeekBar.setLayoutParams(sliderParams);
        // themeIndex 0 and 1 mark white and brown; any other value marks black.
        if (themeIndex == 0) {
            whiteThemeButton.setBackgroundResource(R.drawable.reader_white_button_selected);
        } else if (themeIndex == 1) {
            brownThemeButton.setBackgroundResource(R.drawable.reader_brown_button_selected);
        } else {
            blackThemeButton.setBackgroundResource(R.drawable.reader_black_button_selected);
        }
        // Each theme button rebuilds the whole reader through setBackgroundTheme.
        whiteThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookViewActivity.this.setBackgroundTheme(0);
            }
        });
        brownThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookViewActivity.this.setBackgroundTheme(1);
            }
        });
        blackThemeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookViewActivity.this.setBackgroundTheme(2);
            }
        });
        bottomPanel.addView(smallIcon);
        bottomPanel.addView(brightnessSeekBar);
        bottomPanel.addView(largeIcon);
        bottomPanel.addView(themeBar);
        rootLayout.addView(bottomPanel);
        hideFontPanel();
    }

    /**
     * The dialog is shown while its window is still not focusable, the activity's system UI flags
     * are copied to it, and then the flag is cleared; this order keeps hidden system bars from
     * reappearing when the dialog opens. Any exception is only printed.
     */
    public void showLoadingDialog() {
        try {
            loadingDialog.show();
            loadingDialog.getWindow().getDecorView()
                    .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            loadingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // The spinner in rootLayout is also centred and shown.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loadingBar.setLayoutParams(layoutParams);
            loadingBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes the theme's page image from the images folder under the shared path at its stored
     * pixel size (inScaled false); BitmapFactory returns null when the file is missing or cannot
     * be decoded.
     */
    public Bitmap loadBackground() {
        JsonThemeHolder theme = currentTheme();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return doublePaged
                ? BitmapFactory.decodeFile(PathHolder.getSharedPath() + "/images/" + theme.doublePageImage, options)
                : BitmapFactory.decodeFile(PathHolder.getSharedPath() + "/images/" + theme.pageImage, options);
    }

    /**
     * Inserting at index 0 in reverse leaves Book Fonts, Sans Serif and Serif at 0, 1 and 2; the
     * size check stops a rebuild from adding them again.
     */
    public void ensureFontList() {
        if (app.fontList.size() == 3) {
            return;
        }
        app.fontList.add(0, new FontInfo("Serif", ""));
        app.fontList.add(0, new FontInfo("Sans Serif", ""));
        app.fontList.add(0, new FontInfo("Book Fonts", ""));
    }

    public void showKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(noteEditText, 0);
        noteEditText.requestFocus();
    }

    /**
     * Indexes 0 to 3 are the four swatch colours, and any other index falls back to index 3's
     * colour; colorIndex maps a colour back.
     */
    int highlightColor(int colorIndex) {
        return colorIndex == 0 ? Color.argb(255, 238, 230, 142)
                : colorIndex == 1 ? Color.argb(255, 218, 244, 160)
                : colorIndex == 2 ? Color.argb(255, 172, 201, 246)
                : colorIndex == 3 ? Color.argb(255, 249, 182, 214) : Color.argb(255, 249, 182, 214);
    }

    public void hideSystemUi() {
        DisplayUtils.applyFullscreen(this);
    }

    /**
     * The media box takes the place of the two title labels.
     */
    public void showMediaControls() {
        leftTitle.setVisibility(View.INVISIBLE);
        leftTitle.setVisibility(View.GONE);
        bookTitleLabel.setVisibility(View.INVISIBLE);
        bookTitleLabel.setVisibility(View.GONE);
        mediaControlBox.setVisibility(View.VISIBLE);
    }

    /**
     * themeIndex must be a valid index into themeList.
     */
    public JsonThemeHolder currentTheme() {
        return (JsonThemeHolder) themeList.get(themeIndex);
    }

    /**
     * Four buttons at 70 dp steps: colour 6002, delete 6003, note 6004, share 6006. The share
     * button is made with size 0, so createImageButton sets the resource unscaled, and its image
     * is then replaced by a glyph drawable.
     */
    public void setupHighlightMenu() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        highlightMenu = new BubbleLayout(this);
        highlightMenu.setFillColor(Color.DKGRAY);
        highlightMenu.setOffset(dp(25.0F));
        highlightMenu.setArrowAtBottom(true);
        params.leftMargin = dp(100.0F);
        params.topMargin = dp(100.0F);
        params.width = dp(280.0F);
        params.height = dp(85.0F);
        highlightMenu.setLayoutParams(params);
        highlightMenu.setArrowAtBottom(false);
        int iconSize = dp(32.0F);
        colorButton = createImageButton(6002, R.drawable.reader_palette, iconSize, iconSize);
        deleteButton = createImageButton(6003, R.drawable.reader_delete_highlight, iconSize, iconSize);
        noteIconButton = createImageButton(6004, R.drawable.reader_note_menu, iconSize, iconSize);
        shareIconButton = createImageButton(6006, R.drawable.reader_note_menu, 0, 0);
        IconDrawable shareIcon = new IconDrawable(R.string.reader_share_glyph, 25, getResources().getColor(R.color.reader_share_glyph), true, false,
                0.5F, 0.5F, 0.5F, 0, this);
        shareIconButton.setImageDrawable(shareIcon);
        int margin = dp(10.0F);
        float step = 70;
        dp(step);
        positionView(colorButton, margin, dp(4.0F));
        positionView(deleteButton, dp(10.0F) + dp(step), dp(4.0F));
        positionView(noteIconButton, dp(10.0F) + dp(step) * 2, dp(8.0F));
        positionView(shareIconButton, dp(10.0F) + dp(step) * 3, dp(6.0F));
        highlightMenu.contentLayout.addView(colorButton);
        highlightMenu.contentLayout.addView(deleteButton);
        highlightMenu.contentLayout.addView(noteIconButton);
        highlightMenu.contentLayout.addView(shareIconButton);
        rootLayout.addView(highlightMenu);
        hideHighlightMenu();
    }

    /**
     * 430 dp wide to fit the three 130 dp buttons placed at 20, 150 and 280 dp.
     */
    public void showNoteMenu(Rect startRect, Rect endRect) {
        noteMenu.setVisibility(View.VISIBLE);
        positionPopup(noteMenu, dp(430.0F), dp(85.0F), startRect, endRect);
        panelOpen = true;
    }

    /**
     * Clamps to the font list, so -1 gives index 0 and 7 with three fonts gives index 2.
     */
    public FontInfo getFont(int index) {
        if (index < 0) {
            index = 0;
        }
        int clamped = index > app.fontList.size() - 1 ? app.fontList.size() - 1 : index;
        return (FontInfo) app.fontList.get(clamped);
    }

    /**
     * Buttons built here report to toolbarClickListener. A non-zero size scales the bitmap and
     * fixes the params to that size, which needs a BitmapDrawable; a zero size uses the resource
     * at its own size.
     */
    public ImageButton createImageButton(int id, int imageId, int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ImageButton button = new ImageButton(this);
        button.setAdjustViewBounds(true);
        button.setId(id);
        button.setOnClickListener(toolbarClickListener);
        button.setBackgroundColor(Color.TRANSPARENT);
        if (width != 0 && height != 0) {
            Drawable drawable = getResources().getDrawable(imageId);
            drawable.setBounds(0, 0, width, height);
            button.setImageBitmap(Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height,
                    false));
            params.width = width;
            params.height = height;
        } else {
            button.setImageResource(imageId);
        }
        button.setVisibility(View.VISIBLE);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Needs selectedHighlight. The popup is 70% of the smaller of screen width and content height,
     * e.g. 1080 and 2000 give 756 px, placed beside the rectangles from rv.V4 and rv.J4; rotation
     * stays locked until hideNoteEditor.
     */
    public void showNoteEditor() {
        if (selectedHighlight == null) {
            return;
        }
        panelOpen = true;
        showPageOverlay();
        Rect startRect = rv.V4(selectedHighlight);
        Rect endRect = rv.J4(selectedHighlight);
        noteWidth = (int) (Math.min(getScreenWidth(), getContentHeight()) * 0.7);
        noteHeight = dp(300.0F);
        noteEditText.setText(selectedHighlight.l);
        noteEditPopup.setFillColor(selectedColor);
        positionPopup(noteEditPopup, noteWidth, noteHeight, startRect, endRect);
        noteEditPopup.setVisibility(View.VISIBLE);
        CommonUtils.hideKeyboard(noteEditPopup, this);
        noteEditPopup.requestFocus();
        lockRotation();
    }

    public int getScreenDpi() {
        return getResources().getDisplayMetrics().densityDpi;
    }

    public void setupLoadingBar() {
        loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        rootLayout.addView(loadingBar);
        hideProgressBar();
    }

    /**
     * Spreads the transparent overlay over the screen width and content height and shows it, so
     * taps outside popups reach id 9999.
     */
    public void showPageOverlay() {
        if (bottomPanel.getVisibility() == View.VISIBLE) {
            layoutView(pageOverlay, 0, 0, getScreenWidth(), getContentHeight());
        } else {
            layoutView(pageOverlay, 0, 0, getScreenWidth(), getContentHeight());
        }
        pageOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Case-insensitive match on fontFamily; an unknown name gives 0, the first font.
     */
    public int indexOfFont(String fontName) {
        for (int i = 0; i < app.fontList.size(); i++) {
            if (((FontInfo) app.fontList.get(i)).fontFamily.equalsIgnoreCase(fontName)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Loads the regular font from assets on every call.
     */
    public TextView createTextView(int id, String text, int gravity, float textSize, int textColor) {
        TextView view = new TextView(this);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        view.setId(id);
        view.setGravity(gravity);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setText(text);
        view.setTypeface(typeface);
        view.setTextColor(textColor);
        view.setTextSize(textSize);
        return view;
    }

    /**
     * Real display height plus 50 dp, less 65 dp in portrait on devices whose Build.DEVICE
     * contains the checked name; e.g. 1920 px at 480 dpi gives 1920 + 100 = 2020.
     */
    public int getContentHeight() {
        getResources().getDisplayMetrics();
        int height = getRealHeight() + dp(50.0F);
        return Build.DEVICE.contains("maguro") && isPortrait() ? height - dp(65.0F) : height;
    }

    /**
     * Builds the whole reader, and runs again on every theme change. Themes are
     * added first because currentTheme() is used below. readerState must already be loaded, and
     * the intent must carry extras.
     */
    public void setupReader() {
        ensureFontList();
        themeList.add(new JsonThemeHolder("white", Color.BLACK, 16777215, Color.WHITE, Color.LTGRAY,
                Color.argb(240, 94, 61, 35), Color.argb(120, 160, 124, 95), Color.DKGRAY, 572662306,
                "Phone-Portrait-White.png", "Phone-Landscape-White.png", "Phone-Landscape-Double-White.png",
                R.drawable.reader_bookmark_off));
        themeList.add(new JsonThemeHolder("brown", Color.argb(240, 94, 61, 35), 15524807, Color.WHITE,
                Color.argb(255, 255, 255, 255), Color.argb(240, 94, 61, 35), Color.argb(120, 160, 124, 95), Color.DKGRAY,
                572662306, "Phone-Portrait-Brown.png", "Phone-Landscape-Brown.png", "Phone-Landscape-Double-Brown.png",
                R.drawable.reader_bookmark_off));
        themeList.add(new JsonThemeHolder("black", Color.LTGRAY, 3289648, Color.BLACK, Color.LTGRAY, Color.LTGRAY,
                Color.LTGRAY, Color.LTGRAY, 2004318071, "Phone-Portrait-Black.png", "Phone-Landscape-Black.png",
                "Phone-Landscape-Double-Black.png", R.drawable.reader_bookmark_off));
        setScreenBrightness((float) readerState.brightness);
        highlightList = new n_2();
        savedArgs = getIntent().getExtras();
        userId = savedArgs.getInt("user-id", 0);
        bookFileName = savedArgs.getString("BOOKNAME");
        bookAuthor = savedArgs.getString("AUTHOR");
        bookTitle = savedArgs.getString("TITLE");
        bookCode = savedArgs.getInt("BOOKCODE");
        if (startPosition == -1.0) {
            startPosition = savedArgs.getDouble("POSITION");
        }
        themeIndex = readerState.themeIndex;
        globalPagination = savedArgs.getBoolean("GLOBALPAGINATION");
        rtlMode = savedArgs.getBoolean("RTL");
        verticalWriting = savedArgs.getBoolean("VERTICALWRITING");
        doublePaged = savedArgs.getBoolean("DOUBLEPAGED");
        if (rtlMode) {
            doublePaged = false;
        }
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootParams);
        // The drawer sits behind the content on the right and takes rootLayout as content; its
        // width is 70% of the display width, e.g. 756 px on a 1080 px display.
        menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.RIGHT, MenuDrawer.MENU_DRAG_WINDOW);
        menuDrawer.setContentView(rootLayout);
        menuDrawer.setTouchBezelSize(0);
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        defaultDisplay.getSize(size);
        menuDrawer.setMenuSize(size.x * 7 / 10);
        RelativeLayout.LayoutParams readerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Before Honeycomb the control is built with the theme background colour.
        if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            rv = new ReflowableControl(this);
        } else {
            rv = new ReflowableControl(this, currentTheme().backgroundColor);
        }
        rv.i0 = bookCode;
        rv.setMaxSizeForBackground(1024);
        // Both frames are 2004 by 1506; in double-page mode the second starts at x 32 instead of
        // 0.
        if (doublePaged) {
            rv.F7(loadBackground(), new Rect(0, 0, 2004, 1506), new Rect(32, 0, 1972, 1506));
        } else {
            rv.F7(loadBackground(), new Rect(0, 0, 2004, 1506), new Rect(0, 0, 1972, 1506));
        }
        rv.setBaseDirectory(PathHolder.getSharedPath() + "/books");
        rv.setBookName(bookFileName);
        rv.setDoublePagedForLandscape(doublePaged);
        rv.I7(readerState.fontName, fontSizeFor(readerState.fontSizeIndex));
        rv.setLineSpacing(180);
        // FULLSCREEN drops the horizontal gap ratio from 0.24 to 0; the vertical ratio is 0.1
        // either way.
        if (savedArgs.getBoolean("FULLSCREEN", false)) {
            rv.setHorizontalGapRatio(0.0);
            rv.setVerticalGapRatio(0.1);
        } else {
            rv.setHorizontalGapRatio(0.24);
            rv.setVerticalGapRatio(0.1);
        }
        // Fresh listener instances are attached on every build.
        rv.setHighlightListener(new HighlightListener());
        rv.setPageMovedListener(new PageMovedListener());
        rv.setSelectionListener(new SelectionListener());
        rv.setPagingListener(new PagingListener());
        rv.setSearchListener(new SearchListener());
        rv.setStateListener(new StateListener());
        rv.setClickListener(new ClickListener());
        rv.setVibrationEnabled(false);
        rv.setScriptListener(new ScriptListener());
        // The content listener gets the DECRYPTKEY extra and a key recovered from the session's
        // private key and device id.
        DecryptingContentHandler contentHandler = new DecryptingContentHandler(CommonUtils.recoverRsaPrivateKey(
                app.session.privateKey, app.session.deviceId + "YOUR_KEY_SALT"), savedArgs.getString("DECRYPTKEY"));
        rv.setContentListener(contentHandler);
        readerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        readerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        readerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        readerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        rv.setLayoutParams(readerParams);
        // startPosition is a fraction of the book, from the intent or from the last
        // PageMovedListener.b call.
        rv.setStartPositionInBook(startPosition);
        rv.x8(false);
        rv.setDrawingHighlightOnFront(false);
        rv.setGlobalPaging(globalPagination);
        rv.setNavigationAreaWidthRatio(0.1F);
        // The saved lock is applied and copied into rotationLocked.
        rv.setRotationLocked(readerState.rotationLocked);
        rotationLocked = readerState.rotationLocked;
        rv.setMediaOverlayListener(new MediaOverlayListener());
        rv.setSequenceBasedForMediaOverlay(false);
        rv.setBackgroundColor(currentTheme().backgroundColor);
        rv.setForegroundColor(currentTheme().textColor);
        if (immersiveEnabled && DisplayUtils.supportsImmersive()) {
            rv.setImmersiveMode(true);
        }
        rv.setLicenseKey("YOUR_LICENSE_KEY");
        // transitionType 0, 1 and 2 pick none, slide and curl; other values leave the control's
        // default.
        int transitionType = savedArgs.getInt("transitionType");
        if (transitionType == 0) {
            rv.setPageTransition(PageTransition.None);
        } else if (transitionType == 1) {
            rv.setPageTransition(PageTransition.Slide);
        } else if (transitionType == 2) {
            rv.setPageTransition(PageTransition.Curl);
        }
        // When the longer real side exceeds 1280 px the curl quality is set to 0.5.
        if (getScreenWidthMax() > 1280) {
            rv.setCurlQuality(0.5);
        }
        // Cover overlay added after rv so it draws over the page; PageMovedListener.c shows it for
        // chapter 0 and hides it for the rest.
        coverLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        coverLayout.setLayoutParams(coverLayoutParams);
        coverLayout.setBackgroundColor(Color.WHITE);
        coverView = new ImageView(this);
        // The cover file is the book file name with ".epub" replaced by ".jpg" in the covers
        // folder.
        String coverName = bookFileName.replace(".epub", ".jpg");
        String coverPath = PathHolder.getSharedPath() + "/covers/" + coverName;
        File coverFile = new File(coverPath);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverView.setAdjustViewBounds(true);
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        coverParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        coverView.setLayoutParams(coverParams);
        coverView.setBackgroundColor(currentTheme().backgroundColor);
        if (coverFile.exists()) {
            BitmapDrawable cover = new BitmapDrawable(coverPath);
            coverView.setImageDrawable(cover);
        }
        coverLayout.addView(coverView);
        rootLayout.addView(rv);
        rootLayout.addView(coverLayout);
        coverLayout.setVisibility(View.GONE);
        // Panels are added after rv and the cover so they stack above them, and layoutControls
        // needs the bars made inside setupPanels.
        setupPanels();
        setupLoadingBar();
        layoutControls();
        rv.setSelectorColor(currentTheme().selectorColor);
        rv.setSelectionColor(currentTheme().selectionColor);
        rv.setCustomDrawHighlight(false);
        rv.setCustomDrawCaret(false);
        rv.setFontUnit("px");
        rv.setFingerTractionForSlide(false);
        rv.setVideoListener(new VideoListener());
        rv.setSendingEventsToIFrameEnabled(false);
        rv.setSendingEventsToVideoEnabled(true);
        rv.setSendingEventsToAudioEnabled(true);
        // With the brown theme (index 1) rv.A3 gets the brown text colour, and rv.p7 runs 250 ms
        // later.
        if (themeIndex == 1) {
            rv.A3(Color.argb(240, 94, 61, 35));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BookViewActivity.this.rv.p7();
                }
            }, 250L);
        }
    }

    public void showPagingProgress() {
        bottomBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.GONE);
        pagingProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of highlightColor; a colour that matches none gives 0.
     */
    int colorIndex(int color) {
        int index = 0;
        if (color != Color.argb(255, 238, 230, 142)) {
            if (color == Color.argb(255, 218, 244, 160)) {
                index = 1;
            } else if (color == Color.argb(255, 172, 201, 246)) {
                index = 2;
            } else if (color == Color.argb(255, 249, 182, 214)) {
                index = 3;
            }
        }
        return index;
    }

    /**
     * Builds the drawer: the cover (2772), then title (2729), author (2730), rate button (2703),
     * tab bar (2728) and the scroll holding itemList, each placed below the previous id. The cover
     * opens BookDetailActivity and the share glyph calls loadBookDetails.
     */
    public void setupTocPanel() {
        tocPanel = new RelativeLayout(this);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        tocPanel.setLayoutParams(panelParams);
        tocPanel.setBackgroundColor(getResources().getColor(R.color.reader_drawer_background));
        ImageView coverImage = new ImageView(this);
        getWindowManager().getDefaultDisplay().getSize(new Point());
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(dp(120.0F), dp(170.0F));
        coverParams.setMargins(0, 20, 0, 20);
        coverParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        coverParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        coverImage.setLayoutParams(coverParams);
        coverImage.setId(2772);
        String coverName = bookFileName.replace(".epub", ".jpg");
        String coverPath = PathHolder.getSharedPath() + "/covers/" + coverName;
        File coverFile = new File(coverPath);
        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BookViewActivity.this, BookDetailActivity.class);
                // BookDetailActivity receives the server id under "book-id".
                intent.putExtra("book-id", BookViewActivity.this.repository.toServerId(BookViewActivity.this.bookCode));
                BookViewActivity.this.startActivity(intent);
            }
        });
        ButtonAwesome shareBookButton = new ButtonAwesome(this);
        shareBookButton.setText(R.string.reader_share_glyph);
        shareBookButton.setTextColor(getResources().getColor(R.color.reader_drawer_text));
        shareBookButton.setTextSize(25.0F);
        shareBookButton.setBackgroundResource(android.R.color.transparent);
        RelativeLayout.LayoutParams shareParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        shareParams.setMargins(0, 0, 0, 0);
        shareParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        shareParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        shareBookButton.setLayoutParams(shareParams);
        shareBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookViewActivity.this.loadBookDetails();
            }
        });
        if (coverFile.exists()) {
            coverImage.setImageDrawable(new BitmapDrawable(coverPath));
        }
        LinearLayout tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams tabBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tabBar.setId(2728);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
        new GradientDrawable(orientation, new int[]{-12550426, -9657607});
        new GradientDrawable(orientation, new int[]{-723724, -3289651});
        Button rateButton = new Button(this);
        rateButton.setBackgroundResource(R.drawable.reader_tab);
        rateButton.setTextColor(getResources().getColor(R.color.reader_drawer_text));
        rateButton.setId(2703);
        rateButton.setOnClickListener(toolbarClickListener);
        rateButton.setText(getString(R.string.reader_rate));
        rateButton.setTypeface(typeface);
        rateButton.setTextSize(12.0F);
        rateButton.setPadding(0, 20, 0, 20);
        contentsTab = new Button(this);
        contentsTab.setBackgroundResource(R.drawable.reader_tab);
        contentsTab.setTextColor(getResources().getColor(R.color.reader_drawer_text));
        contentsTab.setId(2700);
        contentsTab.setOnClickListener(toolbarClickListener);
        contentsTab.setText(getString(R.string.reader_contents));
        contentsTab.setTypeface(typeface);
        contentsTab.setTextSize(12.0F);
        contentsTab.setPadding(0, 20, 0, 20);
        bookmarksTab = new Button(this);
        bookmarksTab.setBackgroundResource(R.drawable.reader_tab);
        bookmarksTab.setTextColor(getResources().getColor(R.color.reader_drawer_text));
        bookmarksTab.setId(2701);
        bookmarksTab.setOnClickListener(toolbarClickListener);
        bookmarksTab.setText(getString(R.string.reader_bookmarks));
        bookmarksTab.setTypeface(typeface);
        bookmarksTab.setTextSize(12.0F);
        bookmarksTab.setPadding(0, 20, 0, 20);
        highlightsTab = new Button(this);
        highlightsTab.setBackgroundResource(R.drawable.reader_tab);
        highlightsTab.setTextColor(getResources().getColor(R.color.reader_drawer_text));
        highlightsTab.setId(2702);
        highlightsTab.setOnClickListener(toolbarClickListener);
        highlightsTab.setText(getString(R.string.reader_highlight));
        highlightsTab.setTypeface(typeface);
        highlightsTab.setTextSize(12.0F);
        highlightsTab.setPadding(0, 20, 0, 20);
        contentScroll = new ScrollView(this);
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollParams.addRule(RelativeLayout.BELOW, 2728);
        scrollParams.setMargins(20, 0, 20, 0);
        contentScroll.setLayoutParams(scrollParams);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
        itemList = new LinearLayout(this);
        itemList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabParams.weight = 1.0F;
        tabParams.setMargins(20, 20, 20, 20);
        contentsTab.setLayoutParams(tabParams);
        bookmarksTab.setLayoutParams(tabParams);
        highlightsTab.setLayoutParams(tabParams);
        tabBar.addView(contentsTab);
        tabBar.addView(bookmarksTab);
        tabBar.addView(highlightsTab);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.BELOW, 2772);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        titleParams.setMargins(40, 20, 40, 20);
        TextView titleView = new TextView(this);
        titleView.setId(2729);
        titleView.setText(bookTitle == null ? "" : bookTitle);
        titleView.setTextColor(Color.WHITE);
        titleView.setLayoutParams(titleParams);
        titleView.setMaxLines(1);
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        titleView.setEllipsize(truncateAt);
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams authorParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        authorParams.addRule(RelativeLayout.BELOW, 2729);
        authorParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        authorParams.setMargins(40, 0, 40, 20);
        TextView authorView = new TextView(this);
        authorView.setId(2730);
        authorView.setText(bookAuthor != null ? bookAuthor : "");
        authorView.setTextColor(getResources().getColor(R.color.reader_drawer_secondary_text));
        authorView.setLayoutParams(authorParams);
        authorView.setMaxLines(1);
        authorView.setEllipsize(truncateAt);
        authorView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams rateParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rateParams.setMargins(20, 20, 20, 0);
        rateParams.addRule(RelativeLayout.BELOW, 2730);
        rateButton.setLayoutParams(rateParams);
        tabBarParams.addRule(RelativeLayout.BELOW, 2703);
        tabBar.setLayoutParams(tabBarParams);
        tocPanel.addView(coverImage);
        tocPanel.addView(shareBookButton);
        tocPanel.addView(titleView);
        tocPanel.addView(authorView);
        tocPanel.addView(rateButton);
        tocPanel.addView(tabBar);
        tocPanel.addView(contentScroll);
        contentScroll.addView(itemList, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        menuDrawer.setMenuView(tocPanel);
    }

    /**
     * measure(0, 0) passes UNSPECIFIED for both sides, so the result is the text's natural
     * one-line width.
     */
    int measureTextWidth(TextView view) {
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    /**
     * Buttons are made with id 9898 and then given 8080 to 8083. X positions are 10 dp, 15 dp +
     * icon + 10 dp, and (15 dp + icon) times 2 and 3, e.g. 10, 57, 94 and 141 px at 240 dpi with a
     * 32 px icon; the box starts hidden.
     */
    public void setupMediaControls() {
        layoutView(mediaControlBox = new GestureLayout(this), 100, 200, dp(270.0F), dp(50.0F));
        int iconSize = dp(32.0F);
        positionView(previousButton = createImageButton(9898, R.drawable.reader_media_previous, iconSize, iconSize), dp(10.0F), dp(5.0F));
        previousButton.setId(8080);
        previousButton.setOnClickListener(toolbarClickListener);
        playButton = createImageButton(9898, R.drawable.reader_media_pause, iconSize, iconSize);
        float spacing = 15;
        positionView(playButton, dp(spacing) + iconSize + dp(10.0F), dp(5.0F));
        playButton.setId(8081);
        playButton.setOnClickListener(toolbarClickListener);
        positionView(stopButton = createImageButton(9898, R.drawable.reader_media_stop, iconSize, iconSize), (dp(spacing) + iconSize) * 2,
                dp(5.0F));
        stopButton.setId(8082);
        stopButton.setOnClickListener(toolbarClickListener);
        positionView(nextButton = createImageButton(9898, R.drawable.reader_media_next, iconSize, iconSize), (dp(spacing) + iconSize) * 3,
                dp(5.0F));
        nextButton.setId(8083);
        nextButton.setOnClickListener(toolbarClickListener);
        mediaControlBox.setVisibility(View.INVISIBLE);
        mediaControlBox.setVisibility(View.GONE);
        mediaControlBox.addView(previousButton);
        mediaControlBox.addView(playButton);
        mediaControlBox.addView(stopButton);
        mediaControlBox.addView(nextButton);
        rootLayout.addView(mediaControlBox);
    }

    /**
     * Places the box below the top bar at a screen-class offset from the right edge and sizes it
     * to the content height minus a reserve, with the list 150 dp shorter; e.g. portrait at 480
     * dpi with 2020 px content gives 2020 - 480 = 1540 px and a 1240 px list. The arrow points 100
     * dp from the right edge.
     */
    public void showSearchBox() {
        panelOpen = true;
        showPageOverlay();
        int top = dp(85.0F);
        int left;
        if (!isLargeScreen()) {
            if (isSmallScreen()) {
                left = fromRight(440);
                if (!isPortrait()) {
                    top = dp(40.0F);
                }
            } else {
                left = fromRight(460);
            }
        } else {
            left = fromRight(540);
            top = dp(120.0F);
        }
        searchBox.setVisibility(View.VISIBLE);
        int contentHeight;
        int reserved;
        if (isPortrait()) {
            if (isLargeScreen()) {
                contentHeight = getContentHeight();
                reserved = dp(400.0F);
            } else {
                contentHeight = getContentHeight();
                reserved = dp(240.0F);
            }
        } else if (isLargeScreen()) {
            contentHeight = getContentHeight();
            reserved = dp(350.0F);
        } else {
            contentHeight = getContentHeight();
            reserved = dp(140.0F);
        }
        int boxHeight = contentHeight - reserved;
        int scrollHeight = boxHeight - dp(150.0F);
        float boxWidth = 400;
        layoutView(searchBox, left, top, dp(boxWidth), boxHeight);
        layoutView(searchScroll, dp(20.0F), dp(100.0F), dp(360.0F), scrollHeight);
        searchBox.setOffset(dp(25.0F));
        searchBox.setArrowTarget(fromRight(100.0F), left, dp(boxWidth));
    }

    /**
     * Note marker for a highlight colour; colours that match no swatch get the yellow marker
     * through colorIndex's default of 0.
     */
    BitmapDrawable getNoteMarkerDrawable(int color) {
        int index = colorIndex(color);
        int drawableId = R.drawable.reader_note_yellow;
        if (index != 0) {
            if (index == 1) {
                drawableId = R.drawable.reader_note_green;
            } else if (index == 2) {
                drawableId = R.drawable.reader_note_blue;
            } else if (index == 3) {
                drawableId = R.drawable.reader_note_pink;
            }
        }
        return (BitmapDrawable) getResources().getDrawable(drawableId);
    }

    /**
     * Three text buttons at 130 dp steps, ids 6000, 6001 and 6005, with the pressed look from
     * ButtonTouchEffect.
     */
    public void setupNoteMenu() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        noteMenu = new BubbleLayout(this);
        noteMenu.setFillColor(Color.DKGRAY);
        noteMenu.setOffset(dp(25.0F));
        noteMenu.setArrowAtBottom(true);
        params.leftMargin = dp(100.0F);
        params.topMargin = dp(100.0F);
        params.width = dp(430.0F);
        params.height = dp(85.0F);
        noteMenu.setLayoutParams(params);
        noteMenu.setArrowAtBottom(false);
        highlightButton = new Button(this);
        highlightButton.setText(getString(R.string.reader_highlight));
        highlightButton.setId(6000);
        highlightButton.setBackgroundColor(Color.TRANSPARENT);
        highlightButton.setTextColor(Color.WHITE);
        highlightButton.setTextSize(15.0F);
        highlightButton.setOnClickListener(toolbarClickListener);
        highlightButton.setOnTouchListener(new ButtonTouchEffect(highlightButton));
        layoutView(highlightButton, dp(20.0F), dp(0.0F), dp(130.0F), dp(65.0F));
        noteMenu.contentLayout.addView(highlightButton);
        noteButton = new Button(this);
        noteButton.setText("Note");
        noteButton.setId(6001);
        noteButton.setBackgroundColor(Color.TRANSPARENT);
        noteButton.setTextColor(Color.WHITE);
        noteButton.setTextSize(15.0F);
        noteButton.setOnClickListener(toolbarClickListener);
        noteButton.setOnTouchListener(new ButtonTouchEffect(noteButton));
        layoutView(noteButton, dp(150.0F), dp(0.0F), dp(130.0F), dp(65.0F));
        noteMenu.contentLayout.addView(noteButton);
        Button shareButton = new Button(this);
        shareButton.setText("Share");
        shareButton.setId(6005);
        shareButton.setBackgroundColor(Color.TRANSPARENT);
        shareButton.setTextColor(Color.WHITE);
        shareButton.setTextSize(15.0F);
        shareButton.setOnClickListener(toolbarClickListener);
        shareButton.setOnTouchListener(new ButtonTouchEffect(shareButton));
        layoutView(shareButton, dp(280.0F), dp(0.0F), dp(130.0F), dp(65.0F));
        noteMenu.contentLayout.addView(shareButton);
        rootLayout.addView(noteMenu);
        hideNoteMenu();
    }

    public void showPageInfo() {
        pageInfoPopup.setVisibility(View.VISIBLE);
    }

    public int getScreenWidthMax() {
        return Math.max(getRealWidth(), getRealHeight());
    }

    /**
     * The editor is a full-size EditText inside a bubble; focusListener follows its focus, and the
     * popup starts hidden at 80% of the smaller screen side.
     */
    public void setupNoteEditor() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        noteEditPopup = new BubbleLayout(this);
        noteEditPopup.setFillColor(selectedColor);
        noteEditPopup.setOffset(dp(25.0F));
        noteEditPopup.setArrowAtBottom(false);
        params.leftMargin = dp(50.0F);
        params.topMargin = dp(400.0F);
        params.width = noteWidth = (int) (Math.min(getScreenWidth(), getContentHeight()) * 0.8);
        params.height = dp(300.0F);
        noteEditPopup.setLayoutParams(params);
        noteEditPopup.setArrowAtBottom(false);
        noteEditText = new EditText(this);
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        textParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        textParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        noteEditText.setLayoutParams(textParams);
        noteEditText.setBackgroundColor(Color.TRANSPARENT);
        noteEditText.setMaxLines(1000);
        noteEditText.setGravity(Gravity.TOP | Gravity.LEFT);
        noteEditText.setOnFocusChangeListener(focusListener);
        noteEditPopup.contentLayout.addView(noteEditText);
        rootLayout.addView(noteEditPopup);
        hideNoteEditor();
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Transparent full-screen button with id 9999; tapping it closes every popup through
     * toolbarClickListener.
     */
    public void setupPageOverlay() {
        pageOverlay = new Button(this);
        pageOverlay.setId(9999);
        pageOverlay.setBackgroundColor(Color.TRANSPARENT);
        pageOverlay.setOnClickListener(toolbarClickListener);
        rootLayout.addView(pageOverlay);
        hidePageOverlay();
    }

    /**
     * Calls rv.Z7 and rv.s7; with autoStartPlaying set, clearing isAutoPlaying keeps
     * PageMovedListener.c from calling rv.R6 on the next chapter.
     */
    void stopMediaOverlay() {
        rv.Z7();
        rv.s7();
        if (autoStartPlaying) {
            isAutoPlaying = false;
        }
        updatePlayButtonIcon();
    }

    /**
     * Uses 240 dpi as the base rather than Android's 160, so 10 becomes 20 px at 480 dpi and 6 px
     * at 160 dpi (6.67 truncated).
     */
    public int dpToPx(float value) {
        return (int) (value * (getScreenDpi() / 240.0F));
    }

    /**
     * The progress dots start at 100 percent; setPagingProgress replaces the drawable as chapters
     * are paged.
     */
    public void setupPagingProgress() {
        JsonThemeHolder theme = currentTheme();
        pagingProgressView = new View(this);
        pagingProgressView.setBackgroundDrawable(new ProgressDotsDrawable(Color.BLACK, theme.progressColor, 100));
        rootLayout.addView(pagingProgressView);
        hidePagingProgress();
    }

    /**
     * Tracks visibility in its own flag, which hideTopAndBottomBars clears. showChrome called
     * elsewhere does not update it.
     */
    public void toggleChrome() {
        chromeVisible = !chromeVisible;
        if (chromeVisible) {
            showBars();
        } else {
            hideTopAndBottomBars();
        }
    }

    /**
     * leftOffset, topOffset, fromLeft and fromTop all equal dpToPx; fromRight and fromBottom
     * measure from the far edge.
     */
    public int leftOffset(float value) {
        return dpToPx(value);
    }

    /**
     * Builds one card for the search list. Type 0 is a hit with chapter, page and text and a
     * result click id; type 1 is the "search more" card (3093) and type 2 the "search finished"
     * card (3094), both showing the count in k.
     */
    public View createPageCard(com.syrevan.epub.F_2 searchResult, int type) {
        int borderColor = Color.rgb(133, 105, 75);
        int titleColor = Color.rgb(94, 61, 34);
        int textColor = Color.rgb(50, 40, 40);
        GestureLayout card = new GestureLayout(this);
        int width = dp(370.0F);
        int height = dp(190.0F);
        layoutView(card, 0, 0, width, height);
        View clickArea = new Button(this);
        clickArea.setBackgroundColor(Color.TRANSPARENT);
        clickArea.setOnClickListener(toolbarClickListener);
        layoutView(clickArea, 0, 0, width, height);
        TextView pageLabel;
        TextView textLabel;
        TextView chapterLabel;
        if (type == 0) {
            int chapterIndex = searchResult.f;
            String chapterName;
            // With rv.J5() the chapter index is mirrored and the name read again through rv.G4.
            if (rv.J5()) {
                chapterIndex = rv.getNumberOfChapters() - chapterIndex - 1;
                chapterName = rv.G4(chapterIndex);
            } else {
                chapterName = searchResult.g;
            }
            // The page is shown one-based, e.g. h 4 and m 12 give "5/12"; a negative h or m leaves
            // it blank.
            String pageText = String.format("%d/%d", Integer.valueOf(searchResult.h + 1), Integer.valueOf(searchResult.m));
            String chapterText = chapterName != null && !chapterName.isEmpty() ? chapterName : "Chapter " + chapterIndex;
            String pageDisplay = searchResult.h >= 0 && searchResult.m >= 0 ? pageText : "";
            chapterLabel = createTextView(3090, chapterText, Gravity.LEFT, 15.0F, titleColor);
            pageLabel = createTextView(3091, pageDisplay, Gravity.LEFT, 15.0F, titleColor);
            textLabel = createTextView(3092, searchResult.a, Gravity.LEFT, 15.0F, textColor);
            // size() is read before addSearchResult appends this result, so it equals the result's
            // index.
            clickArea.setId(searchResults.size() + 100000);
        } else if (type == 1) {
            chapterLabel = createTextView(3090, getString(R.string.reader_search_more) + "....", Gravity.CENTER, 18.0F, titleColor);
            textLabel = createTextView(3092, searchResult.k + " " + getString(R.string.reader_found) + ".", Gravity.CENTER, 16.0F,
                    textColor);
            clickArea.setId(3093);
            pageLabel = null;
        } else if (type != 2) {
            textLabel = null;
            chapterLabel = null;
            pageLabel = null;
        } else {
            chapterLabel = createTextView(3090, getString(R.string.reader_search_finished), Gravity.CENTER, 18.0F, titleColor);
            textLabel = createTextView(3092, searchResult.k + " " + getString(R.string.reader_found) + ".", Gravity.CENTER, 16.0F,
                    textColor);
            clickArea.setId(3094);
            pageLabel = null;
        }
        textLabel.setMaxLines(3);
        if (type == 0) {
            layoutView(chapterLabel, dp(20.0F), dp(20.0F), dp(270.0F), dp(30.0F));
            layoutView(pageLabel, width - dp(80.0F), dp(20.0F), dp(70.0F), dp(30.0F));
            layoutView(textLabel, dp(20.0F), dp(80.0F), width - dp(40.0F), height - dp(100.0F));
        } else {
            layoutView(chapterLabel, dp(20.0F), dp(20.0F), dp(350.0F), dp(40.0F));
            layoutView(textLabel, dp(20.0F), dp(80.0F), width - dp(40.0F), height - dp(100.0F));
        }
        card.addView(chapterLabel);
        if (type == 0) {
            card.addView(pageLabel);
        }
        card.addView(textLabel);
        card.addView(clickArea);
        RectShape shape = new RectShape();
        card.setBackgroundDrawable(new BorderedShapeDrawable(shape, 0, borderColor, 1));
        return card;
    }

    /**
     * Every exit, including Back and the close buttons, returns RESULT_OK with the BOOKCODE extra.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("BOOKCODE", bookCode);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * fromRight(100) on a 1080 px screen at 480 dpi gives 1080 - 200 = 880 px.
     */
    public int widthMinusDp(float value) {
        int pixels = dpToPx(value);
        return getScreenWidth() - pixels;
    }

    /**
     * Builds the hidden search box: query field, Cancel (3001) and a scroll holding
     * searchResultList.
     */
    public void setupSearchBox() {
        int fillColor = Color.rgb(241, 238, 229);
        int fieldColor = Color.rgb(246, 244, 239);
        int borderColor = Color.rgb(133, 105, 75);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchBox = new BubbleLayout(this);
        searchBox.setFillColor(fillColor);
        searchBox.setOffset(dp(25.0F));
        searchBox.setArrowAtBottom(false);
        params.leftMargin = dp(50.0F);
        params.topMargin = dp(400.0F);
        params.width = dp(400.0F);
        params.height = dp(300.0F);
        searchBox.setLayoutParams(params);
        searchBox.setArrowAtBottom(false);
        layoutView(searchEditText = new EditText(this), dp(20.0F), dp(20.0F), dp(260.0F), dp(50.0F));
        searchEditText.setTextSize(15.0F);
        searchEditText.setEllipsize(TextUtils.TruncateAt.END);
        searchEditText.setBackgroundColor(fieldColor);
        ((BitmapDrawable) getResources().getDrawable(R.drawable.reader_search)).getBitmap();
        IconDrawable searchIcon = new IconDrawable(R.string.fa_search, 18, getResources().getColor(R.color.reader_secondary_text), true, false,
                0.5F, 0.5F, 0.5F, 0, this);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);
        Drawable fieldBackground = CommonUtils.createBorderDrawable(2.0F, 15, borderColor);
        searchEditText.setBackgroundDrawable(fieldBackground);
        searchEditText.setHint(getString(R.string.reader_search_hint));
        searchEditText.setPadding(dp(20.0F), dp(5.0F), dp(10.0F), dp(5.0F));
        searchEditText.setLines(1);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setSingleLine();
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done, go, search and next all start a search when the query has at least two
                // characters.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String query = BookViewActivity.this.searchEditText.getText().toString();
                    if (query != null && query.length() > 1) {
                        BookViewActivity.this.showLoadingDialog();
                        // Old results are cleared but the query kept, then rv.A7 starts the search
                        // and SearchListener fills the list.
                        BookViewActivity.this.clearSearchResults(1);
                        BookViewActivity.this.hideSystemUi();
                        BookViewActivity.this.rv.A7(query);
                    }
                }
                // Returning false lets the keyboard carry on with its own handling of the action.
                return false;
            }
        });
        searchBox.contentLayout.addView(searchEditText);
        Button cancelButton = new Button(this);
        layoutView(cancelButton, dp(290.0F), dp(20.0F), dp(90.0F), dp(50.0F));
        cancelButton.setText(getString(R.string.reader_cancel));
        cancelButton.setId(3001);
        cancelButton.setBackgroundDrawable(CommonUtils.createBorderDrawable(2.0F, 5, borderColor));
        cancelButton.setTextSize(12.0F);
        cancelButton.setOnClickListener(toolbarClickListener);
        cancelButton.setOnTouchListener(new ButtonTouchEffect(cancelButton));
        searchBox.contentLayout.addView(cancelButton);
        searchScroll = new ScrollView(this);
        Drawable scrollBackground = CommonUtils.createBorderDrawable(2.0F, 5, borderColor);
        searchScroll.setBackgroundDrawable(scrollBackground);
        layoutView(searchScroll, dp(20.0F), dp(100.0F), dp(360.0F), dp(200.0F));
        searchBox.contentLayout.addView(searchScroll);
        searchResultList = new LinearLayout(this);
        searchResultList.setOrientation(LinearLayout.VERTICAL);
        searchScroll.addView(searchResultList, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(searchBox);
        hideSearchBox();
    }

    public int heightMinusDp(float value) {
        int pixels = dpToPx(value);
        return getContentHeight() - pixels;
    }

    /**
     * Dark bubble that shows the chapter under the page slider while it is dragged.
     */
    public void setupPageInfoPopup() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageInfoPopup = new BubbleLayout(this);
        pageInfoPopup.setFillColor(Color.DKGRAY);
        pageInfoPopup.setArrowAtBottom(true);
        pageInfoPopup.setOffset(dp(25.0F));
        params.leftMargin = dp(0.0F);
        params.topMargin = dp(0.0F);
        params.width = dp(300.0F);
        params.height = dp(65.0F);
        pageInfoPopup.setLayoutParams(params);
        positionView(pageInfoText = createTextView(2000, "", Gravity.CENTER_HORIZONTAL, 13.0F, Color.WHITE), dp(10.0F),
                dp(6.0F));
        pageInfoPopup.addView(pageInfoText);
        rootLayout.addView(pageInfoPopup);
        hidePageInfo();
    }

    public int topOffset(float value) {
        return dpToPx(value);
    }

    /**
     * getRealMetrics includes the system bar areas, unlike the resources' display metrics.
     */
    public int getRealHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Moves the note popup so its bottom sits 80 dp above the 60% line, saving its old margins;
     * e.g. content 2000 px at 480 dpi gives 1200 - 600 - 160 = 440 px from the top.
     */
    void repositionNoteDialog() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noteEditPopup.getLayoutParams();
        int keyboardTop = (int) (getContentHeight() * 0.6F);
        int popupHeight = dp(300.0F);
        savedPopupTop = layoutParams.topMargin;
        savedPopupLeft = layoutParams.leftMargin;
        popupMoved = true;
        int top = keyboardTop - popupHeight - dp(80.0F);
        layoutView(noteEditPopup, layoutParams.leftMargin, top, noteWidth, popupHeight);
    }

    public int getRealWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        defaultDisplay.getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Posted so the scroll runs after the newly added card has been laid out.
     */
    public void scrollToEnd() {
        searchScroll.post(new Runnable() {
            @Override
            public void run() {
                BookViewActivity.this.searchScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Maps index 0 to 4 to 22, 25, 28, 32 and 35 (other indexes 25), then scales by 0.75 on KitKat
     * and later and again on the checked device name, truncating each time: 35 becomes 26, then
     * 19.
     */
    int fontSizeFor(int index) {
        int size;
        if (index == 0) {
            size = 22;
        } else if (index == 2) {
            size = 28;
        } else if (index == 3) {
            size = 32;
        } else if (index == 4) {
            size = 35;
        } else {
            size = 25;
        }
        if (getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            size = (int) (size * 0.75);
        }
        return Build.DEVICE.contains("maguro") ? (int) (size * 0.75) : size;
    }

    /**
     * Moves the page info popup over the slider thumb. Moves of under 10 steps since the last
     * placement are skipped, and a null page does nothing.
     */
    public void updateSeekLabel(w_2 pageInformation) {
        int progress = pageSeekBar.getProgress();
        currentSeekProgress = progress;
        if (Math.abs(lastSeekProgress - progress) < 10) {
            return;
        }
        if (pageInformation == null) {
            return;
        }
        String chapterText;
        if (!rv.J5()) {
            chapterText = pageInformation.g;
            if (chapterText == null || chapterText.isEmpty()) {
                chapterText = "Chapter " + pageInformation.c;
            }
        } else {
            int chapterIndex = rv.getNumberOfChapters() - pageInformation.c - 1;
            chapterText = rv.G4(chapterIndex);
            String originalName = pageInformation.g;
            if (originalName == null || originalName.isEmpty()) {
                chapterText = "Chapter " + chapterIndex;
            }
        }
        if (rv.C5()) {
            pageInfoText.setText(chapterText);
        } else {
            pageInfoText.setText(chapterText);
        }
        int textWidth = measureTextWidth(pageInfoText);
        int max = pageSeekBar.getMax();
        // The thumb position spans the slider between 50 dp margins: on a 1080 px screen at 480
        // dpi the track is 880 px, so progress 500 of 999 gives about 440 px.
        float thumbX = (getScreenWidth() - dp(50.0F) * 2) * ((float) progress / max);
        float left = thumbX - textWidth / 2 + dp(50.0F);
        if (left < dp(50.0F)) {
            left = dp(50.0F);
        }
        // The popup is kept 50 dp inside both screen edges; with a 200 px text the example gives
        // 440 - 100 + 100 = 440 px.
        float clampedLeft = textWidth + left > getScreenWidth() - dp(50.0F) ? getScreenWidth() - textWidth - dp(50.0F)
                : left;
        int leftMargin = (int) clampedLeft;
        layoutView(pageInfoPopup, leftMargin, fromBottom(200.0F), textWidth + dp(20.0F), dp(65.0F));
        pageInfoPopup.setArrowTarget((int) thumbX + dp(46.0F), leftMargin, textWidth);
        lastSeekProgress = progress;
    }

    /**
     * The application must implement TaskQueueProvider; every server task here goes through its
     * queue.
     */
    public TaskQueue getTaskQueue() {
        return ((TaskQueueProvider) getApplication()).getTaskQueue();
    }

    /**
     * Prefers the space above the start rectangle, then below the end rectangle, each needing the
     * popup height plus an 80 dp margin; otherwise the popup sits 100 dp from the top with the
     * arrow at the bottom. The left edge is kept between 10% and 90% of the screen width, and the
     * final frame is stored in popupRect.
     */
    public void positionPopup(BubbleLayout popup, int width, int height, Rect startRect, Rect endRect) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popup.getLayoutParams();
        int topSpace = dp(80.0F);
        int bottomSpace = dp(80.0F);
        int top = startRect.top;
        boolean arrowAtBottom = true;
        int popupTop;
        int popupLeft;
        int arrowX;
        if (top - topSpace > height) {
            popupTop = top - height - dp(10.0F);
            popupLeft = startRect.left + startRect.width() / 2 - width / 2;
            arrowX = startRect.left + startRect.width() / 2;
        } else {
            int contentHeight = getContentHeight();
            int bottom = endRect.bottom;
            if (contentHeight - bottom - bottomSpace > height) {
                popupTop = bottom + dp(10.0F);
                popupLeft = endRect.left + endRect.width() / 2 - width / 2;
                arrowX = endRect.left + endRect.width() / 2;
                arrowAtBottom = false;
            } else {
                popupTop = dp(100.0F);
                popupLeft = startRect.left + startRect.width() / 2 - width / 2;
                arrowX = startRect.left + startRect.width() / 2;
            }
        }
        // On a 1080 px screen a 560 px popup at 700 would end at 1260, past 972, so it moves to
        // 972 - 560 = 412.
        if (popupLeft + width > getScreenWidth() * 0.9) {
            popupLeft = (int) (getScreenWidth() * 0.9) - width;
        } else if (popupLeft < getScreenWidth() * 0.1) {
            popupLeft = (int) (getScreenWidth() * 0.1);
        }
        popup.setArrowTarget(arrowX, popupLeft, width);
        popup.setArrowAtBottom(arrowAtBottom);
        layoutParams.leftMargin = popupLeft;
        layoutParams.topMargin = popupTop;
        layoutParams.width = width;
        layoutParams.height = height;
        popup.setLayoutParams(layoutParams);
        popup.invalidate();
        Rect rect = new Rect();
        popupRect = rect;
        rect.left = popupLeft;
        rect.top = popupTop;
        rect.right = popupLeft + width;
        rect.bottom = popupTop + height;
    }

    public Typeface getTypeface(String fontName, int style) {
        // Order matters: "Sans Serif" contains "serif" but matches "sans" first. "book" and
        // "default" give the default face, and an unmatched name gives null, which setTypeface
        // takes as the default face.
        return fontName.toLowerCase().contains("book") ? Typeface.create(Typeface.DEFAULT, style)
                : fontName.toLowerCase().contains("default") ? Typeface.create(Typeface.DEFAULT, style)
                : fontName.toLowerCase().contains("mono") ? Typeface.create(Typeface.MONOSPACE, style)
                : fontName.toLowerCase().contains("sans") ? Typeface.create(Typeface.SANS_SERIF, style)
                : fontName.toLowerCase().contains("serif") ? Typeface.create(Typeface.SERIF, style) : null;
    }

    /**
     * With rv.H5() true it calls rv.R6 when rv.I5() is false and rv.t7 otherwise, setting
     * isAutoPlaying; with H5 false it calls rv.P6 and clears isAutoPlaying. The icon is redrawn
     * last.
     */
    void togglePlayPause() {
        if (rv.H5()) {
            if (!rv.I5()) {
                rv.R6();
                if (autoStartPlaying) {
                    isAutoPlaying = true;
                }
            } else {
                rv.t7();
                if (autoStartPlaying) {
                    isAutoPlaying = true;
                }
            }
        } else {
            rv.P6();
            if (autoStartPlaying) {
                isAutoPlaying = false;
            }
        }
        updatePlayButtonIcon();
    }

    /**
     * In landscape with immersive mode this is the real width, which includes the navigation bar
     * area; otherwise the resources' width.
     */
    public int getScreenWidth() {
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        return DisplayUtils.supportsImmersive() && immersiveEnabled && !isPortrait() ? getRealWidth() : widthPixels;
    }

    void playNext() {
        rv.S6();
    }

    /**
     * Back first closes open popups and finishes only when none is open.
     */
    @Override
    public void onBackPressed() {
        if (panelOpen) {
            resetUi();
            return;
        }
        finish();
    }

    /**
     * Rotation is handled in place: playback stops, popups close and the controls are laid out for
     * the new orientation without rebuilding the reader.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        stopMediaOverlay();
        if (isPortrait()) {
            logWarn("portrait");
        } else {
            logWarn("landscape");
        }
        resetUi();
        layoutControls();
    }

    /**
     * The loading dialog is made not focusable before it is first shown; see showLoadingDialog.
     * readerState must be loaded before setupReader reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.reader_loading));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        firstLoad = false;
        app = (SkyApplication) getApplication();
        repository = new BookRepository(this);
        readerState = repository.loadState();
        apiService = ApiClient.getInstance(this, CommonUtils.getBaseUrl(getApplicationContext()));
        hideSystemUi();
        setupReader();
    }

    @Override
    public void onDestroy() {
        // The last reading position is sent after super.onDestroy, with startPosition as the
        // percent value.
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        int bookId = repository.toServerId(bookCode);
        VBHighlight readingInfo = new VBHighlight();
        readingInfo.setBookId(bookId);
        UpdateReadingInfoTask task = new UpdateReadingInfoTask("update-reading-info", this, bookId, "update",
                "reading_percent", readingInfo, startPosition, -1);
        getTaskQueue().execute(task);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and settings are saved on every pause, so they are kept if the process ends
        // later.
        repository.saveReadingPosition(bookCode, startPosition);
        repository.saveState(readerState);
        if (userId != 0) {
            try {
                JSONObject properties = new JSONObject();
                String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                properties.put("last_read_id", repository.toServerId(bookCode));
                properties.put("last_read_time", currentTime);
                properties.put("last_read_title", bookTitle);
                properties.put("last_read_percent", startPosition * 100.0 + "%");
            } catch (JSONException ex) {
                Log.e("ShelfApp", "Unable to add properties to JSONObject", ex);
            }
        }
        // rv.Y7, rv.Z7 and rv.s7 run after the saves; Z7 and s7 are the pair stopMediaOverlay also
        // calls.
        rv.Y7();
        rv.Z7();
        rv.s7();
        // Puts back the user's haptic setting that onResume turned off.
        enableHapticFeedback();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls rv.R6 and turns haptic feedback off while the reader is in front.
        rv.R6();
        disableHapticFeedback();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Passes the chosen hit, the full hit list and a colour to rv.b5; the result card handler uses
     * green.
     */
    public void openSearchResult(com.syrevan.epub.F_2 searchResult, ArrayList results, int color) {
        rv.b5(searchResult, results, color);
    }

    void playPrevious() {
        rv.T6();
    }

    /**
     * Closes every popup and panel; hideNoteEditor saves a visible note first, and showChrome runs
     * only while pendingBarsReset is set.
     */
    void resetUi() {
        hideColorPalette();
        hideHighlightMenu();
        hideNoteMenu();
        hideNoteEditor();
        hideSearchBox();
        hideFontPanel();
        clearBusyFlag();
        if (pendingBarsReset) {
            showChrome();
        }
    }

    /**
     * On focus, if the popup would sit under the keyboard, waits 100 ms, hides the keyboard, lifts
     * the popup and shows the keyboard again; losing focus moves it back only if it was moved.
     */
    public void onNoteFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            if (isNoteBelowKeyboard()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BookViewActivity.this.hideKeyboard();
                        BookViewActivity.this.repositionNoteDialog();
                        BookViewActivity.this.showKeyboard();
                    }
                }, 100L);
            }
        } else if (popupMoved) {
            restoreNotePosition();
        }
    }

    public void hideColorPalette() {
        colorPalette.setVisibility(View.INVISIBLE);
        colorPalette.setVisibility(View.GONE);
        panelOpen = false;
        hidePageOverlay();
    }

    public int dp(float value) {
        return dpToPx(value);
    }

    /**
     * Clears chromeVisible, so the next toggleChrome shows the bars again.
     */
    public void hideTopAndBottomBars() {
        chromeVisible = false;
        topBar.setVisibility(View.INVISIBLE);
        topBar.setVisibility(View.GONE);
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.GONE);
        rotationButton.setVisibility(View.INVISIBLE);
        rotationButton.setVisibility(View.GONE);
        menuIcon.setVisibility(View.INVISIBLE);
        menuIcon.setVisibility(View.GONE);
        fontPanelButton.setVisibility(View.INVISIBLE);
        fontPanelButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.GONE);
    }

    public int fromLeft(float value) {
        return leftOffset(value);
    }

    /**
     * The null checks matter on the first build: setupPanels runs setupFontPanel, which calls
     * this, before setupTopAndBottomBars creates the top bar and its icons.
     */
    public void hideFontPanel() {
        bottomPanel.setVisibility(View.INVISIBLE);
        bottomPanel.setVisibility(View.GONE);
        panelOpen = false;
        hidePageOverlay();
        if (topBar != null) {
            topBar.setBackgroundColor(getResources().getColor(R.color.reader_top_bar));
        }
        if (backIcon != null) {
            backIcon.setTextColor(getResources().getColor(android.R.color.darker_gray));
        }
        if (menuIcon != null) {
            menuIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray));
        }
        if (fontPanelButton != null) {
            fontPanelButton.setTextColor(Color.GRAY);
        }
    }

    public int fromRight(float value) {
        return widthMinusDp(value);
    }

    /**
     * Appends the card; hits go into searchResults, and summary cards scroll the list to its end.
     */
    public void addSearchResult(com.syrevan.epub.F_2 searchResult, int type) {
        View card = createPageCard(searchResult, type);
        searchResultList.addView(card);
        if (type == 0) {
            searchResults.add(searchResult);
        } else {
            scrollToEnd();
        }
    }

    public void hideHighlightMenu() {
        highlightMenu.setVisibility(View.INVISIBLE);
        highlightMenu.setVisibility(View.GONE);
        panelOpen = false;
        hidePageOverlay();
    }

    public int fromBottom(float value) {
        return heightMinusDp(value);
    }

    /**
     * Dismisses the dialog, hides the spinner and re-applies fullscreen.
     */
    public void hideProgressBar() {
        loadingDialog.dismiss();
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        hideSystemUi();
    }

    public int fromTop(float value) {
        return topOffset(value);
    }

    /**
     * Cancel clears the query and results, then closes the box.
     */
    public void resetSearch() {
        clearSearchResults(0);
        hideSearchBox();
    }

    public void clearBusyFlag() {
        panelOpen = false;
        hidePageOverlay();
    }

    /**
     * Aligns the top bar items, places the rotation and search buttons for the four screen classes
     * (large or not, portrait or not) and sets leftPageRect and rightPageRect. Runs at setup and
     * on each configuration change.
     */
    public void layoutControls() {
        rightTitle.setVisibility(View.INVISIBLE);
        rightTitle.setVisibility(View.GONE);
        rightPageLabel.setVisibility(View.VISIBLE);
        getScreenWidth();
        getScreenWidth();
        alignRelative(fontPanelButton, RelativeLayout.CENTER_HORIZONTAL);
        alignRelative(backIcon, RelativeLayout.ALIGN_PARENT_LEFT);
        alignRelative(menuIcon, RelativeLayout.ALIGN_PARENT_RIGHT);
        if (!isLargeScreen()) {
            if (isPortrait()) {
                positionView(rotationButton, fromLeft(75.0F), fromTop(30.0F));
                positionView(searchButton, fromRight(150.0F), fromTop(30.0F));
                leftPageRect = new Rect(fromRight(80), fromTop(0.0F), fromRight(40), fromTop(0.0F));
                rightPageRect = new Rect(fromRight(80), fromTop(0.0F), fromRight(42), fromTop(0.0F));
            } else {
                dp(40.0F);
                positionView(rotationButton, fromLeft(65.0F), fromTop(30.0F));
                positionView(searchButton, fromRight(170.0F), fromTop(30.0F));
                leftPageRect = new Rect(fromRight(100), fromTop(0.0F), fromRight(60), fromTop(40.0F));
                rightPageRect = new Rect(fromRight(100), fromTop(0.0F), fromRight(62), fromTop(70.0F));
            }
        } else if (isPortrait()) {
            positionView(rotationButton, fromLeft(120), fromTop(30.0F));
            positionView(searchButton, fromRight(240), fromTop(30.0F));
            leftPageRect = new Rect(fromRight(134), fromTop(0.0F), fromRight(84), fromTop(50.0F));
            rightPageRect = new Rect(fromRight(134), fromTop(0.0F), fromRight(84), fromTop(90.0F));
        } else {
            dp(40.0F);
            positionView(rotationButton, fromLeft(110), fromTop(30.0F));
            positionView(searchButton, fromRight(270), fromTop(30.0F));
            leftPageRect = new Rect(fromRight(170), fromTop(0.0F), fromRight(130), fromTop(40.0F));
            rightPageRect = new Rect(fromRight(170), fromTop(0.0F), fromRight(132), fromTop(70.0F));
        }
        // The paging dots take the slider's params values, which are zero margins, full width and
        // wrap-content height, applied as plain margins in rootLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageSeekBar.getLayoutParams();
        layoutView(pagingProgressView, layoutParams.leftMargin, layoutParams.topMargin, layoutParams.width,
                layoutParams.height);
        layoutPageLabels();
    }

    /**
     * Stores the colour on selectedHighlight, passes both to rv.B3 and closes the palette.
     */
    public void applyHighlightColor(l_2 highlight, int color) {
        selectedHighlight.j = color;
        rv.B3(selectedHighlight, color);
        hideColorPalette();
    }

    /**
     * Shows the two title labels again in place of the media box.
     */
    public void hideMediaControls() {
        if (mediaControlBox != null) {
            leftTitle.setVisibility(View.VISIBLE);
            bookTitleLabel.setVisibility(View.VISIBLE);
            mediaControlBox.setVisibility(View.INVISIBLE);
            mediaControlBox.setVisibility(View.GONE);
        }
    }

    /**
     * Centres titles, media box and page labels for the screen class and orientation. margin is a
     * fortieth of the width, e.g. 27 px on 1080, and the author is cut to 12 characters;
     * double-page landscape splits the width in quarters so each page label centres on its own
     * page.
     */
    public void layoutPageLabels() {
        int margin = getScreenWidth() / 40;
        String author = bookAuthor;
        String shortAuthor = author.length() > 12 ? author.substring(0, 12) : author;
        rightTitle.setText(shortAuthor);
        if (!isLargeScreen()) {
            if (isPortrait()) {
                truncateText(leftTitle, 30);
                positionView(leftTitle, getScreenWidth() / 2 - measureTextWidth(leftTitle) / 2 - margin, fromTop(5.0F));
                truncateText(bookTitleLabel, 30);
                positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                        fromTop(5.0F));
                positionView(mediaControlBox, getScreenWidth() / 2 - dp(270.0F) / 2, fromTop(16.0F));
                rightTitle.setVisibility(View.INVISIBLE);
                rightTitle.setVisibility(View.GONE);
                rightPageLabel.setVisibility(View.INVISIBLE);
                rightPageLabel.setVisibility(View.GONE);
                positionView(leftPageLabel, getScreenWidth() / 2 - measureTextWidth(leftPageLabel) / 2 - margin,
                        fromBottom(90.0F));
            } else if (doublePaged) {
                truncateText(leftTitle, 10);
                truncateText(bookTitleLabel, 60);
                if (isSmallScreen()) {
                    rightTitle.setVisibility(View.INVISIBLE);
                    rightTitle.setVisibility(View.GONE);
                } else {
                    rightTitle.setVisibility(View.INVISIBLE);
                    rightTitle.setVisibility(View.GONE);
                }
                rightPageLabel.setVisibility(View.VISIBLE);
                positionView(leftTitle, getScreenWidth() / 4 - measureTextWidth(leftTitle) / 2, fromTop(5.0F));
                positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                        fromTop(5.0F));
                positionView(mediaControlBox, getScreenWidth() / 4 - dp(270.0F) / 2 + margin, fromTop(4.0F));
                positionView(rightTitle,
                        getScreenWidth() / 2 + getScreenWidth() / 4 - measureTextWidth(rightTitle) / 2 - margin * 4,
                        fromTop(17.0F));
                positionView(leftPageLabel, getScreenWidth() / 4 - measureTextWidth(leftPageLabel) / 2,
                        fromBottom(85.0F));
                positionView(rightPageLabel,
                        getScreenWidth() / 2 + getScreenWidth() / 4 - measureTextWidth(rightPageLabel) / 2,
                        fromBottom(85.0F));
            } else {
                truncateText(leftTitle, 60);
                positionView(leftTitle, getScreenWidth() / 2 - measureTextWidth(leftTitle) / 2 - margin, fromTop(5.0F));
                truncateText(bookTitleLabel, 60);
                positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                        fromTop(5.0F));
                positionView(mediaControlBox, getScreenWidth() / 2 - dp(270.0F) / 2 - margin * 2, fromTop(4.0F));
                rightTitle.setVisibility(View.INVISIBLE);
                rightTitle.setVisibility(View.GONE);
                rightPageLabel.setVisibility(View.INVISIBLE);
                rightPageLabel.setVisibility(View.GONE);
                positionView(leftPageLabel, getScreenWidth() / 2 - measureTextWidth(leftPageLabel) / 2 - margin,
                        fromBottom(85.0F));
            }
        } else if (isPortrait()) {
            truncateText(leftTitle, 60);
            positionView(leftTitle, getScreenWidth() / 2 - measureTextWidth(leftTitle) / 2 - margin, fromTop(5.0F));
            truncateText(bookTitleLabel, 60);
            positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                    fromTop(5.0F));
            positionView(mediaControlBox, getScreenWidth() / 2 - dp(270.0F) / 2 - margin * 2, fromTop(42.0F));
            rightTitle.setVisibility(View.INVISIBLE);
            rightTitle.setVisibility(View.GONE);
            rightPageLabel.setVisibility(View.INVISIBLE);
            rightPageLabel.setVisibility(View.GONE);
            if (useRaisedPageLabel()) {
                positionView(leftPageLabel, getScreenWidth() / 2 - measureTextWidth(leftPageLabel) / 2 - margin,
                        fromBottom(180.0F));
            } else {
                positionView(leftPageLabel, getScreenWidth() / 2 - measureTextWidth(leftPageLabel) / 2 - margin,
                        fromBottom(100.0F));
            }
        } else if (doublePaged) {
            truncateText(leftTitle, 20);
            positionView(leftTitle, getScreenWidth() / 4 - measureTextWidth(leftTitle) / 2, fromTop(5.0F));
            truncateText(bookTitleLabel, 100);
            positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                    fromTop(5.0F));
            positionView(mediaControlBox, getScreenWidth() / 4 - dp(270.0F) / 2, fromTop(25.0F));
            positionView(rightTitle,
                    getScreenWidth() / 2 + getScreenWidth() / 4 - measureTextWidth(rightTitle) / 2 - margin * 4,
                    fromTop(30.0F));
            positionView(leftPageLabel, getScreenWidth() / 4 - measureTextWidth(leftPageLabel) / 2, fromBottom(88.0F));
            positionView(rightPageLabel,
                    getScreenWidth() / 2 + getScreenWidth() / 4 - measureTextWidth(rightPageLabel) / 2,
                    fromBottom(88.0F));
        } else {
            truncateText(leftTitle, 100);
            positionView(leftTitle, getScreenWidth() / 2 - measureTextWidth(leftTitle) / 2 - margin, fromTop(5.0F));
            truncateText(bookTitleLabel, 100);
            positionView(bookTitleLabel, getScreenWidth() / 2 - measureTextWidth(bookTitleLabel) / 2 - margin,
                    fromTop(5.0F));
            positionView(mediaControlBox, getScreenWidth() / 2 - dp(270.0F) / 2 - margin * 2, fromTop(27.0F));
            rightTitle.setVisibility(View.INVISIBLE);
            rightTitle.setVisibility(View.GONE);
            rightPageLabel.setVisibility(View.INVISIBLE);
            rightPageLabel.setVisibility(View.GONE);
            positionView(leftPageLabel, getScreenWidth() / 2 - measureTextWidth(leftPageLabel) / 2 - margin,
                    fromBottom(73.0F));
        }
    }

    /**
     * Redraws the progress dots at the given percent in the theme's progress colour.
     */
    public void setPagingProgress(int percent) {
        JsonThemeHolder theme = currentTheme();
        pagingProgressView.setBackgroundDrawable(new ProgressDotsDrawable(Color.RED, theme.progressColor, percent));
    }

    /**
     * The early return keeps an already hidden menu from clearing panelOpen and the overlay, since
     * SelectionListener calls this on every selection change while other popups may be open.
     */
    public void hideNoteMenu() {
        if (noteMenu.getVisibility() != View.VISIBLE) {
            return;
        }
        noteMenu.setVisibility(View.INVISIBLE);
        noteMenu.setVisibility(View.GONE);
        panelOpen = false;
        hidePageOverlay();
    }

    /**
     * Removes the last card, the "search more" or "finished" summary, before searching on or
     * closing.
     */
    public void removeLastSearchItem() {
        searchResultList.removeViewAt(searchResultList.getChildCount() - 1);
    }

    /**
     * Saves a visible note before hiding, then drops focus, closes the keyboard and reapplies the
     * user's rotation setting.
     */
    public void hideNoteEditor() {
        if (selectedHighlight != null && noteEditText != null && noteEditPopup.getVisibility() == View.VISIBLE) {
            saveNote();
        }
        noteEditPopup.setVisibility(View.INVISIBLE);
        noteEditPopup.setVisibility(View.GONE);
        hideKeyboard();
        noteEditText.clearFocus();
        panelOpen = false;
        hidePageOverlay();
        restoreRotationLock();
    }

    /**
     * Restores the margins saved by repositionNoteDialog.
     */
    void restoreNotePosition() {
        int popupHeight = dp(300.0F);
        popupMoved = false;
        layoutView(noteEditPopup, savedPopupLeft, savedPopupTop, noteWidth, popupHeight);
    }

    /**
     * Sends one change to the server and reconciles the repository. doWork calls the API with the
     * device id, server book id and the local last-sync value, and an exception leaves readingInfo
     * null; onFinished then mirrors a successful change and applies the returned items, or handles
     * a failed bookmark delete.
     */
    class UpdateReadingInfoTask extends ActivityTask {
        VBBookReadingInfo readingInfo;
        Activity activity;
        int bookId;
        String action;
        String type;
        VBHighlight highlight;
        Double percent;
        int bookmarkId;

        public UpdateReadingInfoTask(Object taskType, Activity activity, int bookId, String action, String type,
                VBHighlight highlight, Double percent, int bookmarkId) {
            super(taskType, activity);
            this.activity = activity;
            this.bookId = bookId;
            this.action = action;
            this.type = type;
            this.highlight = highlight;
            this.percent = percent;
            this.bookmarkId = bookmarkId;
        }

        @Override
        public void doWork() {
            try {
                BookRepository repository = BookViewActivity.this.repository;
                // The last-sync value is looked up by turning the server id back into the local
                // book code.
                readingInfo = BookViewActivity.this.apiService.saveReadingInfo(
                        BookViewActivity.this.app.session.deviceId, bookId,
                        repository.getLastSync(repository.getBookCode(bookId)), action, type, highlight, percent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception exception) {
            try {
                if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                    // A result of 1 counts as success, and its timestamp is stored with
                    // saveTimestamp.
                    if (readingInfo != null && readingInfo.getResult() == 1) {
                        BookViewActivity.this.repository.saveTimestamp(BookViewActivity.this.bookCode,
                                String.valueOf(readingInfo.getTimestamp()));
                        // The sent change is written back with the arguments 1 and 0 for an
                        // update, or removed for a delete.
                        if (type.equalsIgnoreCase("highlight")) {
                            l_2 note = new l_2();
                            note.a = BookViewActivity.this.bookCode;
                            note.c = highlight.getChapterIndex();
                            note.f = highlight.getStartIndex();
                            note.h = highlight.getStartOffset();
                            note.g = highlight.getEndIndex();
                            note.i = highlight.getEndOffset();
                            note.j = highlight.getColor();
                            note.k = highlight.getText();
                            note.l = highlight.getNoteText();
                            note.m = highlight.isNote() != 0;
                            note.p = highlight.getStyle();
                            if (action.equalsIgnoreCase("update")) {
                                BookViewActivity.this.repository.saveHighlight(note, 1, 0);
                            } else if (action.equalsIgnoreCase("delete")) {
                                BookViewActivity.this.repository.deleteHighlight(note);
                            }
                        } else if (type.equalsIgnoreCase("bookmark")) {
                            w_2 pageLink = new w_2();
                            pageLink.b = BookViewActivity.this.bookCode;
                            pageLink.c = highlight.getChapterIndex();
                            pageLink.h = highlight.getPagePositionInChapter();
                            pageLink.i = highlight.getPagePositionInBook();
                            pageLink.k = highlight.getCreatedDate();
                            if (action.equalsIgnoreCase("update")) {
                                BookViewActivity.this.repository.saveBookmark(pageLink, 1, 0);
                            } else if (action.equalsIgnoreCase("delete")) {
                                BookViewActivity.this.repository.removeBookmarksOnPage(pageLink);
                            }
                        }
                        // Apply the changes the server sent back
                        for (BookSyncDataObject item : readingInfo.getItems()) {
                            VBHighlight data = item.getData();
                            if (item.getType().equalsIgnoreCase("highlight")) {
                                l_2 note = new l_2();
                                note.a = BookViewActivity.this.bookCode;
                                note.c = data.getChapterIndex();
                                note.f = data.getStartIndex();
                                note.h = data.getStartOffset();
                                note.g = data.getEndIndex();
                                note.i = data.getEndOffset();
                                note.j = data.getColor();
                                note.k = data.getText();
                                note.l = data.getNoteText();
                                note.m = data.isNote() != 0;
                                note.p = data.getStyle();
                                if (item.getAction().equalsIgnoreCase("update")) {
                                    // When saveHighlight returns 0 or less for a returned update,
                                    // the item is added as a new highlight.
                                    if (BookViewActivity.this.repository.saveHighlight(note, 1, 0) <= 0) {
                                        BookViewActivity.this.repository.addHighlight(note, 1);
                                    }
                                } else if (item.getAction().equalsIgnoreCase("delete")) {
                                    BookViewActivity.this.repository.deleteHighlight(note);
                                }
                            } else if (item.getType().equalsIgnoreCase("bookmark")) {
                                w_2 pageLink = new w_2();
                                pageLink.b = BookViewActivity.this.bookCode;
                                pageLink.c = data.getChapterIndex();
                                pageLink.h = data.getPagePositionInChapter();
                                pageLink.i = data.getPagePositionInBook();
                                pageLink.k = data.getCreatedDate();
                                if (item.getAction().equalsIgnoreCase("update")) {
                                    if (BookViewActivity.this.repository.saveBookmark(pageLink, 1, 0) <= 0) {
                                        BookViewActivity.this.repository.addBookmark(pageLink, 1);
                                    }
                                } else if (item.getAction().equalsIgnoreCase("delete")) {
                                    BookViewActivity.this.repository.removeBookmarksOnPage(pageLink);
                                }
                            }
                        }
                    } else if (type.equalsIgnoreCase("bookmark")) {
                        w_2 pageLink = new w_2();
                        pageLink.b = BookViewActivity.this.bookCode;
                        pageLink.a = bookmarkId;
                        pageLink.c = highlight.getChapterIndex();
                        pageLink.h = highlight.getPagePositionInChapter();
                        pageLink.i = highlight.getPagePositionInBook();
                        pageLink.k = highlight.getCreatedDate();
                        // Keep the deleted bookmark locally so it can be synced later
                        if (action.equalsIgnoreCase("delete")) {
                            BookViewActivity.this.repository.addBookmark(pageLink, 0);
                            BookViewActivity.this.repository.saveBookmark(pageLink, 0, 1);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Highlight callbacks from the reader control; the ones that change highlights write to the
     * repository first and sync when online.
     */
    class HighlightListener implements m_2 {
        /**
         * a returns the repository's highlights for the given index.
         */
        @Override
        public n_2 a(int pageIndex) {
            return BookViewActivity.this.repository.getHighlightsForChapter(BookViewActivity.this.bookCode, pageIndex);
        }

        /**
         * b saves with the arguments 0 and 0, c with 0 and 1, and d adds a new highlight; each
         * then syncs when online.
         */
        @Override
        public void b(l_2 highlight) {
            BookViewActivity.this.repository.saveHighlight(highlight, 0, 0);
            if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                BookViewActivity.this.syncHighlights();
            }
        }

        @Override
        public void c(l_2 highlight) {
            BookViewActivity.this.repository.saveHighlight(highlight, 0, 1);
            if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                BookViewActivity.this.syncHighlights();
            }
        }

        @Override
        public void d(l_2 highlight) {
            // d also shows the new highlight's k text in a toast and keeps it as selectedText.
            BookViewActivity.this.showToast(highlight.k);
            BookViewActivity.this.repository.addHighlight(highlight, 0);
            BookViewActivity.this.selectedText = highlight.k;
            if (NetworkUtils.isNetworkAvailable(BookViewActivity.this)) {
                BookViewActivity.this.syncHighlights();
            }
        }

        @Override
        public void e(l_2 highlight) {
            // A tap on a highlight while a popup is open only closes the popups.
            if (BookViewActivity.this.panelOpen) {
                BookViewActivity.this.resetUi();
                return;
            }
            BookViewActivity.this.selectedHighlight = highlight;
            BookViewActivity.this.selectedColor = highlight.j;
            if (!BookViewActivity.this.rv.G5()) {
                BookViewActivity.this.showNoteEditor();
            }
        }

        /**
         * f returns the same note bitmap for every colour and type.
         */
        @Override
        public Bitmap f(int color, int type) {
            return ((BitmapDrawable) BookViewActivity.this.getResources().getDrawable(R.drawable.reader_note)).getBitmap();
        }

        /**
         * g draws the colour's note marker into the given rectangle.
         */
        @Override
        public void g(Canvas canvas, l_2 highlight, Rect rect) {
            BitmapDrawable drawable = BookViewActivity.this.getNoteMarkerDrawable(highlight.j);
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }

        @Override
        public void h(l_2 highlight, int x, int y, Rect startRect, Rect endRect) {
            BookViewActivity.this.selectedHighlight = highlight;
            BookViewActivity.this.selectedColor = highlight.j;
            BookViewActivity.this.selectedText = highlight.k;
            BookViewActivity.this.showHighlightMenu(startRect, endRect);
        }

        /**
         * i gives a 32 dp square.
         */
        @Override
        public Rect i(int x, int y) {
            return new Rect(0, 0, BookViewActivity.this.dp(32.0F), BookViewActivity.this.dp(32.0F));
        }

        /**
         * j draws a selection handle: a line from 70% of e above c to 70% below, with three nested
         * dots at each end. The line sits at b for one handle and at b + d for the other, swapped
         * while rv.J5() is true; the top dot is red for a handle whose a is true and the bottom
         * one black, reversed otherwise.
         */
        @Override
        public void j(Canvas canvas, com.syrevan.epub.e_2 handle) {
            if (handle == null) {
                return;
            }
            Paint paint = new Paint();
            paint.setColor(BookViewActivity.this.rv.v1);
            paint.setStrokeWidth(2.0F);
            int handleX;
            if (!BookViewActivity.this.rv.J5()) {
                if (handle.a) {
                    handleX = handle.b;
                } else {
                    handleX = handle.b + handle.d;
                }
            } else if (!handle.a) {
                handleX = handle.b;
            } else {
                handleX = handle.b + handle.d;
            }
            float x = handleX;
            int centerY = handle.c;
            int handleHeight = handle.e;
            canvas.drawLine(x, centerY - handleHeight * 0.7F, x, centerY + handleHeight * 0.7F, paint);
            paint.setColor(Color.LTGRAY);
            Paint.Style style = Paint.Style.FILL;
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c - handle.e * 0.7F, 7.0F, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c - handle.e * 0.7F, 6.0F, paint);
            if (handle.a) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c - handle.e * 0.7F, 5.0F, paint);
            paint.setColor(Color.LTGRAY);
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c + handle.e * 0.7F, 7.0F, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c + handle.e * 0.7F, 6.0F, paint);
            if (handle.a) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.RED);
            }
            paint.setStyle(style);
            canvas.drawCircle(x, handle.c + handle.e * 0.7F, 5.0F, paint);
        }
    }

    /**
     * Reacts to page and chapter changes from the control; lastChapter keeps the chapter from the
     * last c call.
     */
    class PageMovedListener implements x_2 {
        int lastChapter;

        @Override
        public void a(boolean isNext) {}

        @Override
        public void b(w_2 pageInformation) {
            // On page 1 right after chapter 0 was reported, rv.X4 is called.
            if (lastChapter == 0 && BookViewActivity.this.rv.getPageIndexInChapter() == 1) {
                BookViewActivity.this.rv.X4();
            }
            // Any page move closes the bars and the font panel.
            BookViewActivity.this.hideTopAndBottomBars();
            BookViewActivity.this.hideFontPanel();
            double positionInBook = pageInformation.i;
            // Slider value in thousandths of the book; the 1/d/f term is added only while rv.J5()
            // is true, e.g. i 0.25, d 2 and f 100 give (0.25 + 0.005) x 999 = 254 instead of 249.
            double pageFraction = 1.0F / pageInformation.d / pageInformation.f;
            int progress = (int) ((BookViewActivity.this.rv.J5() ? positionInBook + pageFraction : positionInBook) * 999.0);
            int pageIndex = pageInformation.l;
            // With rv.C5() the slider counts pages, max m - 1 and progress l, and the labels use l
            // and m; while rv.G5() is true the labels are cleared instead.
            if (BookViewActivity.this.rv.C5()) {
                if (!BookViewActivity.this.rv.G5()) {
                    BookViewActivity.this.pageSeekBar.setMax(pageInformation.m - 1);
                    BookViewActivity.this.pageSeekBar.setProgress(pageIndex);
                    BookViewActivity.this.updatePageNumbers(pageInformation.l, pageInformation.m);
                } else {
                    BookViewActivity.this.updatePageNumbers(-1, -1);
                }
            } else {
                BookViewActivity.this.pageSeekBar.setProgress(progress);
                BookViewActivity.this.updatePageNumbers(pageInformation.e, pageInformation.f);
            }
            BookViewActivity.this.startPosition = pageInformation.i;
            BookViewActivity.this.mediaScrolling = false;
            String description = pageInformation.j;
            if (description != null) {
                BookViewActivity.this.logDebug(description);
            }
        }

        /**
         * Chapter 0 shows the cover overlay and hides the page labels; other chapters hide the
         * cover and show them. The labels are then laid out again and the media box shown or
         * hidden by rv.F5().
         */
        @Override
        public void c(int chapter) {
            if (chapter == 0) {
                BookViewActivity.this.searchLabelText = "";
                BookViewActivity.this.coverLayout.setVisibility(View.VISIBLE);
                BookViewActivity.this.leftPageLabel.setVisibility(View.GONE);
                BookViewActivity.this.rightPageLabel.setVisibility(View.GONE);
            } else if (chapter != 0) {
                BookViewActivity.this.coverLayout.setVisibility(View.GONE);
                BookViewActivity.this.leftPageLabel.setVisibility(View.VISIBLE);
                BookViewActivity.this.rightPageLabel.setVisibility(View.VISIBLE);
            }
            lastChapter = chapter;
            if (!BookViewActivity.this.firstLoad) {
                BookViewActivity.this.firstLoad = true;
            } else if (chapter == 0) {
                BookViewActivity.this.leftPageLabel.setVisibility(View.GONE);
                BookViewActivity.this.rightPageLabel.setVisibility(View.GONE);
            } else {
                BookViewActivity.this.leftPageLabel.setVisibility(View.VISIBLE);
                BookViewActivity.this.rightPageLabel.setVisibility(View.VISIBLE);
            }
            BookViewActivity.this.layoutPageLabels();
            if (BookViewActivity.this.rv.F5()) {
                BookViewActivity.this.showMediaControls();
                // rv.R6 runs only when both flags are set; stopMediaOverlay clears isAutoPlaying.
                if (BookViewActivity.this.autoStartPlaying && BookViewActivity.this.isAutoPlaying) {
                    BookViewActivity.this.rv.R6();
                }
            } else {
                BookViewActivity.this.hideMediaControls();
            }
        }
    }

    /**
     * Text selection callbacks: b, c and d close the selection menu, and e opens it for a new
     * selection.
     */
    class SelectionListener implements com.syrevan.epub.G_2 {
        @Override
        public void b() {
            BookViewActivity.this.hideNoteMenu();
        }

        @Override
        public void c(l_2 highlight, Rect startRect, Rect endRect) {
            BookViewActivity.this.hideNoteMenu();
        }

        @Override
        public void d(l_2 highlight, Rect startRect, Rect endRect) {
            BookViewActivity.this.hideNoteMenu();
        }

        @Override
        public void e(l_2 highlight, Rect startRect, Rect endRect) {
            BookViewActivity.this.selectedHighlight = highlight;
            // A new selection takes the current colour, gets the menu beside it, and its k text is
            // copied to the clipboard.
            highlight.j = BookViewActivity.this.selectedColor;
            BookViewActivity.this.showNoteMenu(startRect, endRect);
            ((ClipboardManager) BookViewActivity.this.getSystemService(Context.CLIPBOARD_SERVICE)).setText(highlight.k);
        }
    }

    /**
     * Paging callbacks; most are empty or return null.
     */
    class PagingListener implements com.syrevan.epub.A_2 {
        @Override
        public void a(q_2 event) {}

        @Override
        public void b(int value) {}

        @Override
        public void c(int value) {
            // c re-enables the page controls through showPageProgress.
            BookViewActivity.this.showPageProgress();
        }

        @Override
        public ArrayList d(int chapterIndex, int searchIndex) {
            return null;
        }

        @Override
        public String e(int chapterIndex, int searchIndex) {
            return null;
        }

        @Override
        public void f(int pageCount) {
            // f closes popups and puts the screen into the paging state.
            BookViewActivity.this.resetUi();
            BookViewActivity.this.disableNavigation();
        }

        @Override
        public void g(com.syrevan.epub.z_2 chapterPoint) {
            // Percent of chapters done, e.g. c 3 of 12 gives 25; each chapter point is also saved.
            int percent = (int) (chapterPoint.c * 100.0F / BookViewActivity.this.rv.getNumberOfChapters());
            BookViewActivity.this.setPagingProgress(percent);
            BookViewActivity.this.repository.savePaging(chapterPoint);
        }

        @Override
        public void h(int pageNumber, int pageCount, String reference) {}

        @Override
        public int i(com.syrevan.epub.z_2 chapterPoint) {
            // i returns the stored d value for a matching chapter point, or 0 when none is stored.
            com.syrevan.epub.z_2 saved = BookViewActivity.this.repository.findPaging(chapterPoint);
            if (saved == null) {
                return 0;
            }
            return saved.d;
        }

        @Override
        public com.syrevan.epub.z_2 j(com.syrevan.epub.z_2 chapterPoint) {
            return null;
        }

        @Override
        public void k(int value) {}
    }

    /**
     * Search callbacks: a adds each hit, b ends one chapter's step, c ends the search.
     */
    class SearchListener implements com.syrevan.epub.E_2 {
        @Override
        public void a(com.syrevan.epub.F_2 searchResult) {
            BookViewActivity.this.addSearchResult(searchResult, 0);
        }

        @Override
        public void b(com.syrevan.epub.F_2 searchResult) {
            // When l is not 0 a "search more" card is added and rv.Q6 called; otherwise rv.C7 is
            // called, as the card's own tap does. The running count k goes into searchHits.
            if (searchResult.l != 0) {
                BookViewActivity.this.addSearchResult(searchResult, 1);
                BookViewActivity.this.logDebug("Searching for Chapter:" + searchResult.f + " is finished. ");
                BookViewActivity.this.rv.Q6();
                BookViewActivity.this.searchHits = searchResult.k;
            } else {
                BookViewActivity.this.rv.C7();
                BookViewActivity.this.searchHits = searchResult.k;
            }
        }

        @Override
        public void c(com.syrevan.epub.F_2 searchResult) {
            // c adds the "finished" card and closes the loading dialog.
            BookViewActivity.this.logDebug("Searching is finished. ");
            BookViewActivity.this.addSearchResult(searchResult, 2);
            BookViewActivity.this.hideProgressBar();
        }
    }

    class StateListener implements com.syrevan.epub.M_2 {
        @Override
        public void a(State state) {
            // LOADING and BUSY show the loading dialog, NORMAL hides it, and ROTATING changes
            // nothing.
            if (state == State.LOADING) {
                BookViewActivity.this.showLoadingDialog();
            } else if (state != State.ROTATING) {
                if (state == State.BUSY) {
                    BookViewActivity.this.showLoadingDialog();
                } else if (state == State.NORMAL) {
                    BookViewActivity.this.hideProgressBar();
                }
            }
        }
    }

    /**
     * Click callbacks from the page; only c and e act, the rest just log.
     */
    class ClickListener implements com.syrevan.epub.f_2 {
        @Override
        public void a(int x, int y, String source) {
            Log.w("EPub", "Video Clicked at " + x + ":" + y + " src:" + source);
        }

        @Override
        public void b(int x, int y, String source) {
            Log.w("EPub", "Click on Image Detected at " + x + ":" + y + " src:" + source);
        }

        @Override
        public void c(int x, int y, String href) {
            Log.w("EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
            if (href.contains("http://") || href.contains("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(href));
                BookViewActivity.this.startActivity(intent);
            }
        }

        @Override
        public boolean d(int x, int y, String href) {
            return false;
        }

        @Override
        public void e(int x, int y) {
            Log.w("EPub", "click detected");
            // e toggles the bars only when no popup is open.
            if (!BookViewActivity.this.panelOpen) {
                BookViewActivity.this.toggleChrome();
            }
        }

        @Override
        public void f(int x, int y, String source) {
            Log.w("EPub", "Audio Clicked at " + x + ":" + y + " src:" + source);
        }

        @Override
        public void g(int x, int y, String source) {
            Log.w("EPub", "IFrame Clicked at " + x + ":" + y + " src:" + source);
        }

        @Override
        public void h(int x, int y, String href) {
            Log.w("EPub", "Link Clicked at " + x + ":" + y + " href:" + href);
        }
    }

    /**
     * Both script callbacks return null.
     */
    class ScriptListener implements com.syrevan.epub.D_2 {
        @Override
        public String a(int chapterIndex) {
            return null;
        }

        @Override
        public String b(int chapterIndex) {
            return null;
        }
    }

    /**
     * Media overlay callbacks.
     */
    class MediaOverlayListener implements s_2 {
        @Override
        public String c(String href) {
            return null;
        }

        @Override
        public void d(com.syrevan.epub.K_2 item) {}

        @Override
        public void e(com.syrevan.epub.B_2 state) {
            BookViewActivity.this.mediaOverlayState = state;
            int currentPage = BookViewActivity.this.rv.O6();
            int targetPage = state.e;
            // When the state's page e differs from the control's current page and autoMoving is
            // set, the page turns to it and mediaScrolling records the move.
            if (currentPage != targetPage) {
                if (BookViewActivity.this.autoMoving) {
                    BookViewActivity.this.rv.c5(targetPage);
                    BookViewActivity.this.mediaScrolling = true;
                }
            }
            // rv.y3 receives the colour "#FFFF00" and state.b.
            BookViewActivity.this.rv.y3("#FFFF00", state.b);
        }

        @Override
        public ArrayList f(int chapterIndex, String href) {
            return null;
        }

        @Override
        public void g() {
            // g calls rv.s7, sets isAutoPlaying when autoStartPlaying is set, and calls rv.X4 when
            // autoMoving is set.
            BookViewActivity.this.rv.s7();
            if (BookViewActivity.this.autoStartPlaying) {
                BookViewActivity.this.isAutoPlaying = true;
            }
            if (BookViewActivity.this.autoMoving) {
                BookViewActivity.this.rv.X4();
            }
        }

        @Override
        public void h(com.syrevan.epub.B_2 state) {
            BookViewActivity.this.rv.s7();
        }
    }

    /**
     * b adds the given view to rootLayout and keeps it; a hides and removes the kept view.
     */
    class VideoListener implements com.syrevan.epub.N_2 {
        @Override
        public void a() {
            BookViewActivity.this.videoView.setVisibility(View.GONE);
            BookViewActivity.this.rootLayout.removeView(BookViewActivity.this.videoView);
        }

        @Override
        public void b(View view) {
            BookViewActivity.this.videoView = view;
            BookViewActivity.this.rootLayout.addView(view);
        }
    }

    /**
     * Pressed look for text buttons: 5000 and 5001 turn blue and resize, 6000, 6001 and 6005 grow
     * and turn yellow, 3001 darkens; ACTION_UP sets them back. Returning false lets the click
     * still happen.
     */
    class ButtonTouchEffect implements View.OnTouchListener {
        final Button btn;

        public ButtonTouchEffect(Button btn) {
            this.btn = btn;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (btn.getId() == 5000) {
                    btn.setTextColor(Color.BLUE);
                    btn.setTextSize(16.0F);
                } else if (btn.getId() == 5001) {
                    btn.setTextColor(Color.BLUE);
                    btn.setTextSize(20.0F);
                } else if (btn.getId() != 6000 && btn.getId() != 6001 && btn.getId() != 6005) {
                    if (btn.getId() == 3001) {
                        btn.setTextColor(Color.BLACK);
                    }
                } else {
                    btn.setTextSize(17.0F);
                    btn.setTextColor(Color.YELLOW);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (btn.getId() == 5000) {
                    btn.setTextColor(Color.BLACK);
                    btn.setTextSize(14.0F);
                } else if (btn.getId() == 5001) {
                    btn.setTextColor(Color.BLACK);
                    btn.setTextSize(18.0F);
                } else if (btn.getId() != 6000 && btn.getId() != 6001 && btn.getId() != 6005) {
                    if (btn.getId() == 3001) {
                        btn.setTextColor(Color.DKGRAY);
                    }
                } else {
                    btn.setTextSize(15.0F);
                    btn.setTextColor(Color.WHITE);
                }
            }
            return false;
        }
    }

    /**
     * One listener for both sliders, told apart by id: 999 is the page slider, 997 brightness.
     */
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (bar.getId() == 999) {
                w_2 pageInformation;
                // With rv.C5() the progress is a page index turned into a position by rv.R4;
                // otherwise it is a fraction, e.g. 500 gives 0.5005.
                if (BookViewActivity.this.rv.C5()) {
                    double position = BookViewActivity.this.rv.R4(progress);
                    pageInformation = BookViewActivity.this.rv.Q4(position);
                } else {
                    pageInformation = BookViewActivity.this.rv.Q4(progress / 999.0);
                }
                if (pageInformation != null) {
                    BookViewActivity.this.updateSeekLabel(pageInformation);
                }
            }
            // The value is stored in readerState and applied, e.g. 999 gives 1.0.
            if (bar.getId() == 997) {
                BookViewActivity.this.setScreenBrightness(
                        (float) (BookViewActivity.this.readerState.brightness = progress / 999.0F));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (bar.getId() == 999) {
                BookViewActivity.this.showPageInfo();
            }
        }

        /**
         * Releasing the page slider stops media, jumps with rv.S8 using the same conversion as
         * above, and hides the info popup.
         */
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            int progress = bar.getProgress();
            if (bar.getId() == 999) {
                BookViewActivity.this.stopMediaOverlay();
                if (BookViewActivity.this.rv.C5()) {
                    double position = BookViewActivity.this.rv.R4(progress);
                    BookViewActivity.this.rv.S8(position);
                } else {
                    BookViewActivity.this.rv.S8(progress / 999.0);
                }
                BookViewActivity.this.hidePageInfo();
            }
        }
    }

    /**
     * Fetches book details. On success with network they go into bookDetails; showRating then
     * opens the rating dialog, shareBook opens a text share chooser with the name and link, and
     * with neither flag the details are only stored.
     */
    class BookDetailTask extends ActivityTask {
        VBBookDetails details;
        Activity activity;
        int bookId;
        boolean showRating;
        boolean shareBook;

        public BookDetailTask(Object taskType, Activity activity, boolean showRating, boolean shareBook, int bookId) {
            super(taskType, activity);
            this.activity = activity;
            this.bookId = bookId;
            this.showRating = showRating;
            this.shareBook = shareBook;
        }

        @Override
        public void doWork() {
            try {
                details = BookViewActivity.this.apiService.getBookDetails(BookViewActivity.this.app.session.deviceId,
                        bookId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception exception) {
            // The loading dialog is dismissed whatever the outcome.
            BookViewActivity.this.loadingDialog.dismiss();
            try {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    if (details != null && details.getResult() == 1) {
                        BookViewActivity.this.bookDetails = details;
                        if (showRating) {
                            BookViewActivity.this.showRatingDialog();
                        } else if (shareBook) {
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("Status", "Share Book");
                                properties.put("Book ID", bookId);
                                properties.put("Book Name", BookViewActivity.this.bookDetails != null
                                        ? BookViewActivity.this.bookDetails.getName() : "");
                            } catch (JSONException ex) {
                                Log.e("ShelfApp", "Unable to add properties to JSONObject", ex);
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_SUBJECT, BookViewActivity.this.getString(R.string.reader_share_subject));
                            intent.putExtra(Intent.EXTRA_TEXT, new StringBuilder()
                                    .append(BookViewActivity.this.bookDetails != null
                                            ? BookViewActivity.this.bookDetails.getName() : "")
                                    .append(" ").append(BookViewActivity.this.getString(R.string.reader_share_link))
                                    .append(BookViewActivity.this.bookDetails != null
                                            ? BookViewActivity.this.bookDetails.getHashUrl() : "")
                                    .toString());
                            Intent chooser = Intent.createChooser(intent, BookViewActivity.this.getString(R.string.reader_share_with));
                            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BookViewActivity.this.startActivity(chooser);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Touch tint for the top bar image buttons in the current theme's pressed and normal icon
     * colours; returns false so clicks still fire.
     */
    class ToolbarTouchListener implements View.OnTouchListener {
        final ImageButton btn;

        public ToolbarTouchListener(ImageButton btn) {
            this.btn = btn;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            JsonThemeHolder theme = BookViewActivity.this.currentTheme();
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                BookViewActivity.this.hapticPulse(10);
                btn.setColorFilter(theme.iconPressedColor);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                btn.setColorFilter(theme.iconColor);
            }
            return false;
        }
    }

    /**
     * Reports a shared highlight's range and text to the server; onFinished ignores the result.
     */
    class ShareHighlightTask extends ActivityTask {
        Activity activity;
        int bookId;
        int chapterIndex;
        int startIndex;
        int startOffset;
        int endIndex;
        int endOffset;
        String text;

        public ShareHighlightTask(Object taskType, Activity activity, int bookId, int chapterIndex, int startIndex,
                int startOffset, int endIndex, int endOffset, String text) {
            super(taskType, activity);
            this.activity = activity;
            this.bookId = bookId;
            this.chapterIndex = chapterIndex;
            this.startIndex = startIndex;
            this.startOffset = startOffset;
            this.endIndex = endIndex;
            this.endOffset = endOffset;
            this.text = text;
        }

        @Override
        public void doWork() {
            try {
                BookViewActivity.this.apiService.shareHighlight(BookViewActivity.this.app.session.deviceId, bookId,
                        chapterIndex, startIndex, startOffset, endIndex, endOffset, text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception exception) {}
    }

    /**
     * Submits the star rating and the comment text for the book.
     */
    class RatingSubmitTask extends ActivityTask {
        UserRating rating;
        Activity activity;
        int bookId;
        float rate;
        AlertDialog dialog;
        String review;

        public RatingSubmitTask(Object taskType, Activity activity, int bookId, float rate, String review,
                AlertDialog dialog) {
            super(taskType, activity);
            this.activity = activity;
            this.bookId = bookId;
            this.rate = rate;
            this.dialog = dialog;
            this.review = review;
        }

        @Override
        public void doWork() {
            try {
                rating = BookViewActivity.this.apiService.submitRating(BookViewActivity.this.app.session.deviceId,
                        bookId, rate, review);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFinished(Exception exception) {
            BookViewActivity.this.loadingDialog.dismiss();
            try {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    if (rating != null) {
                        // Only result 1 updates the stored rating, truncated to an int, so 4.5
                        // becomes 4. Any non-null response closes the dialog, while a null
                        // response leaves it open.
                        if (rating.getResult() == 1) {
                            BookViewActivity.this.bookDetails.setUserRating((int) rate);
                        }
                        dialog.dismiss();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
