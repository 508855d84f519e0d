package com.torlemex.musicbox.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torlemex.musicbox.MusicBoxApplication;
import com.torlemex.musicbox.utils.TimeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class provides access to the existing bookmark and bookmarkLists, as well as operations for manipulating them.
 */
public class BookmarkManager {

    /**
     * Created on the first getInstance call with the application context and reused afterwards.
     */
    private static BookmarkManager instance;

    private static final String LOG_TAG = "BookmarkManager";

    /**
     * Permanent bookmark ID counter
     */
    private AtomicInteger idCounter;


    /**
     * Directory containing the persisted bookmark lists
     */
    private File bookmarksDir;

    /**
     * Application context
     */
    private Context context;

    /**
     * Prefix of generated bookmark IDs.
     */
    public static final String BOOKMARK_NAME = "bookmark";

    /**
     * Directory name for the bookmark files.
     */
    private static final String BOOKMARKS_DIR_NAME = "bookmarks";

    // synchronization objects

    /**
     * File operations lock, shared by every manager since they all use the same files
     */
    private static final Semaphore fileLock = new Semaphore(1, true);

    /**
     * Shared preferences name.
     */
    private static final String PREFS_NAME = "BookmarkSharedPreferences";

    /**
     * Date format used to store the bookmark dates
     */
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /**
     * All the stored bookmark lists, mapped by their list name
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Bookmark>> bookmarkLists = new ConcurrentHashMap<String, CopyOnWriteArrayList<Bookmark>>();


    /**
     * Class constructor
     *
     * @param context application context
     */
    public BookmarkManager(Context context) {

        // Used only for SharedPreferences; readIdCounter and saveIdCounter check it for null. The
        // bookmarks directory below comes from the application context instead.
        this.context = context;

        // Prepare the bookmarks directory
        bookmarksDir = TimeUtils.getDirectory(MusicBoxApplication.getAppContext(), BOOKMARKS_DIR_NAME);

        // Read bookmarkLists off storage, if any
        if (bookmarksDir.exists() && bookmarksDir.isDirectory()) {
            // listFiles gives null on I/O error; null or empty skips loading. Loading runs on a
            // background thread, so bookmarkLists may still be empty right after construction.
            File[] files = bookmarksDir.listFiles();
            if (files != null && files.length > 0)
                loadBookmarkFiles(files);
        }
    }

    public static synchronized BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager(MusicBoxApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Retrieve the latest ID counter value
     *
     * @param listName list name
     * @return the current idCounter value
     */
    private int readIdCounter(String listName) {
        // Load the last-used ID
        SharedPreferences prefs = null;
        // The counter is stored per list name. An absent key reads as 0, so the first generated ID
        // is bookmark-1; without a context this returns 1, giving bookmark-2.
        if (context != null) {
            prefs = context.getSharedPreferences(PREFS_NAME, 0);
            return prefs.getInt(listName, 0);
        } else
            return 1;
    }

    /**
     * Read a list of files, each containing a Bookmark list.
     *
     * @param files bookmark files
     */
    synchronized private void loadBookmarkFiles(final File[] files) {

        (new Thread("ReadBookmarkFile") {

            public void run() {

                // If acquire is interrupted the files are read without the lock, and the permit is
                // not released at the end, so the semaphore never exceeds one permit.
                boolean lockAcquired;

                try {
                    fileLock.acquire();
                    lockAcquired = true;
                } catch (InterruptedException e) {
                    lockAcquired = false;
                }

                for (File file : files) {
                    if (file.getName().endsWith(".xml")) {
                        // Drop the 4-character ".xml" suffix: "favorites.xml" becomes the list
                        // "favorites".
                        String listName = file.getName().substring(0, file.getName().length() - 4);
                        Log.v(LOG_TAG, "Reading playlist file " + file.getName());
                        CopyOnWriteArrayList<Bookmark> bookmarks = new CopyOnWriteArrayList<Bookmark>();
                        try {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = dbf.newDocumentBuilder();
                            Document doc = builder.parse(file);

                            Node firstChild = doc.getFirstChild();
                            // The root must be Bookmarks, the element saveBookmarkFile writes.
                            if (!firstChild.getNodeName().equals("Bookmarks")) {
                                Log.w(LOG_TAG, "ReadBookmarks: " + listName + " has " + firstChild.getNodeName() + " as root node; expecting Bookmarks");
                                continue;
                            }
                            NodeList bookmarkNodes = firstChild.getChildNodes();
                            for (int k = 0; k < bookmarkNodes.getLength(); ++k) {
                                // Only item children are bookmarks; whitespace text nodes, other
                                // elements and items parseBookmark returns null for are skipped.
                                if (bookmarkNodes.item(k).getNodeName().equals("item")) {
                                    Bookmark bookmark = parseBookmark(bookmarkNodes.item(k));
                                    if (bookmark != null)
                                        bookmarks.add(bookmark);
                                }
                            }

                        } catch (Exception e) {
                            // A parse failure is only logged; the bookmarks read before it are
                            // still registered below.
                            Log.e(LOG_TAG, "ReadPlaylists: " + e);
                        }
                        CopyOnWriteArrayList<Bookmark> current = bookmarkLists.putIfAbsent(listName, bookmarks);
                        if (current != null) {
                            ArrayList<Bookmark> missing = new ArrayList<Bookmark>();
                            for (Bookmark loaded : bookmarks) {
                                boolean present = false;
                                for (Bookmark added : current) {
                                    if (added.getObjectId().equals(loaded.getObjectId())) {
                                        present = true;
                                        break;
                                    }
                                }
                                if (!present)
                                    missing.add(loaded);
                            }
                            current.addAll(0, missing);
                            saveBookmarkFile(listName);
                        }
                    }
                }
                // Release the lock
                if (lockAcquired)
                    fileLock.release();

            }

        }).start();

    }

    /**
     * Permanently store the current value of the bookmarks list ID counter.
     *
     * @param listName  list name
     * @param idCounter current idCounter value
     */
    synchronized private void saveIdCounter(String listName, int idCounter) {

        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // readIdCounter already sees the new value.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            prefs.edit().putInt(listName, idCounter).apply();
        }
    }

