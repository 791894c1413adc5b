import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class BrowserCanvas extends GameCanvas implements CommandListener, ScreenHost, MenuListener {

    /**
     * The screen that receives the input events, or null.
     */
    private Callback currentScreen;

    /**
     * The graphics of the back buffer.
     */
    private Graphics backBuffer;

    /**
     * The stack of pages.
     */
    private String[] pageUrls;
    private String[] pageTitles;

    /**
     * The list of link URLs.
     */
    private String[] linkUrls;

    /**
     * The stack of the previously selected menu items.
     */
    private int[] selectionHistory;

    private ListScreen menuScreen;
    private ListScreen sourceScreen;
    private ListScreen settingsScreen;
    private ListScreen actionScreen;
    private PageScreen pageScreen;

    /**
     * The music position.
     */
    private long musicPosition;

    /* The UI elements. */
    private Command primaryCommand;
    private Command backCommand;
    private TextBox urlBox;
    private Form commentForm;
    private TextField nameField;
    private TextField commentField;

    /**
     * The path of the menu logo to reload when the size changes.
     */
    private String logoUrl;

    /**
     * The current page URL, for comments.
     */
    private String currentPath;

    /**
     * The title of the page to like.
     */
    private String likeTitle;

    /**
     * The path of the page to mark as liked.
     */
    private String likePath;

    /**
     * Set when size changes should be handled.
     */
    private boolean ready = false;

    /**
     * Sets up a full-screen canvas and clears it to black. musicPosition starts at -1, meaning
     * there is no saved playback position to restore.
     */
    public BrowserCanvas() {
        super(false);
        setFullScreenMode(true);
        ready = true;
        backBuffer = getGraphics();
        /* start blank */
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, getWidth(), getHeight());
        flushGraphics();
        musicPosition = -1;
    }

    /**
     * Starts the program.
     */
    public final void start() {
        /* Show the first screen. */
        CipherData cipher = new CipherData(this, backBuffer);
        // The cipher screen receives input until openMenu clears currentScreen and installs the
        // menu.
        currentScreen = cipher;
        cipher.prepare();

        openMenu("Menyu", "/sys/main.mnu", 0, true);
    }

    /**
     * Reads menu contents from a resource file and fires up the menu screen.
     */
    private void openMenu(String newTitle, String urlOrResource, int topIndex, boolean intoFront) {

	/* Use the off-screen image, if rotated. */
	Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
						    backBuffer;

	/* Ignore key events for now. */
	currentScreen = null;

	/* Drop the old menu. */
	menuScreen = null;
	logoUrl = null;

	/* Initialize the vectors, if not already. */
	if (pageUrls == null)	pageUrls = new String[0];
	if (pageTitles == null)	pageTitles = new String[0];

	/* Create new history stacks. */
	String[] newUrls = new String[pageUrls.length + 1];
	String[] newTitles = new String[pageTitles.length + 1];

	/* Copy old history to new stackframes. */
	System.arraycopy(pageUrls, 0, newUrls, 0, pageUrls.length);
	System.arraycopy(pageTitles, 0, newTitles, 0, pageTitles.length);

	/* Push the last item to the new stackframes. */
	newTitles[newTitles.length - 1] = newTitle;
	newUrls[newUrls.length - 1] = urlOrResource;

	/* Ready to switch the stackframes. */
	pageUrls = newUrls;
	pageTitles = newTitles;

	/* Reset link labels and URLs. */
	linkUrls = new String[0];
	// A new, empty array is needed so that a failed read never leaves links from the previous menu
	// in place.
	System.gc();

	/* Open the file to read. */
	TextReader reader = new TextReader(urlOrResource, false, false);

	/* Buffers to store the menu items. */
	Vector linkTitles = new Vector();
	Vector linkNames = new Vector();
	Image logoImage = null;

	/* The link titles and URLs. */
	String label;
	String url;

	/* Prepare the reader. */
	GuestbookClient.encrypt(reader);
	CanvasMenu.markReady(reader, false);

	/* Read every item. */
	for (;;) {
	    label = reader.readLine();
	    // The reader stops only when it is finished and the line is empty. A last line without a
	    // terminator is still processed.
	    if (reader.isFinished() && label.length() == 0)
		break;
	    label = CanvasMenu.decode(label, ScreenRenderer.headerBytes[0]);

	    /* Then read the link URL. */
	    url = reader.readLine();
	    // An item whose URL line is missing at end of stream is dropped.
	    if (reader.isFinished() && url.length() == 0)
		break;
	    url = CanvasMenu.decode(url, ScreenRenderer.headerBytes[0]);

	    /**
	     * Check if it is an image. If so,
	     * store it for the title, otherwise store the item in the buffer.
	     */
	    if (label.toLowerCase().startsWith("[img")) {
		
		/* Load the image. */
		logoImage = MediaHelper.loadImage((url.startsWith("http://") ? "" :
		    "/img/") + url);

		/* Drop the image if it could not be loaded. */
		if (MediaHelper.getLoadStatus() == -1) {
		    // A failed load clears any logo set by an earlier image line.
		    logoImage = null;
		    continue;
		} else if (label.toLowerCase().endsWith("_r]")) {

		    /* Store the filename to reload it on resize. */
		    logoUrl = (url.startsWith("http://") ? "" : "/img/") + url;

		    /* We ensure the image spans the whole screen width. */
		    logoImage = MediaHelper.scaleImage(logoImage, ScreenRenderer.screenWidth,
							logoImage.getHeight(), false);
		}
	    } else {
		/* Store the item in the buffer, so it can be added to the menu. */
		linkTitles.addElement(label);
		linkNames.addElement(url);
	    }
	}

	/* Make the vectors array-sized. */
	String[] itemTitles = new String[linkTitles.size()];
	linkTitles.copyInto(itemTitles);
	linkUrls = new String[linkNames.size()];
	linkNames.copyInto(linkUrls);

	/* Hang if the reader was not prepared. */
	if (!reader.ready) {
	    reader.ready = true;
	    for (;;) reader.ready = true;
	}
	reader.close();
	System.gc();

	/* Now, create the menu. */
	menuScreen = new ListScreen(newTitle,
	    itemTitles,
	    logoImage,
	    pageUrls.length > 1 ? "Ortga" : "Chiqish",
	    false,
	    this,
	    g
	);

	/* Apply immediately as menuScreen is not laid out. */
	menuScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);

	/* Set the previous selected index. */
	menuScreen.setSelectedIndex(topIndex);

	/* Display the new menu with a nice transition. */
	if (ScreenRenderer.hasTransitions) {
	    menuScreen.setBackdrop(MediaHelper.createSnapshot());
	    MediaHelper.slideTransition(intoFront, this, g);
	}

	/* Process the key events. */
	menuScreen.setHost(this);
	currentScreen = menuScreen;
	menuScreen.show();
    }

    /**
     * Builds a PageScreen from a text file. Pages are not pushed onto pageUrls, so the top of the
     * stack stays the menu that opened them.
     */
    private void loadPage(String title, String urlOrResource, boolean commentOn, boolean serverPage) {

	/* Use the off-screen image, if rotated. */
	Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
						  backBuffer;

	/* Remember to load this page's comments. */
	if (commentOn) currentPath = urlOrResource;

	/* Read the page data. */
	TextReader reader = new TextReader(urlOrResource, commentOn, serverPage);

	/* Buffers to hold the page data. */
	Vector pageImages = new Vector();
	Vector sourceTitles = new Vector();
	Vector sourceLinks = new Vector();

	/* Holders for the text data. */
	String pageText = new String();
	String line;

    /* Prepare the reader for ordinary pages. */
    if (!commentOn && !serverPage)	GuestbookClient.encrypt(reader);

	/* The like flag and the image counter. */
	boolean likeable = false;
	int imagesAt = 0;

	CanvasMenu.markReady(reader, commentOn || serverPage);

	/* Start reading the page. */
	for (;;) {
	    // Lines are joined with '\r' as the separator before going to setText.
	    line = CanvasMenu.decode(reader.readLine(), ScreenRenderer.headerBytes[0]);

	    /* Break on end-of-stream. */
	    if (reader.isFinished() && line.length() == 0)
		break;

	    /* Check for [IMG] tag. */
	    if (line.trim().toLowerCase().equals("[img]")) {

		/* Read the filename. */
		line = reader.readLine();
		line = CanvasMenu.decode(line, ScreenRenderer.headerBytes[0]);
		Image pageImage = MediaHelper.loadImage(
		    (line.toLowerCase().startsWith("http://") ? "" :
		    "/img/") + line);

		/* Make sure we can load the image. */
		if (MediaHelper.getLoadStatus() == -1)
		    continue;

		pageImages.addElement(pageImage);

		/* Build a tag to store the image info. */
		line = "[IMG" + Integer.toString(imagesAt) + "]";

		imagesAt++;
	    } else if (line.trim().toLowerCase().equals("[mus]")) {

		/* Music tag. read the filename. */
		if (ScreenRenderer.isMusicOn) {
		    line = CanvasMenu.decode(reader.readLine(), ScreenRenderer.headerBytes[0]);
		    /* Keep the menu music's position when the page is reloaded. */
		    if (musicPosition == -1) musicPosition = MediaHelper.getMediaTime();
		    MediaHelper.stop();
		    MediaHelper.release();
		    MediaHelper.loadMedia((line.startsWith("http://") ? "" :
			"/snd/") + line);
		    MediaHelper.play();
		} else {

		    /* Swallow the file name. */
		    reader.readLine();

		}
		continue;
	    } else if (line.trim().toLowerCase().equals("[url]")) {

		/* Read the link pairs up to the end of the file. */
		for (;;) {
		    sourceTitles.addElement(CanvasMenu.decode(reader.readLine(), ScreenRenderer.headerBytes[0]));
		    sourceLinks.addElement(CanvasMenu.decode(reader.readLine(), ScreenRenderer.headerBytes[0]));
		    if (reader.isFinished())
			break;
		}

		break;
	    } else if (line.trim().toLowerCase().equals("[like]")) {

		/* Extract the liked page records. */
		Vector liked;
		// "[like]" turns on the like entry only if this page is not already in the stored likes.
		if ((liked = ScreenRenderer.loadLikes()) != null) {
		    /* Check for this page in the liked records. */
		    if (liked.indexOf(urlOrResource) != -1) continue;
		}
		likeable = true;
		likeTitle = title;
		likePath = urlOrResource;
		continue;
	    }

	    /* Add the line to the content. */
	    pageText = pageText + line + '\r';
	}

	String[] contentLinks;
	String[] contentTitles;

	/* Make the link and image info arrays-sized. */
	contentLinks = new String[sourceLinks.size()];
	sourceLinks.copyInto(contentLinks);
	contentTitles = new String[sourceTitles.size()];
	sourceTitles.copyInto(contentTitles);
	Image[] pageImage = new Image[pageImages.size()];
	pageImages.copyInto(pageImage);

	/* Hang if the reader was not prepared. */
	if (!reader.ready) {
	    reader.ready = true;
	    for (;;) reader.ready = true;
	}
	reader.close();

	/* Now, create the page. */
	pageScreen = new PageScreen(title, contentLinks, contentTitles,
	    pageImage, commentOn, likeable, this, g );

	/* Apply the layout settings. */
	pageScreen.layout(0, ScreenRenderer.topBarHeight, ScreenRenderer.screenWidth,
	    ScreenRenderer.screenHeight - (ScreenRenderer.topBarHeight + ScreenRenderer.bottomBarHeight));

	/* Set the already-format-trimmed text. */
	pageScreen.setText(pageText);

	/* Display the new page. */
	if (ScreenRenderer.hasTransitions) {
	    pageScreen.setBackdrop(MediaHelper.createSnapshot());
	    MediaHelper.slideTransition(true, this, g);
	}

	/* Process key events. */
	currentScreen = pageScreen;
	pageScreen.setHost(this);
	pageScreen.show();

	System.gc();
    }

    /**
     * Sets the screen to receive key events.
     */
    public final void setScreen(Callback screen) {
	currentScreen = screen;
    }

    /**
     * Rotates the back-buffer image, before copying to the screen.
     */
    public final void flushGraphics() {

	// In landscape the screens draw into the unrotated off-screen image. That image is turned 90
	// degrees into the real buffer, so the clip uses height by width.
	if (ScreenRenderer.isLandscape) {

	    /* Reset the clip rectangle. */
	    backBuffer.setClip(0, 0, ScreenRenderer.screenHeight, ScreenRenderer.screenWidth);

	    /* Draw the rotated off-screen image. */
	    backBuffer.drawRegion(ScreenRenderer.offscreenImage, 
		0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/* And copy to the screen! */
	super.flushGraphics();
    }

    /**
     * Passes the key presses to the active screen.
     */
    public final void keyPressed(int keyCode) {
	// currentScreen is null during loading, transitions and dialogs, so input is dropped rather
	// than sent to a stale screen.
	if (currentScreen != null) {
	    currentScreen.handleKey(keyCode);
	}
    }

    /**
     * Passes the key releases to the active screen.
     */
    public final void keyReleased(int keyCode) {
	if (currentScreen != null) {
	    currentScreen.handleKeyReleased(keyCode);
	}
    }

    /**
     * Passes the repeated keys to the active screen.
     */
    public final void keyRepeated(int keyCode) {
	if (currentScreen != null) {
	    currentScreen.handleKeyRepeated(keyCode);
	}
    }

    /**
     * Passes the pointer press events to the active menu.
     */
    public final void pointerPressed(int x, int y) {
	if (currentScreen != null) {
	    currentScreen.handlePointerPressed(x, y);
	}
    }

    /**
     * Passes the pointer release events to the active menu.
     */
    public final void pointerReleased(int x, int y) {
	if (currentScreen != null) {
	    currentScreen.handlePointerReleased(x, y);
	}
    }

    /**
     * Passes the pointer drag events to the active menu.
     */
    public final void pointerDragged(int x, int y) {
	if (currentScreen != null) {
	    currentScreen.handlePointerDragged(x, y);
	}
    }

    /**
     * When the display is resized, instruct the interface component to handle things.
     */
    public final void sizeChanged(int w, int h) {

	/* Only handle the change while shown and not suppressed. */
	if (isShown() && ready) {

	    /* Store the new size. */
	    ScreenRenderer.screenWidth = w;
	    ScreenRenderer.screenHeight = h;
	    /* The emulator gives the canvas a new buffer; draw into it. */
	    backBuffer = getGraphics();

	    /* Now, setup the new rotation settings. */
	    ScreenRenderer.toggleRotation();
	    ScreenRenderer.loadSoftKeyImages();

	    /* Instruct the open screens to repaint using the new settings. */
	    if (menuScreen != null) {
		/* the menu screen needs to be relayouted first. */
		menuScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);
		menuScreen.refresh();
		reloadLogo(menuScreen);
	    }

	    if (sourceScreen != null) {
		sourceScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);
		sourceScreen.refresh();
	    }

	    if (settingsScreen != null) {
		settingsScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);
		settingsScreen.refresh();
	    }

	    if (actionScreen != null) {
		actionScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);
		actionScreen.refresh();
	    }

	    if (pageScreen != null) {

		// A page in the background only needs its metrics and drawing context. A visible page is rebuilt
		// by replaying the last menu selection, which reloads its file at the new size.
		if (!currentScreen.equals(pageScreen)) {

		    /* Recalculate the layout metrics. */
		    pageScreen.layout(0, ScreenRenderer.topBarHeight, ScreenRenderer.screenWidth,
			ScreenRenderer.screenHeight - (ScreenRenderer.topBarHeight + ScreenRenderer.bottomBarHeight));
		    pageScreen.setGraphics(ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics : backBuffer);

		} else {

		    /* Reopen the page from the menu with the new size; the replay stores its index again. */
		    pageScreen.hide();
		    handleMenuAction(menuScreen, 1, popSelection());
		}
	    }
	}

	/* Handle the next size change. */
	if (!ready) {
	    ready = true;
	}
    }

    /**
     * Blocks in waitForResult until the dialog answers. Returns true only when the result is 1.
     * Input is cut off from the dialog afterwards, and the caller must install the next screen.
     */
    private boolean confirmDialog(String title, boolean immediate) {
	/* Use the off-screen image, if rotated. */
	Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
						    backBuffer;

	CanvasMenu dialog = new CanvasMenu(title, true, this, g);

	if (ScreenRenderer.hasTransitions) {
	    dialog.setBackdrop(MediaHelper.createSnapshot());
	    MediaHelper.slideTransition(true, this, g);
	}

	/* Set the menu as the current screen. */
	currentScreen = dialog;

	dialog.repaint();
	flushGraphics();
	dialog.waitForResult();

	/* Stop passing input to the dialog. */
	currentScreen = null;

	if (dialog.getResult() == 1)
	    return true;
	return false;
    }

    /**
     * Exits the application, after confirming with the user.
     */
    private void exitApp() {
	if (confirmDialog("Dasturdan chiqasizmi?", true)) {
	    NDGE.midlet.destroyApp(true);
	} else {
	    if (ScreenRenderer.hasTransitions) {
		/* Use the off-screen image, if rotated. */
		Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
							    backBuffer;

		menuScreen.setBackdrop(MediaHelper.createSnapshot());
		MediaHelper.slideTransition(false, this, g);
	    }

	    /* The menu is the currently active screen. */
	    currentScreen = menuScreen;
	}
    }

    /**
     * Setting value 1 shows the first label; any other value shows the second.
     */
    private static String toggleLabel(int setting) {
	if (setting == 1)
	    return "Qo'sh";
	return "Ajrat";
    }

    private String[] buildSettingsItems() {

      Vector display = new Vector();

      /* Add the items to display. */
      display.addElement(ScreenRenderer.settingLabels[0] + toggleLabel(ScreenRenderer.settings[0]));
      display.addElement(ScreenRenderer.settingLabels[1] + Integer.toString(ScreenRenderer.settings[1]) + "%");
      display.addElement(ScreenRenderer.settingLabels[2] + toggleLabel(ScreenRenderer.settings[2]));
      display.addElement(ScreenRenderer.settingLabels[3] + Integer.toString(ScreenRenderer.settings[3]) + "%");
      display.addElement(ScreenRenderer.settingLabels[4] + toggleLabel(ScreenRenderer.settings[4]));
      display.addElement(ScreenRenderer.settingLabels[5] + (ScreenRenderer.settings[5] == 1 ? "Kichik" :
	(ScreenRenderer.settings[5] == 2 ? "O'rta" : "Katta")));
      display.addElement(ScreenRenderer.settingLabels[6] + toggleLabel(ScreenRenderer.settings[6]));
      // The eighth row appears only when settingLabels has eight labels.
      if (ScreenRenderer.settingLabels.length == 8)
	    display.addElement(ScreenRenderer.settingLabels[7] + toggleLabel(ScreenRenderer.settings[7]));

      String[] items = new String[display.size()];
      display.copyInto(items);
      display.removeAllElements();

      return items;
    }

    /**
     * Handles the navigation back to the previous menu/page.
     */
    private void goBack(boolean clear) {
	/* Disable the screen handler for now. */
	currentScreen = null;

	/* Exit, if we're already in the root menu. */
	if (pageUrls == null || (pageUrls.length <= 1 && clear)) {
	    exitApp();
	} else {
	    /* Navigate to the previous menu/page. Pop the stack! */
	    String stackTitle = pageTitles[pageTitles.length - (clear ? 2 : 1)];
	    String stackUrl = pageUrls[pageUrls.length - (clear ? 2 : 1)];

	    /* Create the new frame avoiding the duplicate index. */
	    String[] newUrls = new String[pageUrls.length - (clear ? 2 : 1)];
	    String[] newTitles = new String[pageTitles.length - (clear ? 2 : 1)];

	    /* Copy the frame to the new buffer, except for the items ready to be popped. */
	    System.arraycopy(pageUrls, 0, newUrls, 0, newUrls.length);
	    System.arraycopy(pageTitles, 0, newTitles, 0, newTitles.length);

	    /* Switch the arrays. */
	    pageUrls = newUrls;
	    pageTitles = newTitles;

	    /* Hide the current screen to unlink the host listener. */
	    if (clear) {
		menuScreen.hide();
		menuScreen = null;
	    } else {
		pageScreen.hide();
		pageScreen = null;
		/* Restore the music, if enabled. */
		if (ScreenRenderer.isMusicOn && musicPosition != -1) {
		    MediaHelper.stop();
		    MediaHelper.release();
		    MediaHelper.loadMedia("/snd/" + ScreenRenderer.menuMusic);
		    MediaHelper.setMediaTime(musicPosition);
		    MediaHelper.play();
		    /* The page doesn't need to restart the clock now! */
		    musicPosition = -1;
		}
	    }

	    /* Now that the stack's cleared, open the previous menu or page. */
	    int selectedIndex = 0;

	    /* Apply the index from the history array. */
	    if (selectionHistory != null) {
		// The popped selection index restores the cursor on the parent menu.
		selectedIndex = popSelection();
		System.gc();
	    }

	    /* Free the taken memory. */
	    System.gc();

	    openMenu(stackTitle, stackUrl, selectedIndex, false);
	}
    }

    /**
     * Takes the last index off the selection history and gives it.
     */
    private int popSelection() {
	int index = selectionHistory[selectionHistory.length - 1];
	int[] newHistory = new int[selectionHistory.length - 1];
	System.arraycopy(selectionHistory, 0, newHistory, 0, newHistory.length);
	selectionHistory = newHistory;
	return index;
    }

    /**
     * Performs the programmed actions after a menu item is selected.
     */
    public final void handleMenuAction(ListScreen menu, int action, int position) {

	/* Use the off-screen image, if rotated. */
	Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
						    backBuffer;

	/* Handle the current menu. */
	if (menu.equals(menuScreen)) {
	    switch (action) {
		case 1: {
		    /* Open the submenu, if it's a menu file. */

		    /* Save the menu index. */
		    String title = menuScreen.getSelectedTitle();

		    /* Create a bigger history stack. */
		    if (selectionHistory == null)
			selectionHistory = new int[0];
		    int[] newHistory = new int[selectionHistory.length + 1];

		    /* Copy the old history. */
		    System.arraycopy(selectionHistory, 0, newHistory, 0, selectionHistory.length);

		    /* Store the new index. */
		    newHistory[newHistory.length - 1] = position;

		    /* Switch the arrays. */
		    selectionHistory = newHistory;

		    // The target type is decided by the link text: ".mnu" is a menu, ".txt" a page, and
		    // bracketed words are commands.
		    if (linkUrls[position].toLowerCase().endsWith(".mnu")) {
			/* Open the submenu. */
			menuScreen.hide();
			openMenu(title, (linkUrls[position].toLowerCase().startsWith("http://") ? "" :
			    "/mnu/") + linkUrls[position], 0, true);
			return;
		    }

		    /* Check if it's a text file. */
		    if (linkUrls[position].toLowerCase().endsWith(".txt")) {

			/* Prepare for screen migration. */
			menuScreen.hide();

			/* Reset the clip rectangle. */
			g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);

			/* Fill in the empty space in the screen. */
			MediaHelper.fillShade(g, 0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight,
			    0x7f000000);

			/* Draw the system clock. */
			ScreenRenderer.paintClock(g);

			/* Paint and flush the labels. */
			ScreenRenderer.paintLabels(menu.getTitle(), "",
			    menu.getLabel(), g);
			ScreenRenderer.paintSoftKeys(g);

			flushGraphics();

			/* Launch the document. */
			loadPage(title, (linkUrls[position].toLowerCase().startsWith("http://") ? "" :
			    "/txt/") + linkUrls[position], false, false);
			return;
		    }

		    /**
		     * If the saved URL is [EXIT], then exit.
		     */
		    if (linkUrls[position].toLowerCase().trim().equals("[exit]")) {
			/* The menu stays: drop the index stored above. */
			popSelection();

			/* Ask before exiting. */
			exitApp();
			return;
		    }

		    /* Open the guestbook. */
		    if (linkUrls[position].toLowerCase().startsWith("[comment")) {

			/* Prepare for screen migration. */
			menuScreen.hide();

			/* Reset the clip rectangle. */
			g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);

			/* Fill in the empty space in the screen. */
			MediaHelper.fillShade(g, 0, ScreenRenderer.topBarHeight, ScreenRenderer.screenWidth,
			    ScreenRenderer.screenHeight - (ScreenRenderer.topBarHeight +
			    ScreenRenderer.bottomBarHeight), 0x7f000000);

			flushGraphics();

			/* Load the guest book file. */
			loadPage(title, linkUrls[position].substring(9, linkUrls[position].lastIndexOf(']')),
			    true, false);
			return;
		    }

		    /* Open the page that can be liked. */
		    if (linkUrls[position].toLowerCase().startsWith("[like")) {

			/* Prepare for screen migration. */
			menuScreen.hide();

			/* Reset the clip rectangle. */
			g.setClip(0, 0, ScreenRenderer.screenWidth, ScreenRenderer.screenHeight);

			/* Fill in the empty space in the screen. */
			MediaHelper.fillShade(g, 0, ScreenRenderer.topBarHeight, ScreenRenderer.screenWidth,
			    ScreenRenderer.screenHeight - (ScreenRenderer.topBarHeight +
			    ScreenRenderer.bottomBarHeight), 0x7f000000);

			flushGraphics();

			/* Load the page file. */
			loadPage(title, linkUrls[position].substring(6, linkUrls[position].lastIndexOf(']')),
			    false, true);
			return;
		    }

		    /**
		     * If the saved URL is [SETTINGS], open the settings. otherwise ignore
		     */
		    if (linkUrls[position].toLowerCase().trim().equals("[settings]")) {

			/* The menu stays below the settings: drop the index stored above. */
			popSelection();

			/* Launch the settings screen. */
			menuScreen.hide();

			/* Build the contents. */
			settingsScreen = new ListScreen(
			    "Sozlashlar", 
			    buildSettingsItems(),
			    null,
			    "Ortga",
			    false,
			    this,
			    g
			);

			/* Apply immediately.  */
			settingsScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);

			if (ScreenRenderer.hasTransitions) {
			    settingsScreen.setBackdrop(MediaHelper.createSnapshot());
			    MediaHelper.slideTransition(true, this, g);
			}

			/* Process the key events. */
			settingsScreen.setHost(this);
			currentScreen = settingsScreen;
			settingsScreen.show();
		    }
		}
		break;
		case 2: {
		    /* Close this menu. */
		    goBack(true);
		}
		break;
	    }
	} else if (menu.equals(sourceScreen)) {

	    switch (action) {
		case 1: {
		    /* Hide the screen. */
		    sourceScreen.hide();

		    /* Get the source URL. */
		    String sourceUrl = pageScreen.getLinkUrl(position);

		    /* Prepare the link jumper. */
		    primaryCommand = new Command("O'tish", Command.OK, 0);
		    backCommand = new Command("Ortga", Command.BACK, 0);
		    // The box's maximum size equals the URL length, so the text fits exactly.
		    urlBox = new TextBox(null, sourceUrl, sourceUrl.length(), 0);

		    /* Migrate the page. */
		    urlBox.addCommand(primaryCommand);
		    urlBox.addCommand(backCommand);
		    urlBox.setCommandListener(this);
		    NDGE.display.setCurrent(urlBox);
		}
		break;
		case 2: {
		    /* Free up the resources. */
		    sourceScreen.hide();
		    sourceScreen = null;
		    currentScreen = null;

		    /* Return to the page menu, if the list was opened from there. */
		    if (pageScreen.hasPendingMenu()) {
			handlePageAction(pageScreen, 5);
			return;
		    }

		    if (ScreenRenderer.hasTransitions) {
			pageScreen.setBackdrop(MediaHelper.createSnapshot());
			MediaHelper.slideTransition(false, this, g);
		    }

		    /* Restore the page. */
		    pageScreen.setHost(this);
		    currentScreen = pageScreen;
		    pageScreen.show();
		}
		break;

	    }
	} else if (menu.equals(settingsScreen)) {

	    /* Handle setting changes. */
	    switch (action) {

		case 1: {
		    // The first switch changes the stored value. The second switch applies its side
		    // effects, so their order matters.
		    switch (position) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 7:
			{
			      // On/off settings flip between 0 and 1.
			      ScreenRenderer.settings[position] = ScreenRenderer.settings[position] == 1 ?
			      0 : 1;
			}
			break;

			case 1:
			case 3:
			{
			    // Percentages step by 20 and wrap: 0, 20, 40, 60, 80, 100, then 0. A value above
			    // 100 is left unchanged.
			    int percent = ScreenRenderer.settings[position];
			      if (percent < 100) {
				percent += 20;
			      } else if (percent == 100) {
				percent = 0;
			      }
			      ScreenRenderer.settings[position] = percent;
			}
			break;
			case 5:
			{
			      int size = ScreenRenderer.settings[5];
			      // Font size cycles 1, 2, 3, then back to 1.
			      if (size < 3) {
				  ScreenRenderer.settings[position]++;
			      } else {
				  ScreenRenderer.settings[position] = 1;
			      }
			}
			break;
		    }

		    /* Do further processing. */
		    switch (position) {
			case 0: {
			    ScreenRenderer.isMusicOn = ScreenRenderer.settings[0] == 1;

			    /* Process the settings. */
			    switch (ScreenRenderer.settings[0]) {

				/* Turn off the music. */
				case 0: {
				    // Turning music off saves the position; turning it on resumes the menu track
				    // there.
				    musicPosition = MediaHelper.getMediaTime();
				    MediaHelper.stop();
				    MediaHelper.release();
				}
				break;

				case 1: {
				    MediaHelper.stop();
				    MediaHelper.release();
				    MediaHelper.loadMedia("/snd/" + ScreenRenderer.menuMusic);
				    MediaHelper.setMediaTime(musicPosition);
				    MediaHelper.play();
				    musicPosition = -1;
				}
			    }
			}
			break;

			case 1: {
			    /* Apply the volume. */
			    if (ScreenRenderer.isMusicOn) {
				MediaHelper.setVolume(ScreenRenderer.settings[1]);
			    }
			}
			break;

			case 4: {
			    switch (ScreenRenderer.settings[4]) {
				case 0:
				    ScreenRenderer.backgroundImage = null;
				    break;

				case 1:
				    ScreenRenderer.loadBackground(ScreenRenderer.isRotated);
				    break;
			    }
			    // The background flag is mirrored into colors[17].
			    ScreenRenderer.colors[17] =
			    ScreenRenderer.settings[4];
			}
			break;

			case 5: {
			    switch (ScreenRenderer.settings[5]) {
				case 1:
				    ScreenRenderer.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				    break;

				case 2:
				    ScreenRenderer.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				    break;

				case 3:
				    ScreenRenderer.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				    break;
			    }
			    // bigFontHeight follows the chosen font's height.
			    ScreenRenderer.bigFontHeight = ScreenRenderer.bigFont.getHeight();
			}
			break;

			case 6: {
			      /* Clear the snapshot when transitions get turned off. */
			      if (!(ScreenRenderer.hasTransitions = ScreenRenderer.settings[6] == 1)) {
				  MediaHelper.clearSnapshot();
			      }
			}
			break;
		    }

		    /* Ask the menu to update the item text. */
		    settingsScreen.setItems(buildSettingsItems());
		}
		break;

		case 2: {
		    /* Free the resources and show the main menu. */
		    settingsScreen.hide();
		    settingsScreen = null;
		    currentScreen = null;

		    // Settings are saved only when leaving the screen, not after each change.
		    ScreenRenderer.saveSettings();

		    if (ScreenRenderer.hasTransitions) {
			menuScreen.setBackdrop(MediaHelper.createSnapshot());
			MediaHelper.slideTransition(false, this, g);
		    }

		    /* Restore menu. */
		    currentScreen = menuScreen;
		    menuScreen.show();
		}
		break;

	    }
	} else if (menu.equals(actionScreen)) {
	    /* Check for the selected action. */
	    switch (action) {
		case 1:
		{
		    /* Excute the correct action. */
		    switch (position) {
			case 1:
			{
			    actionScreen.hide();
			    actionScreen = null;
			    currentScreen = null;

			    /* Show the source list. */
			    handlePageAction(pageScreen, 3);
			}
			break;

			case 0:
			{
			    /* Store the liked page record. */
			    if (GuestbookClient.addRecord(likeTitle)) {
				ScreenRenderer.addLike(likePath);

				/* Remove the "like" entry on the page. */
				pageScreen.setLiked(false);

				/* We simulate the back-release. */
				handleMenuAction(actionScreen, 2, 0);

				likePath = null;
				likeTitle = null;
				return;
			    }
			}
		        break;
		    }

		}
		break;

		case 2:
		{
		    /* Free the resources. */
		    actionScreen.hide();
		    actionScreen = null;
		    currentScreen = null;

		    if (ScreenRenderer.hasTransitions) {
			pageScreen.setBackdrop(MediaHelper.createSnapshot());
			MediaHelper.slideTransition(false, this, g);
		    }

		    /* Restore the page. */
		    pageScreen.setHost(this);
		    currentScreen = pageScreen;
		    pageScreen.show();
		}
	    }
	}
    }

    /**
     * Reloads and rescales the menu image after a resize. On failure it hides the image. Does
     * nothing when the menu had no "_r]" image.
     */
    private void reloadLogo(ListScreen menu) {
	if (logoUrl != null) {
	    Image logo;

	    if ((logo = MediaHelper.loadImage(logoUrl)) != null) {
		menu.setImage(MediaHelper.scaleImage(logo, ScreenRenderer.screenWidth,
		    logo.getHeight(), false));
	    } else {
		menu.setImage(null);
		menu.setImageVisible(false);
	    }
	}
    }

    /**
     * Called by the menu class to refresh the drawing context.
     */
    public final void prepareScreen(ListScreen menu) {
	// The landscape setting can change at a resize, so the drawing target is chosen again each
	// time.
	menu.setGraphics(ScreenRenderer.isLandscape ?
	    ScreenRenderer.offscreenGraphics : backBuffer);
	reloadLogo(menu);

	// Leaving settings also refreshes the main menu, which may be stale after changes made there.
	if (menu.equals(settingsScreen)) {
	    menuScreen.setGraphics(ScreenRenderer.isLandscape ?
		ScreenRenderer.offscreenGraphics : backBuffer);
	    menuScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);
	    menuScreen.refresh();
	}
    }

    /**
     * Executes the desired page action.
     */
    public final void handlePageAction(PageScreen page, int action) {

	/* Use the off-screen image, if rotated. */
	Graphics g = ScreenRenderer.isLandscape ? ScreenRenderer.offscreenGraphics :
						    backBuffer;

	switch (action) {
	    /* Go back to the menu. */
	    case 1: {
		goBack(false);
	    }
	    break;

	    /* Toggle the auto forward. */
	    case 2: {
		// Toggles only on confirmation, then gives input back to the page either way.
		if (confirmDialog(pageScreen.isAutoForward() ? "Avtoo'tishni o'chirish" :
		    "Avtoo'tishni qo'shaymi?", true))
			pageScreen.setAutoForward(!pageScreen.isAutoForward());

		if (ScreenRenderer.hasTransitions) {
		    pageScreen.setBackdrop(MediaHelper.createSnapshot());
		    MediaHelper.slideTransition(false, this, g);
		}

		/* Restore the screen. */
		currentScreen = pageScreen;
	    }
	    break;

	    case 3: {

		/* Show the source list. */
		pageScreen.hide();
		sourceScreen = new ListScreen("Manbaa", page.getLinkLabels(), null,
					      "Ortga",
					      true, this, g);

		sourceScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);

		if (ScreenRenderer.hasTransitions) {
		    sourceScreen.setBackdrop(MediaHelper.createSnapshot());
		    MediaHelper.slideTransition(true, this, g);
		}

		/* Wait! */
		sourceScreen.setHost(this);
		currentScreen = sourceScreen;
		sourceScreen.show();
	    }
	    break;

	    case 4: {

		/* Hide the page. */
		pageScreen.hide();

		commentForm = new Form("Sharhlash");
		primaryCommand = new Command("Qo'shish", Command.OK, 0);
		backCommand = new Command("Ortga", Command.BACK, 0);

		/* Create the guestbook fields. */
		nameField = new TextField("Ism", ScreenRenderer.userName, 25, 0);
		commentField = new TextField("Sharh", "", 500, 0);

		/* Add the elements. */
		commentForm.addCommand(primaryCommand);
		commentForm.addCommand(backCommand);
		commentForm.append(nameField);
		commentForm.append(commentField);

		commentForm.setCommandListener(this);

		NDGE.display.setCurrent(commentForm);

	    }
	    break;

	    case 5: {

		/* Hide the page. */
		pageScreen.hide();

		// "Manbaa" is offered only when the page has links. Positions 0 and 1 match the cases in
		// handleMenuAction.
		actionScreen = new ListScreen("Menyu", page.hasSource() ? new String[] {
		    "Menga ma'qul", "Manbaa"
		} : new String[] {
		    "Menga ma'qul"
		}, null, "Ortga",  true, this, g);

		actionScreen.layout(10, ScreenRenderer.screenWidth - 20, ScreenRenderer.screenHeight);

		if (ScreenRenderer.hasTransitions) {
		    actionScreen.setBackdrop(MediaHelper.createSnapshot());
		    MediaHelper.slideTransition(true, this, g);
		}

		/* Wait! */
		actionScreen.setHost(this);
		currentScreen = actionScreen;
		actionScreen.show();
	    }
	    break;
	}
    }

    /**
     * Handle the button press Events on the link box and the guestbook form.
     */
    public final void commandAction(Command command, Displayable screen) {
	// Handles the link box and the comment form. Both replace this canvas on the display.
	if (screen.equals(urlBox)) {
	    if (command.equals(primaryCommand)) {
		try {
		    NDGE.midlet.platformRequest(urlBox.getString());
		} catch (ConnectionNotFoundException e) {
		}
	    } else if (command.equals(backCommand)) {
		/* Ignore the size change caused by switching back. */
		ready = false;

		/* Go back to the menu. */
		NDGE.display.setCurrent(this);
		// ready was cleared so that the size change from returning to the canvas is ignored.
		// sizeChanged sets it back.
		sourceScreen.show();

		/* Save memory! */
		backCommand = null;
		primaryCommand = null;
		urlBox = null;
	    }
	} else if (screen.equals(commentForm)) {
	    if (command.equals(primaryCommand)) {
		/* Send the comment only if both fields aren't empty. */
		if (nameField.getString().length() > 0 && commentField.getString().length() > 0) {

		    /* Destroy the commands to avoid invoke second times. */
		    commentForm.removeCommand(primaryCommand);
		    commentForm.removeCommand(backCommand);

		    /* Save the name field. */
		    ScreenRenderer.userName = nameField.getString();
		    ScreenRenderer.saveSettings();

		    /* Post the comment. */
		    String result;
		    if ((result = GuestbookClient.postMessage(currentPath,
			nameField.getString(), commentField.getString())) != null) {

			/* Print out the error. */
			commentForm.append(CanvasMenu.decode(result, 2).concat("\n"));

			/* Only allow going back now. */
			commentForm.addCommand(backCommand);

			return;
		    }

		    /* Reload the page. The main screen will unlink the host listener anyway. */
		    loadPage(pageScreen.getTitle(), currentPath, true, false);
		    NDGE.display.setCurrent(this);
		    commentForm = null;
		    nameField = null;
		    commentField = null;
		    backCommand = null;
		    primaryCommand = null;
		}
	    } else if (command.equals(backCommand)) {

		/* Close the form and free the resources. */
		ready = false;
		NDGE.display.setCurrent(this);
		ready = true;
		pageScreen.show();
		commentForm = null;
		nameField = null;
		commentField = null;
		backCommand = null;
		primaryCommand = null;
	    }
	}
    }
}
