package com.torlemex.musicbox.providers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;
import com.torlemex.musicbox.FileManager.MediaFileManager;
import com.torlemex.musicbox.MediaView.AlbumItem;
import com.torlemex.musicbox.MediaView.ArtistItem;
import com.torlemex.musicbox.MediaView.ImageItem;
import com.torlemex.musicbox.MediaView.MediaItem;
import com.torlemex.musicbox.MediaView.TrackItem;
import com.torlemex.musicbox.UpnpMedia.AlbumArtUri;
import com.torlemex.musicbox.UpnpMedia.MediaResource;
import com.torlemex.musicbox.bookmark.Bookmark;
import com.torlemex.musicbox.bookmark.BookmarkManager;
import com.torlemex.musicbox.playlist.PlaylistManager;
import com.torlemex.musicbox.utils.TimeUtils;
import com.torlemex.musicbox.utils.XmlEscaper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observer;
import java.util.StringTokenizer;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

/**
 * Serves the UPnP ContentDirectory service, building DIDL-Lite fragments by string concatenation.
 * Text values are passed through XmlEscaper.
 */
public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, YouTubeApi
{
    /**
     * Shared by all instances. bookmarkXml needs it set before any item carrying a bookmark is
     * rendered.
     */
    private static BookmarkManager bookmarks;

    private static final String LOG_TAG = "PrvContentDirectory";

    public static final String MUSIC_TRACK_PREFIX = "Mu/Tr";

    private static final String DIDL_END = "</DIDL-Lite>";

    private static final String ROOT_ID = "0";

    private static final String MONTH_PREFIX = "Mo";

    private Context context;

    private MediaFileManager fileManager;

    private QueryRunner queryRunner;

    private UpdateHandler updateHandler;

    /**
     * Immutable Browse result: the DIDL fragment plus the returned and total counts.
     */
    final class BrowseResult
    {

        private final String result;

        private final int numberReturned;

        private final int totalMatches;

        public BrowseResult(String result, int numberReturned, int totalMatches)
        {
            this.result = result;
            this.numberReturned = numberReturned;
            this.totalMatches = totalMatches;
        }

        public int getNumberReturned() 
        {
            return numberReturned;
        }

        public String getResult() 
        {
            return result;
        }

        public int getTotalMatches() 
        {
            return totalMatches;
        }
    }

    /**
     * Pairs a string with a count. buildPhotoEntries puts the concatenated XML in name and the
     * number of entries in count.
     */
    final class ListingResult
    {
        String name;
        int count;

        public ListingResult(String name, int count)
        {
            this.name = name;
            this.count = count;
        }

        String getName()
        {
            return this.name;
        }

        int getCount()
        {
            return count;
        }
    }

    /**
     * A folder name with the number of files seen under it. The count starts at 1 because the
     * entry is created on the first file.
     */
    private class CountedName
    {
        String name;
        int count;

        CountedName(String name)
        {
            this.name = name;
            this.count = 1;
        }

        String getName()
        {
            return this.name;
        }

        int getCount()
        {
            return count;
        }

        void increment()
        {
            count++;
        }
    }

    /**
     * Lists one level of the photo folder tree: years, months of a year, days of a month, or
     * photos of a day, depending on which of year, month and day are given.
     */
    private BrowseResult browsePhotos(String objectID,
                                      long       startingIndex,
                                      long       requestedCount, 
                                      String     orderby,
                                      String[]   condition,
                                      String criterion,
                                      String year,
                                      String month,
                                      String day,
                                      int limit,
                                      String encoding)
    {
        Log.v(LOG_TAG, "browsePhotos: Year:" + year + " Month:" + month + " Day:" + day);
        String xmlOutput = "";

        // A null holder and a null cursor both yield an empty result with zero counts. The holder
        // is closed whenever one was returned.
        CursorHolder ch = queryImages(orderby, condition, criterion, limit);

        int numberReturned = 0;
        int totalMatches = 0;
        if(null != ch) 
        {
            Cursor cursor = ch.getCursor();
            if(null != cursor) 
            {
                ListingResult lr = buildPhotoEntries(objectID, cursor, startingIndex, requestedCount, year, month, day, encoding);
                // totalMatches always equals numberReturned. Both come from the listing's entry
                // count, so no figure beyond this page is reported.
                numberReturned += lr.getCount();
                xmlOutput += lr.getName();
                totalMatches += lr.getCount();
            }
            ch.close();
        }
        BrowseResult bRes = new BrowseResult(xmlOutput,
                                             numberReturned,
                                             totalMatches);

        return(bRes);
    }

    private int countVideos()
    {
        int total;
        // Only _ID is projected because only the row count is used.
        Cursor vcur = queryResolver(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID}, null, null, null);
        total = vcur.getCount();
        vcur.close();

        return total;
    }

    /**
     * Builds one musicArtist container. restricted and searchable are always 1, and the art
     * elements come last.
     */
    private static String artistContainerXml(ArtistItem artist)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<container");
        sb.append(" id=\"");
        sb.append(artist.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(artist.getArtist());
        sb.append("\"");
        sb.append(" childCount=\"");
        sb.append(artist.getAlbumCount());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(" searchable=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.container.person.musicArtist");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(artist.getParentId()));
        sb.append("</dc:title>");

        sb.append(albumArtXml(artist.getPreviewUri()));

        sb.append("</container>");

        return sb.toString();
    }

    /**
     * A null cursor counts as zero images.
     */
    private int countImages()
    {
        int total = 0;
        Cursor icur = queryResolver(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, null, null, null);
        if (icur != null) 
        {
            total = icur.getCount();
            icur.close();
        }

        return(total);
    }

    /**
     * A null list gives an empty string. Entries with a null or empty URI are skipped, and
     * profileID is written only when non-empty.
     */
    private static String albumArtXml(ArrayList<AlbumArtUri> entries)
    {
        if (entries == null)
        {
            return "";
        }
        AlbumArtUri managedUri = null;

        StringBuilder sb = new StringBuilder();
        for (AlbumArtUri entry : entries)
        {
            if (entry.getUri() != null  && !entry.getUri().isEmpty())
            {
                sb.append("<upnp:albumArtURI");
                if (entry.getProfileId() != null && !entry.getProfileId().isEmpty())
                {
                    sb.append(" dlna:profileID=\"");
                    sb.append(entry.getProfileId());
                    sb.append("\"");

                    // keep for special metadata <upnp:icon> element
                    if (entry.getProfileId().equals("JPEG_TN")) 
                    {
                        // If several entries carry JPEG_TN, the last one becomes the icon.
                        managedUri = entry;
                    }
                }
                sb.append(">");
                sb.append(XmlEscaper.escape(entry.getUri()));
                sb.append("</upnp:albumArtURI>");
            }
        }

        // The JPEG thumbnail is also published as upnp:icon.
        if (managedUri != null)
        {
            sb.append("<upnp:icon>");
            sb.append(XmlEscaper.escape(managedUri.getUri()));
            sb.append("</upnp:icon>");
        }

        return sb.toString();
    }

    /**
     * Only the size of the first list is used; the second list passed in is discarded.
     */
    private int countPlaylists()
    {
        PlaylistManager pMgr = PlaylistManager.getInstance();
        ArrayList<Integer> playlists = new ArrayList<Integer>();
        pMgr.getPlaylistIds(playlists, new ArrayList<>());
        return playlists.size();
    }

    /**
     * Builds one musicAlbum container. Contributors come before the art elements.
     */
    private static String albumContainerXml(AlbumItem album)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<container");
        sb.append(" id=\"");
        sb.append(album.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(album.getArtist());
        sb.append("\"");
        sb.append(" childCount=\"");
        sb.append(album.getTrackCount());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(" searchable=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.container.album.musicAlbum");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(album.getParentId()));
        sb.append("</dc:title>");

        sb.append(buildContributors(album.getProperties()));
        sb.append(albumArtXml(album.getEntries()));

        sb.append("</container>");

        return sb.toString();
    }

    /**
     * A null cursor counts as zero audio items.
     */
    private int countAudio()
    {
        int total = 0;
        Cursor acur = queryResolver(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns._ID}, null, null, null);
        if (acur != null) 
        {
            total = acur.getCount();
            acur.close();
        }

        return total;
    }

    /**
     * Optional elements are left out when null, empty or zero. Each res attribute appears only
     * when its value is positive.
     */
    private static String musicTrackItemXml(TrackItem track)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<item");
        sb.append(" id=\"");
        sb.append(track.getItemId());
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(track.getArtist());
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.item.audioItem.musicTrack");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(track.getParentId()));
        sb.append("</dc:title>");

        sb.append("<upnp:album>");
        sb.append(XmlEscaper.escape(track.getArtistName()));
        sb.append("</upnp:album>");

        sb.append(buildContributors(track.getProperties()));

        if (track.getTrackNumberLabel() != null && !track.getTrackNumberLabel().isEmpty())
        {
            sb.append("<dc:date>");
            sb.append(track.getTrackNumberLabel());
            sb.append("</dc:date>");
        }

        if (track.getAlbumTitle() != null && !track.getAlbumTitle().isEmpty())
        {
            sb.append("<upnp:genre>");
            sb.append(XmlEscaper.escape(track.getAlbumTitle()));
            sb.append("</upnp:genre>");
        }

        sb.append(albumArtXml(track.getEntries()));

        if (track.getTrackNumber() != 0)
        {
            sb.append("<upnp:originalTrackNumber>");
            sb.append(track.getTrackNumber());
            sb.append("</upnp:originalTrackNumber>");
        }

        if (track.getResources() != null)
        {
            for (MediaResource resource : track.getResources())
            {
                // A resource with an empty URI produces no res element at all.
                if (!resource.getUri().isEmpty())
                {
                    sb.append("<res");
                    if (resource.getBitrate() > 0)
                    {
                        sb.append(" bitrate=\"");
                        sb.append(resource.getBitrate());
                        sb.append("\"");
                    }
                    if (resource.getSize() > 0)
                    {
                        sb.append(" size=\"");
                        sb.append(resource.getSize());
                        sb.append("\"");
                    }
                    if (resource.getDuration() > 0)
                    {
                        sb.append(" duration=\"");
                        sb.append(TimeUtils.formatDuration(resource.getDuration()));
                        sb.append("\"");
                    }
                    if (resource.getChannels() > 0)
                    {
                        sb.append(" nrAudioChannels=\"");
                        sb.append(resource.getChannels());
                        sb.append("\"");
                    }
                    if (resource.getSampleRate() > 0)
                    {
                        sb.append(" sampleFrequency=\"");
                        sb.append(resource.getSampleRate());
                        sb.append("\"");
                    }
                    if (resource.getBitsPerSample() > 0)
                    {
                        sb.append(" bitsPerSample=\"");
                        sb.append(resource.getBitsPerSample());
                        sb.append("\"");
                    }
                    if (!resource.getProtocolInfo().isEmpty())
                    {
                        sb.append(" protocolInfo=\"");
                        sb.append(resource.getProtocolInfo());
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(XmlEscaper.escape(resource.getUri()));
                    sb.append("</res>");
                }
            }
        }

        // The bookmark block comes last before the closing tag, and is empty when the item has no
        // bookmark.
        sb.append(bookmarkXml(track));

        sb.append("</item>");

        return sb.toString();
    }

    /**
     * Returns an empty string when the item has no bookmark. Otherwise it wraps the bookmark XML
     * in a namespaced element.
     */
    private static String bookmarkXml(MediaItem item)
    {
        String xml = "";
        Bookmark bm = item.getBookmark();
        if (bm == null)
        {
            return xml;
        }
        xml += "<bookmark id=\"bookmarkObject\" nameSpace=\"urn:schemas-sampleco-com:metadata-1-0/\" ";
        xml += " xmlns:sampleco=\"urn:schemas-sampleco-com:metadata-1-0/\">";
        xml += "<sampleco:bookmarkObject>";
        xml += bookmarks.toXml(item.getBookmark());
        xml += "</sampleco:bookmarkObject>";
        xml += "</bookmark>";
        return xml;
    }


    /**
     * Walks the image rows and sorts each file path into year, month or day containers, or photo
     * items, for the level being listed.
     */
    private ListingResult buildPhotoEntries(String objectID, Cursor cursor, long startingIndex, long requestedCount, String year, String month, String day, String encoding)
    {
        ArrayList<CountedName> years = new ArrayList<CountedName>();
        ArrayList<CountedName> months = new ArrayList<CountedName>();
        ArrayList<CountedName> days = new ArrayList<CountedName>();
        ArrayList<String> items = new ArrayList<String>();

        // A null level is treated as empty. Which of year, month and day are empty decides the
        // level listed.
        if (year == null) 
        {
            year = "";
        }
        if (month == null) 
        {
            month = "";
        }
        if (day == null) 
        {
            day = "";
        }

        Boolean appendYearContainer = false;
        Boolean appendMonthContainer = false;
        Boolean appendDayContainer = false;
        Boolean appendPhotoItem = false;

        if (year.isEmpty() == true)
        {
            // no year given: list the year folders
            appendYearContainer = true;
        }
        else if (month.isEmpty() == true)
        {
            // year given: list the month folders of that year
            appendMonthContainer = true;
        }
        else if (day.isEmpty() == true)
        {
            // year and month given: list the day folders of that month
            appendDayContainer = true;
        }
        else
        {
            // full date given: list the photos of that day
            appendPhotoItem = true;
        }

        // Paging starts at startingIndex. If that index is past the last row, moveToPosition fails
        // and the listing is empty with a count of zero.
        if (cursor.moveToPosition((int) startingIndex) && (cursor.isAfterLast() == false))
        {
            while (true)
            {
                long   id;
                long   size;
                String itemTitle;
                String dataPath;
                String mimeType;
                String description;
                long   imageHeight;
                long   imageWidth;
                long   dateTaken;

                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                itemTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                // Height and width are read only under the same check that adds them to the
                // projection in queryImages. If the two checks ever differ, getColumnIndexOrThrow
                // throws IllegalArgumentException. Otherwise both are 0.
                if (TimeUtils.hasMediaDimensions())
                {
                    imageHeight = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                    imageWidth = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                }
                else 
                {
                    imageHeight = 0;
                    imageWidth = 0;
                }
                description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                dateTaken  = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                dataPath   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                mimeType   = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));

                String extension = mimeToExtension(mimeType);
                String resPath = buildItemId(encoding, id, extension);

                // A null objectID falls back to "Im". It is set only once a row is read, but with
                // no rows no containers or items are built either.
                if (objectID == null) 
                {
                    objectID = "Im";
                }
                String currObjectID = objectID + "/" + String.valueOf(id);
                String currTitle = itemTitle;

                // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale. The
                // DATE_TAKEN milliseconds are rendered in the default time zone, so 0 gives
                // "1970-01-01" in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date = new Date(dateTaken);
                String currDate = sdf.format(date);

                // Photos are expected under .../Pictures/<year>/<month>/<day>/<file>
                StringTokenizer st = new StringTokenizer(dataPath, "/");
                // Each found flag is set by one path segment and used up by the very next one, so
                // picture, year, month and day folders must be consecutive segments. Example with
                // year "2020", month "05" and day "17": in ".../Pictures/2020/05/17/a.jpg",
                // "Pictures" sets the picture flag, "2020" the year flag, "05" the month flag and
                // "17" the day flag. "a.jpg" is the last token, so it becomes a photo item. A
                // segment that does not match the requested value clears every flag, and a later
                // "Pictures" segment starts the walk over.
                int foundPictureDir = 0;
                int foundYearDir = 0;
                int foundMonthDir = 0;
                int foundDayDir = 0;

                while (st.hasMoreTokens())
                {
                    String token = st.nextToken();
                    
                    // Below the requested day folder only the file itself is accepted; a deeper
                    // path is logged and skipped. The walk of this path ends here either way.
                    if (foundDayDir == 1) 
                    {
                        // We are below the requested day folder
                        if (appendPhotoItem)
                        {
                            if (!st.hasMoreTokens())
                            {
                                Log.v(LOG_TAG, token + " is a photo...: " + itemTitle);

                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                            else
                            {
                                Log.i(LOG_TAG, "Error: too many directories in this video path: " + dataPath);
                            }
                        }
                        break;
                    }
                    else if (foundMonthDir == 1) 
                    {
                        if (appendDayContainer)
                        {
                            // Every file anywhere below a day folder counts once toward that day,
                            // whatever its depth. Two files in ".../05/17/" and one in
                            // ".../05/17/x/" give day "17" a count of 3.
                            if (st.hasMoreTokens())
                            {
                                // We are in an intermediary folder of the month
                                // Increment count or create a new one
                                Boolean exists = false;
                                // Linear search merges repeated folder names. Containers keep the
                                // order in which their folders first appeared.
                                for (CountedName cn : days)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    days.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new day:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a day dir movie...");
                                // The file lies directly in the month folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested day folder: its photos follow
                        if (token.equals(day) && appendPhotoItem == true)
                        {
                            foundDayDir = 1;
                        }
                        // Cleared after one token, so only the segment right after the year folder
                        // can be taken as the month.
                        foundMonthDir = 0;
                    }
                    else if (foundYearDir == 1) 
                    {
                        if (appendMonthContainer)
                        {
                            if (st.hasMoreTokens())
                            {
                                // We are in an intermediary folder of the year
                                // Increment count or create a new one
                                Boolean exists = false;
                                for (CountedName cn : months)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    months.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new month:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a month dir movie...");

                                // The file lies directly in the year folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);

                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested month folder: go on with the days
                        if (token.equals(month) && (appendDayContainer || appendPhotoItem))
                        {
                            foundMonthDir = 1;
                        }
                        // Cleared after one token, so only the segment right after the picture
                        // folder can be taken as the year.
                        foundYearDir = 0;
                    }
                    else if (foundPictureDir == 1) 
                    {
                        if (appendYearContainer)
                        {
                            if (st.hasMoreTokens())
                            {
                                // We are in a year folder
                                // Increment count or create a new one
                                Boolean exists = false;
                                for (CountedName cn : years)
                                {
                                    if (cn.getName().equals(token))
                                    {
                                        cn.increment();
                                        exists = true;
                                        break;
                                    }
                                }
                                if (exists == false)
                                {
                                    CountedName cnew = new CountedName(token);
                                    years.add(cnew);
                                    Log.v(LOG_TAG, "photoItem: new year:" + token);
                                }
                            }
                            else 
                            {
                                Log.v(LOG_TAG, token + " is a root dir picture...");

                                // The file lies directly in the pictures folder
                                String dataDir = currObjectID;
                                String dataTitle = currTitle;
                                String dataDate = currDate;
                                ImageItem photo = new ImageItem(dataDir, dataTitle, dataDate, description, objectID,
                                                            year, month, day);
                                items.add(buildImageItem(photo, resPath, mimeType, size, imageHeight, imageWidth));
                            }
                        }

                        // The requested year folder: go on with the months
                        if (token.equals(year) && (appendMonthContainer || appendDayContainer || appendPhotoItem))
                        {
                            foundYearDir = 1;
                        }
                        foundPictureDir = 0;
                    }
                    else if (token.equals("Pictures")) 
                    {
                        foundPictureDir = 1;
                    }
                }

                // With requestedCount 0 only the row at startingIndex is examined. Any other value
                // walks on to the last row, so requestedCount does not cap how many rows are read.
                if (0 == requestedCount)
                {
                    break;
                }
                else if (cursor.isLast())
                {
                    break;
                }
                else
                {
                    cursor.moveToNext();
                }
            }
        }

        String xmlOutput = "";
        int totalOutput = 0;
        // Output order is day, month, then year containers, then items. Only one of the three
        // container lists can be filled in one call, because only one append flag is set. Items
        // found directly in the listed folder follow the containers.
        if (days.size() > 0)
        {
            for (CountedName cn : days)
            {
                // Container ids nest under objectID. For example, objectID "Im" and folder "2020"
                // give id "Im/2020" with parentID "Im".
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());            
                totalOutput++;
            }
        }
        if (months.size() > 0)
        {
            for (CountedName cn : months)
            {
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());            
                totalOutput++;
            }
        }
        if (years.size() > 0)
        {
            for (CountedName cn : years)
            {
                xmlOutput += buildContainer(objectID + "/" + cn.getName(),
                                            objectID,
                                            cn.getName(),
                                            cn.getCount());
                totalOutput++;
            }
        }
        if (items.size() > 0)
        {
            for (String video : items)
            {
                xmlOutput += video;
                totalOutput++;
            }
        }

        ListingResult lr = new ListingResult(xmlOutput, totalOutput);
        return lr;
    }

    /**
     * Unlike the track and container builders, id and parentID are escaped here.
     */
    private static String photoItemXml(ImageItem photo)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<item");
        sb.append(" id=\"");
        sb.append(XmlEscaper.escape(photo.getItemId()));
        sb.append("\"");
        sb.append(" parentID=\"");
        sb.append(XmlEscaper.escape(photo.getArtist()));
        sb.append("\"");
        sb.append(" restricted=\"1\"");
        sb.append(">");

        sb.append("<upnp:class>");
        sb.append("object.item.imageItem.photo");
        sb.append("</upnp:class>");

        sb.append("<dc:title>");
        sb.append(XmlEscaper.escape(photo.getParentId()));
        sb.append("</dc:title>");

        if (photo.getMake() != null && !photo.getMake().isEmpty())
        {
            sb.append("<dc:date>");
            sb.append(XmlEscaper.escape(photo.getMake()));
            sb.append("</dc:date>");
        }
        if (photo.getModel() != null && !photo.getModel().isEmpty())
        {
            sb.append("<dc:description>");
            sb.append(XmlEscaper.escape(photo.getModel()));
            sb.append("</dc:description>");
        }

        sb.append(albumArtXml(photo.getEntries()));

        if (photo.getResources() != null)
        {
            for (MediaResource resource : photo.getResources())
            {
                if (!resource.getUri().isEmpty())
                {
                    sb.append("<res");
                    if (resource.getSize() > 0)
                    {
                        sb.append(" size=\"");
                        sb.append(resource.getSize());
                        sb.append("\"");
                    }
                    if (resource.getResolution() != null && !resource.getResolution().isEmpty())
                    {
                        sb.append(" resolution=\"");
                        sb.append(resource.getResolution());
                        sb.append("\"");
                    }
                    if (!resource.getProtocolInfo().isEmpty())
                    {
                        sb.append(" protocolInfo=\"");
                        sb.append(resource.getProtocolInfo());
                        sb.append("\"");
                    }
                    sb.append(">");
                    sb.append(XmlEscaper.escape(resource.getUri()));
                    sb.append("</res>");
                }
            }
        }

        if (photo.getExposure() != null && !photo.getExposure().isEmpty())
        {
            sb.append("<desc id=\"folderPath\" ");
            sb.append("nameSpace=\"urn:schemas-microsoft-com:WMPNSS-1-0/\" ");
            sb.append("xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\">");
            sb.append("<microsoft:folderPath>");
            sb.append(XmlEscaper.escape(photo.getExposure()));
            // The folder path is joined with backslashes, and each segment is written only if the
            // one before it was. Segments "a", "b", "c" give "a\b\c", and a missing second segment
            // drops the third too.
            if (photo.getFocalLength() != null && !photo.getFocalLength().isEmpty())
            {
                sb.append("\\");
                sb.append(XmlEscaper.escape(photo.getFocalLength()));
                if (photo.getIsoSpeed() != null && !photo.getIsoSpeed().isEmpty())
                {
                    sb.append("\\");
                    sb.append(XmlEscaper.escape(photo.getIsoSpeed()));
                }
            }
            sb.append("</microsoft:folderPath>");
            sb.append("</desc>");
        }

        sb.append("</item>");

        return sb.toString();
    }

    private CursorHolder queryImages(String gbyh, String[] condition, String criterion, int limit)
    {
        ArrayList<String> pCols = new ArrayList<String>();
        pCols.add(ImageColumns._ID);
        pCols.add(ImageColumns.SIZE);
        pCols.add(ImageColumns.MIME_TYPE);
        pCols.add(ImageColumns.TITLE);
        // These two columns must be added under exactly the check buildPhotoEntries uses when
        // reading them, or the column lookup there throws.
        if (TimeUtils.hasMediaDimensions())
        {
            pCols.add(ImageColumns.HEIGHT);
            pCols.add(ImageColumns.WIDTH);
        }
        pCols.add(ImageColumns.DESCRIPTION);
        pCols.add(ImageColumns.ORIENTATION);
        pCols.add(ImageColumns.DATE_TAKEN);
        pCols.add(ImageColumns.DATA);

        String[] projection = pCols.toArray(new String[pCols.size()]);
        CursorHolder ch;
        // The caller's orderby arrives as gbyh. Every column read in buildPhotoEntries must be
        // listed in this projection.
        ch = queryRunner.query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, gbyh, condition, criterion, limit);

        return ch;
    }
}