    /**
     * Persist the given bookmark list in the private file storage
     */
    synchronized private void saveBookmarkFile(final String listName) {

        // The XML is built from the list as it stands when this thread holds the lock, so the
        // last write holds the latest list. Iterating a CopyOnWriteArrayList works on a snapshot,
        // so concurrent adds and removes do not disturb it.
        new Thread("WriteBookmarkFile") {

            public void run() {

                if (bookmarkLists.containsKey(listName)) {

                    // The fair semaphore serialises this write with file loading and other saves.
                    boolean lockAcquired;

                    try {
                        fileLock.acquire();
                        lockAcquired = true;
                    } catch (InterruptedException e) {
                        lockAcquired = false;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("<Bookmarks>");
                    for (Bookmark bookmark : bookmarkLists.get(listName)) {
                        sb.append(toXml(bookmark));
                    }
                    sb.append("</Bookmarks>");

                    String output = sb.toString();
                    PrintWriter pw = null;
                    File f = new File(bookmarksDir, listName + ".xml");

                    if (!f.getParentFile().exists())
                        f.getParentFile().mkdir();

                    Log.i(LOG_TAG, "Saving Bookmarks " + f.getAbsolutePath());

                    try {
                        // Re-decode the output as UTF-8
                        output = new String(output.getBytes(), "UTF-8");
                        // PrintWriter(File) truncates an existing file and encodes with the
                        // platform default charset.
                        pw = new PrintWriter(f);
                        pw.print(output);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(LOG_TAG, "Encoding exceptionwriting " + f.getName() + ": " + e.toString());
                    } catch (FileNotFoundException e) {
                        Log.e(LOG_TAG, "Not file exception writing " + f.getName() + ": " + e.toString());
                    } finally {
                        if (pw != null)
                            pw.close();
                    }

                    // Release the lock
                    if (lockAcquired) {
                        fileLock.release();
                        Log.d(LOG_TAG, "File lock released");
                    }
                }


            }

        }.start();

    }

    /**
     * Remove a given bookmark from a given list.
     *
     * @param listName   name of the list to process.
     * @param bookmarkId ID of the bookmark to remove.
     */
    public void removeBookmark(String listName, String bookmarkId) {

        // Removes the first bookmark with this ID and saves only if one was removed; an unknown
        // list or ID changes nothing. Removing while iterating is allowed because
        // CopyOnWriteArrayList iterators use a snapshot.
        if (bookmarkLists.containsKey(listName)) {
            Collection<Bookmark> bookmarks = bookmarkLists.get(listName);
            for (Bookmark bookmark : bookmarks) {
                if (bookmark.getBookmarkId().equals(bookmarkId)) {
                    bookmarks.remove(bookmark);
                    // Save the bookmarks list file
                    saveBookmarkFile(listName);
                    break;
                }
            }
        }
    }

    /**
     * Escape the XML special characters of a value; null stays null.
     *
     * @param value raw value
     * @return the escaped value
     */
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        // "&" must be replaced first, or the ampersands of the later entities would be escaped
        // again: "a<b" gives "a&lt;b", not "a&amp;lt;b".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Render the given Bookmark object as an XML string.
     *
     * @param bookmark Bookmark object
     * @return a portion of an XML string.
     */
    public String toXml(Bookmark bookmark) {
        // The upnp: and dc: prefixes are not declared; the default DocumentBuilderFactory is not
        // namespace-aware, so parseBookmark matches these names literally, prefix included.
        StringBuilder xml = new StringBuilder();
        // Bookmark node
        xml.append("<item");
        if (bookmark.getBookmarkId() != null) {
            xml.append(" id=\"");
            xml.append(escapeXml(bookmark.getBookmarkId()));
            xml.append("\"");
        }
        xml.append(">");

        // Device UDN
        xml.append("<upnp:deviceUDN>");
        xml.append(escapeXml(bookmark.getDeviceUdn()));
        xml.append("</upnp:deviceUDN>");

        // Bookmark object class
        xml.append("<bookmarkObjectClass>");
        // The fully qualified class name lets parseBookmark recreate the same subclass; renaming
        // or moving a Bookmark class leaves its stored entries unreadable.
        xml.append(bookmark.getClass().getName());
        xml.append("</bookmarkObjectClass>");

        // Bookmarked object ID
        xml.append("<upnp:bookmarkedObjectID>");
        xml.append(escapeXml(bookmark.getObjectId()));
        xml.append("</upnp:bookmarkedObjectID>");

        // Bookmark title
        xml.append("<dc:title>");

        xml.append(escapeXml(bookmark.getTitle()));
        xml.append("</dc:title>");

        // Bookmark creation/modification date
        xml.append("<dc:date>");

        // Stored to the minute in the default locale: a time of 14:05:59 reloads as 14:05:00.
        synchronized (dateFormat) {
            xml.append(dateFormat.format(bookmark.getCreationDate()));
        }
        xml.append("</dc:date>");

        // Relative time position
        xml.append("<relativeTimePosition>");
        xml.append(bookmark.getPosition());
        xml.append("</relativeTimePosition>");

        // Only ImageBookmark adds elements; other subclasses write the base fields alone.
        if (bookmark instanceof ImageBookmark) {
            ImageBookmark imageBookmark = (ImageBookmark) bookmark;
            // Brightness
            xml.append("<brightness>");
            xml.append(imageBookmark.getBrightness());
            xml.append("</brightness>");
            // Sharpness
            xml.append("<sharpness>");
            xml.append(imageBookmark.getSharpness());
            xml.append("</sharpness>");
        }

        // End of bookmark
        xml.append("</item>");
        return xml.toString();
    }

    /**
     * Return an XML string representation of the bookmark list contents.
     *
     * @param listName list name
     * @return the bookmark list as an XML string
     */
    public String getBookmarksXml(String listName) {
        // Items are concatenated without a root element; an unknown list gives an empty string.
        // parseBookmarks treats the first node as the root, so wrap this output before passing it
        // there.
        String bookmarks = "";
        if (bookmarkLists.containsKey(listName)) {
            // Build the XML equivalent string
            Iterator<Bookmark> iter = bookmarkLists.get(listName).iterator();

            Bookmark bookmark;
            while (iter.hasNext()) {
                bookmark = iter.next();
                bookmarks += toXml(bookmark);
            }
        }
        return bookmarks;
    }

    /**
     * Return an XML string representation of a bookmark.
     *
     * @param listName name of the list where the bookmark lies in
     * @param objectId ID of the bookmarked object
     * @return the bookmark as an XML string
     */
    public String getBookmarkXml(String listName, String objectId) {
        String bookmark = "";
        Bookmark mark = findBookmark(listName, objectId);
        if (mark != null) {
            bookmark += toXml(mark);
        }
        return bookmark;
    }

    /**
     * Look up a bookmark.
     *
     * @param listName list name
     * @param objectId bookmarked object ID
     * @return the sought bookmark or null
     */
    public Bookmark findBookmark(String listName, String objectId) {
        // Matches the bookmarked object ID, not the bookmark ID, and returns the first match;
        // addBookmark keeps one bookmark per object ID.
        Bookmark bookmark = null;
        if (bookmarkLists.containsKey(listName)) {
            Iterator<Bookmark> iter = bookmarkLists.get(listName).iterator();
            while (iter.hasNext()) {
                bookmark = iter.next();
                if ((bookmark.getObjectId()).equals(objectId)) {
                    return bookmark;
                }
            }
        }
        return null;
    }

    /**
     * Get the number of bookmarks in a list.
     *
     * @param listName list name
     * @return number of bookmarks in the list
     */
    public int getBookmarkCount(String listName) {
        if (bookmarkLists.containsKey(listName)) {
            return bookmarkLists.get(listName).size();
        } else
            return 0;
    }

    /**
     * Add a bookmark to the given list.
     *
     * @param listName      list name
     * @param bookmarkedObj the bookmark
     * @return bookmark ID
     */
    public String addBookmark(String listName, final Bookmark bookmarkedObj) {
        final Bookmark bookmark = bookmarkedObj;

        // Only a bookmark without an ID gets one. The counter is reread from preferences each
        // time, so IDs keep rising across restarts: a stored 4 yields "bookmark-5" and stores 5.
        if (bookmark.getBookmarkId() == null) {
            synchronized (this) {
            // Load the last-used ID
            idCounter = new AtomicInteger(readIdCounter(listName));

            bookmark.setBookmarkId(BOOKMARK_NAME + "-" + idCounter.incrementAndGet());

            // Save the new ID to the shared preferences
            saveIdCounter(listName, idCounter.get());
            }
        }
        if (bookmarkLists.containsKey(listName)) {
            Collection<Bookmark> list = bookmarkLists.get(listName);
            Iterator iter = list.iterator();
            Bookmark existing;



            while (iter.hasNext()) {
                existing = (Bookmark) iter.next();
                // A bookmark for the same object ID is replaced, which moves the entry to the end
                // of the list.
                if (existing.getObjectId().equals(bookmark.getObjectId())) {
                    list.remove(existing);
                    break;
                }
            }
            // The caller's object is stored itself, so later changes to it show in the list.
            list.add(bookmark);
        } else {
            CopyOnWriteArrayList<Bookmark> list = new CopyOnWriteArrayList<Bookmark>();
            list.add(bookmark);
            bookmarkLists.put(listName, list);
        }

        // Save the updated bookmark file
        saveBookmarkFile(listName);


        return bookmark.getBookmarkId();
    }


    /**
     * Parse an XML serialization of a bookmark
     *
     * @param bookmarkXml bookmark XML node
     * @return the parsed bookmark, or null if it has no known class
     * @throws DOMException
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IllegalArgumentException
     */
    public Bookmark parseBookmark(Node bookmarkXml)
            throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException,
            ClassNotFoundException, DOMException, ParseException {
        String id = null, bookmarkedObjectId = null, bookmarkedObjectTitle = null, udnDevice = null;
        String bookmarkClass = null;
        Date dateBookmarkCreation = null;
        Integer relativeTimePosition = null, bookmarkBrightness = null, bookmarkSharpness = null;

        NodeList bookmarkNodes = bookmarkXml.getChildNodes();
        Object bookmarkObject;

        // The id attribute is optional; without it the parsed bookmark has a null ID.
        Node item = bookmarkXml.getAttributes().getNamedItem("id");
        if (item != null) {
            id = item.getNodeValue();
        }

        Node tmpNode;
        // Unknown child elements are ignored; when an element repeats, the last one wins.
        for (int k = 0; k < bookmarkNodes.getLength(); k++) {
            tmpNode = bookmarkNodes.item(k);
            if (tmpNode.getNodeName().equals("bookmarkObjectClass")) {
                bookmarkClass = tmpNode.getTextContent();
            } else if (tmpNode.getNodeName().equals("upnp:deviceUDN"))
                udnDevice = tmpNode.getTextContent();
            else if (tmpNode.getNodeName().equals("upnp:bookmarkedObjectID"))
                bookmarkedObjectId = tmpNode.getTextContent();
            else if (tmpNode.getNodeName().equals("dc:title"))
                bookmarkedObjectTitle = tmpNode.getTextContent();
            else if (tmpNode.getNodeName().equals("dc:date")) {
                synchronized (dateFormat) {
                    dateBookmarkCreation = dateFormat.parse(tmpNode.getTextContent());
                }
            } else if (tmpNode.getNodeName().equals("relativeTimePosition"))
                relativeTimePosition = Integer.valueOf(tmpNode.getTextContent());
            else if (tmpNode.getNodeName().equals("brightness"))
                bookmarkBrightness = Integer.valueOf(tmpNode.getTextContent());
            else if (tmpNode.getNodeName().equals("sharpness"))
                bookmarkSharpness = Integer.valueOf(tmpNode.getTextContent());
        }
        if (bookmarkClass != null) {
            // initialize=false loads the class without running its static initializer before the
            // subtype check.
            Class<?> BookmarkClass = Class.forName(bookmarkClass, false, BookmarkManager.class.getClassLoader());
            // Only Bookmark or a subclass is instantiated; any other class name yields null.
            if (!Bookmark.class.isAssignableFrom(BookmarkClass))
                return null;
            // Needs a public no-argument constructor; getConstructor throws NoSuchMethodException
            // otherwise.
            Constructor<?> constructor = BookmarkClass.getConstructor();
            bookmarkObject = constructor.newInstance();
            // Subclasses must be tested before the Bookmark branch, since every subclass also
            // matches instanceof Bookmark.
            if (bookmarkObject instanceof ImageBookmark) {
                ImageBookmark imageBookmark = ((ImageBookmark) bookmarkObject);
                imageBookmark.setObjectId(bookmarkedObjectId);
                imageBookmark.setTitle(bookmarkedObjectTitle);
                imageBookmark.setBrightness(bookmarkBrightness);
                imageBookmark.setCreationDate(dateBookmarkCreation);
                imageBookmark.setBookmarkId(id);
                imageBookmark.setPosition(relativeTimePosition);
                imageBookmark.setSharpness(bookmarkSharpness);
                imageBookmark.setDeviceUdn(udnDevice);
                return imageBookmark;

            } else if (bookmarkObject instanceof GenericBookmark) {
                GenericBookmark genericBookmark = ((GenericBookmark) bookmarkObject);
                genericBookmark.setObjectId(bookmarkedObjectId);
                genericBookmark.setTitle(bookmarkedObjectTitle);
                genericBookmark.setCreationDate(dateBookmarkCreation);
                genericBookmark.setBookmarkId(id);
                genericBookmark.setPosition(relativeTimePosition);
                genericBookmark.setDeviceUdn(udnDevice);
                return genericBookmark;
            } else if (bookmarkObject instanceof Bookmark) {
                Bookmark bookmark = ((Bookmark) bookmarkObject);
                bookmark.setObjectId(bookmarkedObjectId);
                bookmark.setTitle(bookmarkedObjectTitle);
                bookmark.setCreationDate(dateBookmarkCreation);
                bookmark.setBookmarkId(id);
                bookmark.setPosition(relativeTimePosition);
                bookmark.setDeviceUdn(udnDevice);
                return bookmark;
            }

        }
        // Without a bookmarkObjectClass element the item yields null, and both callers skip it.
        return null;
    }

    /**
     * Parse an XML string portion containing one or more bookmarks.
     *
     * @param bookmarksXml XML list
     * @return list of all the bookmarks contained in the XML string
     */
    public Collection<Bookmark> parseBookmarks(String bookmarksXml) {
        // Any failure is logged and returns the bookmarks parsed before it; the result is never
        // null.
        Collection<Bookmark> bookmarks = new ArrayList<Bookmark>();

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Trimming drops leading whitespace, which would otherwise make an XML declaration
            // invalid.
            Document doc = builder.parse(new InputSource(new StringReader(
                    bookmarksXml.trim())));

            // The first node is taken as the root, and only its item children are read.
            Node firstChild = doc.getFirstChild();
            NodeList childNodes = firstChild.getChildNodes();
            Node node;
            for (int i = 0; i < childNodes.getLength(); i++) {
                node = childNodes.item(i);

                if ("item".equals(node.getNodeName())) {
                    Bookmark bookmark = parseBookmark(node);
                    if (bookmark != null)
                        bookmarks.add(bookmark);
                }
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Error dlparsing of Bookmark", e);
        }

        return bookmarks;
    }
}
