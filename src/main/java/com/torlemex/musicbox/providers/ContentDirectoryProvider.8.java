package com.torlemex.musicbox.providers;

import android.database.Cursor;
import android.util.Log;
import com.torlemex.musicbox.StandbyManager;
import com.torlemex.musicbox.player.events.PlaybackEvent;
import com.torlemex.musicbox.player.events.PlayerEvent2;
import com.torlemex.musicbox.utils.NetUtils;
import com.torlemex.musicbox.utils.TimeUtils;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import org.solnonix.net.device.IDvInvocation;
import org.solnonix.net.device.providers.DvProviderUpnpOrgContentDirectory1;

public class ContentDirectoryProvider extends DvProviderUpnpOrgContentDirectory1 implements Observer, MediaListener {

    private static final int IMAGE_TYPE = 5;

    final class BrowseResult {

        private final int numberReturned;
        private final String result;
        private final int totalMatches;

        public BrowseResult(final String result, final int numberReturned, final int totalMatches) {
            this.result = result;
            this.numberReturned = numberReturned;
            this.totalMatches = totalMatches;
        }

        public int getNumberReturned() {
            return numberReturned;
        }

        public String getResult() {
            return result;
        }

        public int getTotalMatches() {
            return totalMatches;
        }
    }

    final class IndexedName {
        private final String name;
        private final int index;

        public IndexedName(final String name, final int index) {
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public String getName4() {
            return name;
        }
    }

    class SearchClause {

        private String connector;
        private SearchClause next;
        private String operator;
        private String property;
        private String value;

        public SearchClause() {
        }

        public void dump() {
            Log.v("PrvContentDirectory", "P:O:V:" + this.property + " :" + this.operator + " :" + this.value);
            Log.v("PrvContentDirectory", "Next: " + this.connector + " :" + this.next);
        }

        public SearchClause getNext() {
            return this.next;
        }

        public String getConnector() {
            return this.connector;
        }

        public String getOperator() {
            return this.operator;
        }

        public String getProperty() {
            return this.property;
        }

        public String getValue() {
            return this.value;
        }

        public void setNext(final SearchClause next) {
            this.next = next;
        }

        public void setConnector(final String connector) {
            this.connector = connector;
        }

        public void setOperator(final String operator) {
            this.operator = operator;
        }

        public void setProperty(final String property) {
            this.property = property;
        }

        public void setValue(final String value) {
            this.value = value;
        }

    }

    public enum SearchType {
        UNKNOWN_SEARCH(0),
        ARTIST_SEARCH(1),
        ALBUM_SEARCH(2),
        VIDEO_SEARCH(3),
        TRACK_SEARCH(4),
        IMAGE_SEARCH(5),
        PLAYLIST_SEARCH(6),
        GENRE_SEARCH(7),
        BOOKMARK_SEARCH(8),
        MOOD_SEARCH(9);

        private int code;

        SearchType(int c) {
            this.code=c;
        }

        static SearchType fromCode(int code) {
            for (SearchType s : values()) {
                if (code == s.getCode()) {
                    return s;
                }
            }
            return null;
        }

        public int getCode() {
            return this.code;
        }
    }


    private static String logicalOperator(final String connector) {
        if ("and".equalsIgnoreCase(connector)) {
            return "AND";
        }
        if ("or".equalsIgnoreCase(connector)) {
            return "OR";
        }
        return null;
    }

    private static String thumbnailPath(final String address, final long id) {
        return NetUtils.joinPath(address, "ext/orig/thumb/" + id + ".id/v" + id + ".jpg");
    }

    private static String videoPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/video/" + id + extension);
    }

    public static String albumPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/album/" + id + ".id/" + extension + ".jpg");
    }

    private static String artistPath(final String address, final long id, final String extension) {
        return NetUtils.joinPath(address, "ext/orig/artist/" + id + ".id/" + extension + ".jpg");
    }


    @Override
    protected Search search(final IDvInvocation invocation,
                            final String containerId,
                            final String searchCriteria,
                            final String filter,
                            final long startIndex,
                            final long requestedCount,
                            final String sortCriteria)
    {
        Log.i("PrvContentDirectory", "search" + TimeUtils.invocationInfo(invocation));
        Log.v("PrvContentDirectory", "search: " + "Container ID: " + containerId);
        Log.v("PrvContentDirectory", " " + "Search Criteria: " + searchCriteria + " filter: " + filter);
        Log.v("PrvContentDirectory", "StartIndex: " +startIndex+ " ReqCount: " +requestedCount+ " Sort: " + sortCriteria);

        String tagSearch = null;

        String result = "";
        int count = 0;
        int totalMatches = 0;


        final String address = NetUtils.getAdapterAddress(invocation.getAdapter());

        final ArrayList<String> tagList = new ArrayList<String>();
        String strSearchCriteria = searchCriteria;

        while(strSearchCriteria.length() > 0)
        {
            int open = indexOfOpenParen(strSearchCriteria);
            if (open < 0)
            {
                // No other tags in string grab remainder and finish
                tagList.add(strSearchCriteria);
                strSearchCriteria = "";
            }
            else
            {
                int close = findClosingParen(strSearchCriteria, open);

                if (close == -1) {
                    // Search Criteria string in bad form
                    Log.v("PrvContentDirectory", "Error malformed search params: " + searchCriteria);
                    tagList.clear();
                    break;
                }

                // Grab tag contents and excise tag from rest of string
                final String strTic1 = strSearchCriteria.substring(open + 1, close);
                strSearchCriteria = strSearchCriteria.replace(strSearchCriteria.subSequence(open, close + 1), "");
                tagList.add(strTic1);
            }
        }
        
        final SearchState searchState = new SearchState();
        SearchClause sClause = searchState.getClause();

        for (final String tag : tagList)
        {
            // Split into tokens and work down the list pulling out the search criteria
            final String[] res = tag.split("\\s+");
            int i = 0;

            while (i < res.length)
            {
                final String token = res[i];
                if (token.contains("upnp:class"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);

                    // Only the class value is kept, the operator is not
                    checkSearchOperator(res[i]);
                    ++i;

                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        searchState.setUpnpClass(indexedNames.getName4());
                    }
                }
                else if (token.contains("dc:title"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }

                } else if (token.equals("id")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                } else if (token.equals("parentID")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                } else if (token.equals("@refID")) {
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[++i]));
                    sClause.setValue( res[++i]);
                    ++i;
                } else if (token.contains("upnp:artist") || token.contains("dc:creator")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                } else if (token.contains("upnp:album")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                } else if (token.contains("upnp:genre")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                } else if (token.contains("upnp:bookmarkedObjectID")) {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                }
                else if (token.contains("upnp:deviceUDN"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                }
                else if (token.contains("torlemex:mood"))
                {
                    ++i;
                    Log.v("PrvContentDirectory", "Property: " + token);
                    sClause.setProperty(token);
                    sClause.setOperator(checkSearchOperator(res[i]));

                    ++i;
                    final IndexedName indexedNames = parseQuotedString(res, i);
                    if (indexedNames.getName4() != null)
                    {
                        i = indexedNames.getIndex();
                        sClause.setValue(indexedNames.getName4());
                    }
                }
                else
                {
                    // Any other token connects the current search clause to a new one
                    if ((i + 1 < res.length) && (sClause.getProperty() != null))
                    {
                        sClause.setConnector(token);
                        final SearchClause tmpClause = new SearchClause();
                        sClause.setNext(tmpClause);
                        sClause = tmpClause;
                    }
                    ++i;
                }
            }
        }

        searchState.resolveSearchType();

        if (searchState.getSearchType() != SearchType.UNKNOWN_SEARCH)
        {
            final ArrayList<String> tagSearchArray = new ArrayList<String>();
            final ArrayList<String> genreSearchArray = new ArrayList<String>();
            sClause = searchState.getClause();

            // Build search clause
            final String operator = sClause.getOperator();
            String connector;
            String idSearch = null;
            String outputSort = null;
            String trackSort = "artist";
            String search = "";
            String genreSearch = "";
            boolean refIdOnly = false;

            if ((operator != null) || (sClause.getProperty() != null) || (sClause.getValue() != null))
            {
                connector = "";
                // Match against grouping names...
                while (sClause != null)
                {
                    if (sClause.getProperty() != null)
                    {
                        if (sClause.getProperty().equalsIgnoreCase("dc:title"))
                        {
                            switch (searchState.getSearchType())
                            {
                                case ARTIST_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case ALBUM_SEARCH:
                                    search += connector + "album" + selectionOperator(sClause.getOperator());
                                    break;

                                case TRACK_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    outputSort = "title";
                                    break;

                                case VIDEO_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    break;

                                case IMAGE_SEARCH:
                                    search += connector + "title" + selectionOperator(sClause.getOperator());
                                    break;

                                case PLAYLIST_SEARCH:
                                    search += connector + "name" + selectionOperator(sClause.getOperator());
                                    break;

                                case GENRE_SEARCH:
                                    search += connector + "name" + selectionOperator(sClause.getOperator());
                                    break;

                                default:
                                    break;
                            }

                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("parentID"))
                        { // Id of Album for Track
                            search += connector + "MediaStore.Audio.AudioColumns.ALBUM_ID =?";
                            final String[] parts = sClause.getValue().split("/");
                            idSearch = parts[parts.length - 1];
                            tagSearchArray.add(idSearch);
                        }
                        else if (sClause.getProperty().equals("id"))
                        {
                            search += connector + "_ID=?";
                            final String[] parts = sClause.getValue().split("/");
                            tagSearchArray.add(parts[parts.length - 1]);
                        }
                        else if (sClause.getProperty().equals("@refID"))
                        {
                            refIdOnly = true;
                        }
                        else if (sClause.getProperty().equals("upnp:genre"))
                        {
                            if (!genreSearch.isEmpty())
                            {
                                genreSearch = genreSearch + connector;
                            }
                            genreSearch += "name" + selectionOperator(sClause.getOperator());
                            genreSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("upnp:bookmarkedObjectID"))
                        {
                            search += connector + selectionOperator(sClause.getOperator());
                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (sClause.getProperty().equals("upnp:deviceUDN"))
                        {
                            search += connector + selectionOperator(sClause.getOperator());
                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                        else if (!sClause.getProperty().equalsIgnoreCase("dc:creator") && !sClause.getProperty().equalsIgnoreCase("upnp:artist"))
                        {
                            if (sClause.getProperty().equalsIgnoreCase("upnp:artist[@role=\"AlbumArtist\"]"))
                            {
                                switch (searchState.getSearchType())
                                {
                                    case ALBUM_SEARCH:
                                        search += connector + "album_artist" + selectionOperator(sClause.getOperator());
                                        break;
                                    case TRACK_SEARCH:
                                        search += connector + "album_artist" + selectionOperator(sClause.getOperator());
                                        break;
                                }

                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                            else if (sClause.getProperty().equalsIgnoreCase("upnp:album"))
                            {
                                switch (searchState.getSearchType())
                                {
                                    case TRACK_SEARCH:
                                        search += connector + "album" + selectionOperator(sClause.getOperator());
                                        break;
                                    case VIDEO_SEARCH:
                                        search += connector + "album" + selectionOperator(sClause.getOperator());
                                        break;
                                }
                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                            else if (sClause.getProperty().equalsIgnoreCase("torlemex:mood"))
                            {
                                search += connector + "mood" + selectionOperator(sClause.getOperator());
                                tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                            }
                        }
                        else
                        {
                            // Artist or creator clause
                            switch (searchState.getSearchType())
                            {
                                case ARTIST_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case ALBUM_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case TRACK_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case VIDEO_SEARCH:
                                    search += connector + "artist" + selectionOperator(sClause.getOperator());
                                    break;

                                case IMAGE_SEARCH:
                                    break;

                                case PLAYLIST_SEARCH:
                                    break;

                                case GENRE_SEARCH:
                                    break;

                                default:
                                    break;
                            }

                            tagSearchArray.add(wrapLikePattern(sClause.getOperator(), sClause.getValue()));
                        }
                    }

                    final SearchClause tmpClause = sClause.getNext();

                    // We need a logical connection between sub expressions if this is not the last expression
                    if (tmpClause != null)
                    {
                        final String logicalOperator = logicalOperator(sClause.getConnector());
                        if (logicalOperator == null)
                        {
                            // Could be missing or unknown if this clause was not parsed properly
                            break;
                        } 
                        else
                        {
                            connector = " " + logicalOperator + " ";
                        }
                    }
                    sClause = tmpClause;
                }
            }
            else
            {
                // For certain search types no search clause will be specified, set up something sensible here
                switch (searchState.getSearchType())
                {
                    case ARTIST_SEARCH:
                    case ALBUM_SEARCH:
                    case TRACK_SEARCH:
                    case VIDEO_SEARCH:
                    case IMAGE_SEARCH:
                    case PLAYLIST_SEARCH:
                    case BOOKMARK_SEARCH:
                    case MOOD_SEARCH:
                        search = null;
                        break;

                    case GENRE_SEARCH:
                        search = " _id in (select genre_id from audio_genres_map where audio_id in (select _id from audio_meta where is_music != 0))";
                        break;

                    default:
                        break;
                }
            }

            // Generate the argument tag array in the correct order... 
            String[] argTags = null;
            int count2 = 0;
            if ((search != null) && !search.isEmpty())
            {
                // Use search string
                argTags = new String[tagSearchArray.size()];
                for (final String strTag : tagSearchArray)
                {
                    argTags[count2] = strTag;
                    Log.v("PrvContentDirectory", "strTag: " + strTag);
                    count2++;
                }
            }
            else if ((genreSearch != null) && !genreSearch.isEmpty())
            {
                // Use genre search string
                argTags = new String[genreSearchArray.size()];
                for (final String strTag : genreSearchArray)
                {
                    argTags[count2] = strTag;
                    Log.v("PrvContentDirectory", "genreTag: " + strTag);
                    count2++;
                }
            }
            else
            {
                // No search string
                argTags = null;
            }

            tagSearch = search;
            Log.v("PrvContentDirectory", "TagSearch: " + tagSearch);

            switch (searchState.getSearchType())
            {
                case ARTIST_SEARCH:
                    final BrowseResult browseArtistResult = listArtists(null, startIndex, requestedCount, tagSearch, argTags, "artist", invocation.getClientAddress(), address);
                    result = browseArtistResult.getResult();
                    count = browseArtistResult.getNumberReturned();
                    totalMatches = browseArtistResult.getTotalMatches();
                    break;

                case ALBUM_SEARCH:
                    if (sortCriteria.contains("dc:title")) {
                        outputSort = "album";
                    } else if (sortCriteria.contains("upnp:artist")) {
                        outputSort = "artist";
                    }

                    BrowseResult browseAlbumResult = null;
                    if ((tagSearch != null) && tagSearch.contains("album_artist"))
                    {
                        browseAlbumResult = listAlbumArtistAlbums(null, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);
                    }
                    else
                    {
                        if((tagSearch != null) && tagSearch.contains("artist"))
                        {
                            final Cursor c = queryArtists(tagSearch, argTags, null);
                            long artistId = -1;
                            if (c != null) {
                                if (c.moveToFirst()) {
                                    artistId = c.getLong(c.getColumnIndexOrThrow("_id"));
                                }
                                c.close();
                            }
                            browseAlbumResult = listAlbumsByArtist(null, artistId, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);

                        } else if((genreSearch != null) && genreSearch.contains("name"))
                        {
                            browseAlbumResult = listGenreAlbums(null, startIndex, requestedCount, genreSearch,  argTags, outputSort, invocation.getClientAddress(), address);
                        } else {
                            browseAlbumResult = listAlbums(null, startIndex, requestedCount, tagSearch, argTags, outputSort, invocation.getClientAddress(), address);
                        }
                    }
                    result = browseAlbumResult.getResult();
                    count = browseAlbumResult.getNumberReturned();
                    totalMatches = browseAlbumResult.getTotalMatches();

                    break;

                case VIDEO_SEARCH:
                    final BrowseResult browseVideoResult = listVideos(null, startIndex, requestedCount, tagSearch, argTags,
                            sortCriteria.contains("torlemex:date") ? "date_added DESC" : "title",
                            invocation.getClientAddress(), address);
                    result = browseVideoResult.getResult();
                    count = browseVideoResult.getNumberReturned();
                    totalMatches = browseVideoResult.getTotalMatches();
                    break;

                case TRACK_SEARCH:
                    if (sortCriteria.contains("dc:title")) {
                        trackSort = "title";
                    } else if (sortCriteria.contains("upnp:artist")) {
                        trackSort = "artist";
                    } else if (sortCriteria.contains("torlemex:date")) {
                        trackSort = "date_added DESC";
                    } else {
                        trackSort = outputSort;
                    }
                    if (idSearch == null)
                    {
                        if (((tagSearch == null) || tagSearch.isEmpty()) && ((genreSearch != null) && !genreSearch.isEmpty()))
                        {
                            final BrowseResult browseTrackResult = listGenreTracks(idSearch, startIndex, requestedCount, getGenreId(argTags),  -1, sortCriteria.contains("torlemex:random"), invocation.getClientAddress(), address);
                            result = browseTrackResult.getResult();
                            count = browseTrackResult.getNumberReturned();
                            totalMatches = browseTrackResult.getTotalMatches();
                        } else {
                            final BrowseResult browseTrackResult = listTracks(refIdOnly ? "Mu/Tr" : null, startIndex, requestedCount, true, tagSearch, argTags, trackSort, refIdOnly, sortCriteria.contains("torlemex:random"),
                                    invocation.getClientAddress(), address);
                            result = browseTrackResult.getResult();
                            count = browseTrackResult.getNumberReturned();
                            totalMatches = browseTrackResult.getTotalMatches();
                        }
                    }
                    else
                    {
                        Log.v("PrvContentDirectory", "List tracks, parent: " + idSearch);
                        final BrowseResult browseTrackResult = listAlbumTracks(null, startIndex, requestedCount, Long.valueOf(idSearch),  -1, address);
                        result = browseTrackResult.getResult();
                        count = browseTrackResult.getNumberReturned();
                        totalMatches = browseTrackResult.getTotalMatches();
                    }
                    break;

                case IMAGE_SEARCH:
                    final BrowseResult browseImageResult = listPictures(null, startIndex, requestedCount, tagSearch, argTags, "title", invocation.getClientAddress(), address);
                    result = browseImageResult.getResult();
                    count = browseImageResult.getNumberReturned();
                    totalMatches = browseImageResult.getTotalMatches();
                    break;

                case PLAYLIST_SEARCH:
                    final BrowseResult browsePlaylistResult = listPlaylists(null, startIndex, requestedCount, tagSearch, argTags, "title", invocation.getClientAddress(), address);
                    result = browsePlaylistResult.getResult();
                    count = browsePlaylistResult.getNumberReturned();
                    totalMatches = browsePlaylistResult.getTotalMatches();
                    break;

                case GENRE_SEARCH:
                    final BrowseResult browseGenreResult =listGenres(null, startIndex, requestedCount, genreSearch,  argTags, "name", invocation.getClientAddress());
                    result = browseGenreResult.getResult();
                    count = browseGenreResult.getNumberReturned();
                    totalMatches = browseGenreResult.getTotalMatches();
                    break;

                case BOOKMARK_SEARCH:
                    final BrowseResult browseBookmarkResult =browseCategory(argTags[0], startIndex, requestedCount,argTags[1]);
                    result = browseBookmarkResult.getResult();
                    count = browseBookmarkResult.getNumberReturned();
                    totalMatches = browseBookmarkResult.getTotalMatches();
                    break;

                case MOOD_SEARCH:
                    final BrowseResult browseMoodResult =listMoodTracks(startIndex, requestedCount, argTags[0], invocation.getClientAddress(), address);
                    result = browseMoodResult.getResult();
                    count = browseMoodResult.getNumberReturned();
                    totalMatches = browseMoodResult.getTotalMatches();
                    break;

                default:
                    break;
            }
        }
        else
        {
            result = "";
            Log.v("PrvContentDirectory", "Nothing to search...: ");
        }

        StandbyManager.checkStandby();

        return new DvProviderUpnpOrgContentDirectory1.Search("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "" +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" "
                + "xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" "
                + "xmlns:torlemex=\"urn:schemas-torlemex-com:metadata-1-0/\">"
                + result
                + "</DIDL-Lite>", count, totalMatches, 0);
    }

    @Override
    public void update(final Observable observable, final Object o) {
        final PlayerEvent2 evt = (PlayerEvent2) o;
        switch (evt.getType()) {
            case EVENTUPDATESYSTEMID:
                updateSystemId((PlaybackEvent) evt);
                break;
            default:
                break;
        }
    }
}
