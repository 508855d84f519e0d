/*
 * Feeds media items to a ListView or GridView and also serves as their fast-scroll section index.
 * getView inflates a list row or a grid cell and tags its more button with the position for the
 * shared click handler; bindView then fills the title, artwork, subtitle and badges according to
 * the current display type. rebuildIndex scans titles in list order and records the first position
 * of each initial or article-adjusted key in sectionStartIndexes. buildSections turns those
 * entries into sorted labels and position ranges. sections and sectionLabels are only set by
 * rebuildIndex, and keys that arrive out of order discard the index, so items should already be
 * sorted by title.
 */
package com.torlemex.musicbox.MediaView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torlemex.musicbox.MediaQuery.MediaQueryAsyncHandler;
import com.torlemex.musicbox.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import image.ImageLoader;

public class MediaGridAdapter extends BaseAdapter implements SectionIndexer {

    private String logTag = "MediaGridAdapter";
    private List<MediaItem> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Maps each section key to the position of its first item. Insertion order is kept so that
     * rebuildIndex can check the keys arrived in sorted order.
     */
    private LinkedHashMap<String, Integer> sectionStartIndexes;
    /**
     * Holds the position ranges built by buildSections, one for each entry in sectionLabels and in
     * the same order.
     */
    private List<SectionRange> sections;
    private String[] sectionLabels;
    /**
     * Holds the last section found by getSectionForPosition, which is returned again when no range
     * matches.
     */
    private int currentSectionIndex;

    private MediaItemClickListener onItemClickListener = null; // Listener to handle click on the item
    /**
     * Picks the branch of bindView that fills a row. setSortMode changes it without rebuilding the
     * index.
     */
    private MediaGridFragment.DisplayType sortMode;

    /**
     * Every row shares this handler. It reads the Integer position that getView stored on the
     * button and does nothing when no listener is set.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();//Get position of the item from the tag.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, position);//Pass the click event with the position identifier to the listener.
            }
        }
    };

    public MediaGridAdapter(Context context, ArrayList<MediaItem> items, int wsType, MediaGridFragment.DisplayType paramDisplayType) {
        inflater = LayoutInflater.from(context);
        this.sortMode = paramDisplayType;
        this.items = items;
        this.context = context;
        String al = context.getString(R.string.alphabet);
        // The alphabet string resource supplies the starting labels, and the array created here is
        // replaced by the split result. buildSections replaces the labels again once an index is
        // built.
        sectionLabels = new String[al.length()];
        sectionLabels = al.split("");
        currentSectionIndex = 0;

        sectionStartIndexes = new LinkedHashMap<String, Integer>();

        // A null or empty list gets no index, so sections stays null until rebuildIndex is called.
        if ((items != null) && !(items.isEmpty()))
            rebuildIndex(items.size());
    }
    private void buildSections() {

        // This is only a guard: rebuildIndex always leaves at least one key before calling here.
        if (sectionStartIndexes.isEmpty()) {
            return;
        }

        List<String> keyList = new ArrayList<String>(sectionStartIndexes.keySet());
        // Keys sort in plain String order, so a space comes before digits, digits before uppercase
        // letters, and uppercase before lowercase. Labels and ranges both follow this order.
        Collections.sort(keyList);
        sectionLabels = new String[keyList.size()];
        keyList.toArray(sectionLabels);


        //Build map of section start and end ranges.
        sections = new ArrayList<SectionRange>(sectionStartIndexes.keySet().size());

        int i = 0;
        while (i < keyList.size()) {
            int startPos = sectionStartIndexes.get(keyList.get(i));
            int endPos;
            // Each range ends one before the next key's start. The last range ends at getCount(),
            // or at its own start if that lies past the count. Example: keys A at 0, B at 3 and C
            // at 7 over 10 items give A 0..2, B 3..6 and C 7..10.
            if (i + 1 < keyList.size())
                endPos = sectionStartIndexes.get(keyList.get(i + 1)) - 1; //Start of next section start -1
            else
                if (getCount() < startPos) // If this section items less than startPos, then endPos = startPos, else endPos = getCount();
                    endPos = startPos;
                else
                    endPos = getCount();

            String label = keyList.get(i);
            SectionRange s = new SectionRange(startPos, endPos, label);
            sections.add(s);
            i++;
        }
    }
    @SuppressLint("DefaultLocale")
    private String getIndexKey(String name)
    {
        // Uppercasing uses the device's default locale, which is what the suppressed lint warning
        // is about, so the keys can depend on the device language.
        String uppercase = name.toUpperCase();

        String initialChar;
        // A title that starts with THE, A or AN followed by a space is keyed by the whole article,
        // including the space; any other title is keyed by its first character. Example: The
        // Beatles gives THE plus a space, and Abba gives A. The name must not be empty.
        if (uppercase.startsWith(ArticlePrefixes.THE_PREFIX) ||
                uppercase.startsWith(ArticlePrefixes.A_PREFIX) ||
                uppercase.startsWith(ArticlePrefixes.AN_PREFIX))
        {
            int prefixLen;
            if  (uppercase.startsWith(ArticlePrefixes.THE_PREFIX))
                prefixLen = 4; // THE
            else if (uppercase.startsWith(ArticlePrefixes.AN_PREFIX))
                prefixLen = 3; // AN
            else
                prefixLen = 2; // A

            initialChar = uppercase.substring(0, prefixLen);
        }
        else
            initialChar = uppercase.substring(0, 1);

        return initialChar;
    }

    @SuppressLint("DefaultLocale")
    private String getArticleInitial (String indexKey, String title)
    {
        String article;
        // Returns the uppercased character right after the article, located with indexOf in the
        // title, or an empty string for a key that is not an article. Example: the THE key with
        // The Beatles gives B. At least one character must follow the article for substring to
        // succeed.
        String uppercase = title.toUpperCase();
        if (ArticlePrefixes.THE_PREFIX.equals(indexKey))
            article = uppercase.substring(uppercase.indexOf(ArticlePrefixes.THE_PREFIX)+4, uppercase.indexOf(ArticlePrefixes.THE_PREFIX)+4+1);
        else if (ArticlePrefixes.A_PREFIX.equals(indexKey))
            article = uppercase.substring(uppercase.indexOf(ArticlePrefixes.A_PREFIX)+2, uppercase.indexOf(ArticlePrefixes.A_PREFIX)+2+1);
        else if (ArticlePrefixes.AN_PREFIX.equals(indexKey))
            article = uppercase.substring(uppercase.indexOf(ArticlePrefixes.AN_PREFIX)+3, uppercase.indexOf(ArticlePrefixes.AN_PREFIX)+3+1);
        else
            article = "";

        return article;
    }


    /**
     * Holds the three article keys, each ending in a space, and the result codes returned by
     * classifyKey. CLASS_NONE marks an article key that has not been classified yet.
     */
    private static class ArticlePrefixes {
        public static final int CLASS_NONE = 0;
        public static final int CLASS_DIGIT = 1;
        public static final int CLASS_EXACT = 2;
        public static final int CLASS_PREFIX = 3;
        public static final int CLASS_INITIAL = 4;
        public static final int CLASS_ORDERED = 5;

        public static final String THE_PREFIX = "THE ";
        public static final String A_PREFIX = "A ";
        public static final String AN_PREFIX = "AN ";

        public static boolean isArticle(String key) {
            if (key.equals(THE_PREFIX) || key.equals(A_PREFIX) || key.equals(AN_PREFIX)) {
                return true;
            }
            else
                return false;
        }
    }
    /**
     * Decides how an article title is indexed by comparing it with lastKey, the key inserted just
     * before the article key. The checks run in order: a digit key, then a prefix, then an exact
     * letter match, then letter order.
     */
    private int classifyKey(String lastKey, String indexKey, String title)
    {
        // Previous key starts with a digit
        if (Character.isDigit(lastKey.charAt(0)))
            return ArticlePrefixes.CLASS_DIGIT;

        // Prefix example: lastKey A with the key AN or A (each with its space) counts as a prefix,
        // as does T with THE. Exact example: lastKey B with The Beatles matches, because an
        // existing B section already covers the title.
        String article = getArticleInitial(indexKey, title);

        // Article key continues the previous key
        if (indexKey.startsWith(lastKey))
            return ArticlePrefixes.CLASS_PREFIX;

        // Previous key is the letter following the article
        if (lastKey.equalsIgnoreCase(article))
            return ArticlePrefixes.CLASS_EXACT;

        // Letter following the article sorts after the previous key
        int dif = article.charAt(0) - lastKey.charAt(0);
        // Example: lastKey M with The Zombies gives Z minus M, which is positive, so the result is
        // ORDERED. lastKey S with The Beatles gives a negative difference, so the result is
        // INITIAL.
        if (dif >= 1)
            return ArticlePrefixes.CLASS_ORDERED;

        return ArticlePrefixes.CLASS_INITIAL;
    }

    /**
     * Holds one section's first and last positions and its label, as built by buildSections.
     */
    private class SectionRange {
        private int start;
        private int end;
        private String label;

        public SectionRange(int startPos, int endPos, String label) {
            super();
            this.start = startPos;
            this.label = label;
            this.end = endPos;
        }



        public String getLabel() {
            return label;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }
    /**
     * Describes how long before now a date lies, using the largest unit that fits, with whole
     * numbers from integer division. A date that is not before now reads as recently.
     */
    private String getTimeAgo(Date itemDate) {
        long milliseconds;
        long seconds;
        long minutes;
        long hours;
        long days;

        Date now = Calendar.getInstance().getTime();
        if (itemDate.before(now)) {
            milliseconds = now.getTime() - itemDate.getTime();
            seconds = milliseconds / 1000;
            minutes = seconds / 60;
            hours = minutes / 60;
            days = hours / 24;

            // Zero or one minute both give the singular text. Ninety minutes gives hours of 1 and
            // so returns hour_ago.
            if (minutes <= 1)
                return context.getString(R.string.minute_ago);

            if (minutes < 60)
                return context.getString(R.string.minutes_ago, minutes);


            if (hours <= 1)
                return context.getString(R.string.hour_ago);

            if (hours < 24)
                return context.getString(R.string.hours_ago, hours);


            if (days <= 1)
                return context.getString(R.string.day_ago);

            if (days < 7)
                return context.getString(R.string.days_ago, days);


            // Weeks are days divided by 7 and months are days divided by 30. Example: 20 days
            // gives 2 weeks, while 28 days gives days/7 of 4 and days/30 of 0, so it returns
            // month_ago; 40 days also returns month_ago.
            if (days/7 <= 1)
                return context.getString(R.string.week_ago);

            if (days/7  < 4)
                return context.getString(R.string.weeks_ago, days/7);


            if (days/30 <= 1)
                return context.getString(R.string.month_ago);

            if (days/30 < 12)
                return context.getString(R.string.months_ago,days/30);


            // Example: 400 days gives days/365 of 1, so year_ago; 800 days gives 2 years.
            if (days/365 <= 1)
                return context.getString(R.string.year_ago);

            return context.getString(R.string.years_ago, days/365);

        } else {
            return context.getString(R.string.recently);
        }

    }
    /**
     * Example: 12 gives the count, a space and the plural track text. Only exactly 1 uses the
     * singular text.
     */
    private String formatTrackCount(int trackCount) {
        if (trackCount == 1)
            return "1 " + context.getResources().getString(R.string.misc_track);
        else
            return  trackCount + " " + context.getResources().getString(R.string.misc_tracks);
    }


    /**
     * Only ever shows the icon; hiding it is left to the reset at the start of bindView. The flag
     * depends on the item type: compilation for albums, explicit for tracks and watched for
     * videos. Grid cells pass a null icon and are skipped.
     */
    private void showExplicitIndicator(ImageView explicitIcon, MediaItem item)
    {
        if (explicitIcon != null)
        {
            boolean explicit = false;
            if (item instanceof AlbumItem)
                explicit = ((AlbumItem) item).isCompilation();
            else if (item instanceof TrackItem)
                explicit = ((TrackItem) item).isExplicit();
            else if (item instanceof VideoItem)
                explicit = ((VideoItem) item).isWatched();

            if (explicit)
                explicitIcon.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows a badge only for tracks, and only when MediaMenuHelper returns one. Otherwise the
     * label keeps the hidden state bindView gave it. Grid cells pass null.
     */
    private void showAudioInfo(TextView tv, MediaItem item)
    {
        if (tv != null)
        {
            String badge = null;
            if (item instanceof TrackItem)
                badge = MediaMenuHelper.getTrackBadge((TrackItem) item);

            if (badge != null)
            {
                tv.setVisibility(View.VISIBLE);
                tv.setText(badge);
            }
        }
    }

    private void bindView(View view, MediaItem si, int position) {
        MediaListViewHolder holder = (MediaListViewHolder) view.getTag();
        String title = null;
        int fallbackResId = R.drawable.browse_folder_icon;

        // Views are reused, so every optional widget is reset first: the subtitle, explicit icon
        // and extra label are hidden and the more button is shown.
        holder.subtitleLabel.setVisibility(View.GONE);
        holder.moreButton.setVisibility(View.VISIBLE);

        if (holder.explicitIcon != null)
            holder.explicitIcon.setVisibility(View.GONE);
        if (holder.extraLabel != null)
            holder.extraLabel.setVisibility(View.GONE);

        String artURL = null;

        // Several cases fall through: container into channel, album into artist and then playlist,
        // and video into track.
        switch (sortMode) {
            case BROWSE:
            case BROWSE_VIDEO:
            case BROWSE_IMAGE:
                artURL = si.getPreviewUri();
                title = si.getParentId();

                // In browse modes the item's own type chooses the fallback image and any extras.
                switch (si.getType())
                {
                    case MEDIA_ITEM_ARTIST:
                        fallbackResId = R.drawable.artist;
                        break;
                    case MEDIA_ITEM_CONTAINER:
                        // Only containers of a local service keep the more button
                        String containerId = si.getItemId();
                        // A container whose id is not a local service loses the more button, while
                        // a null id keeps it. This case then falls through to the channel case.
                        if (containerId != null && !MediaQueryAsyncHandler.isLocalService(containerId))
                            holder.moreButton.setVisibility(View.GONE);
                    case MEDIA_ITEM_CHANNEL:
                        // This expects a non-null preview URI; an empty one is replaced by the
                        // resource name.
                        if (artURL.isEmpty())
                            artURL = si.getResourceName();
                        break;
                    case MEDIA_ITEM_ALBUM:
                        showExplicitIndicator(holder.explicitIcon, si);
                        fallbackResId = R.drawable.album;
                        break;
                    case MEDIA_ITEM_IMAGE:
                        if (artURL.isEmpty())
                            artURL = si.getResourceName();

                        fallbackResId = R.drawable.image;
                        break;
                    case MEDIA_ITEM_VIDEO:
                        showExplicitIndicator(holder.explicitIcon, si);

                        VideoItem videoItem = (VideoItem) si;
                        // Only videos with a release date get a subtitle. It shows their relative
                        // age from getTimeAgo in smaller, grey text.
                        if (videoItem.getReleaseDate() != null) {
                            holder.subtitleLabel.setVisibility(View.VISIBLE);
                            holder.subtitleLabel.setText(getTimeAgo(videoItem.getReleaseDate()));
                            holder.subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimension(R.dimen.smaller_text_size));
                            holder.subtitleLabel.setTextColor(view.getContext().getResources().getColor(R.color.highresaudio_light_grey));
                        }

                        fallbackResId = R.drawable.movie;
                        break;
                    case MEDIA_ITEM_TRACK:
                        showExplicitIndicator(holder.explicitIcon, si);
                        showAudioInfo(holder.extraLabel, si);
                        fallbackResId = R.drawable.album;
                        break;
                    case MEDIA_ITEM_PLAYLIST:
                        if (si instanceof PlaylistItem) {
                            if (((PlaylistItem) si).getTrackCount() > 0) {
                                holder.subtitleLabel.setVisibility(View.VISIBLE);
                                holder.subtitleLabel.setText(formatTrackCount(((PlaylistItem) si).getTrackCount()));

                            }
                        }
                        fallbackResId = R.drawable.album;
                        break;
                    default:
                        // An unhandled type shows Unknown with no artwork URL, so the album
                        // fallback image is used.
                        title = null;
                        artURL = null;
                        fallbackResId = R.drawable.album;
                        break;
                }
                break;

            case ALBUM:
                showExplicitIndicator(holder.explicitIcon, si);

            case ARTISTRELATED:
            case ARTIST:
                // ALBUM falls through to here and gets the album image, while the artist modes get
                // the artist image. All of them continue into the playlist case for title and
                // artwork.
                fallbackResId = (sortMode == MediaGridFragment.DisplayType.ALBUM) ? R.drawable.album : R.drawable.artist;
            case PLAYLIST:
                title = si.getParentId();

                artURL = si.getPreviewUri();

                // Playlist mode replaces whatever fallback image was chosen above.
                if (sortMode == MediaGridFragment.DisplayType.PLAYLIST)
                    fallbackResId = R.drawable.playlist;
                break;
            case ARTISTTRACKS:
                title = si.getParentId();
                artURL = si.getPreviewUri();
                showExplicitIndicator(holder.explicitIcon, si);
                fallbackResId = R.drawable.album;
                break;
            case ARTISTALBUM:
            case GENREALBUM:
                title = si.getParentId();
                artURL = si.getPreviewUri();
                // Only an AlbumItem carries a track count. Any other type is logged and shown
                // without a subtitle.
                if (si instanceof AlbumItem) {
                    if (((AlbumItem) si).getTrackCount() > 0) {
                        holder.subtitleLabel.setVisibility(View.VISIBLE);
                        holder.subtitleLabel.setText(formatTrackCount(((AlbumItem) si).getTrackCount()));
                    }
                }
                else
                    Log.w(logTag, "showDetail: GENREALBUM/ARTISTALBUM item not MediaItemAlbum, " + si.getClass().getSimpleName());

                showExplicitIndicator(holder.explicitIcon, si);
                fallbackResId = R.drawable.album;
                break;
            case GENRE:
                title = si.getParentId();
                if (si instanceof GenreItem) {
                    if (((GenreItem) si).getTrackCount() > 0) {
                        holder.subtitleLabel.setVisibility(View.VISIBLE);
                        holder.subtitleLabel.setText(formatTrackCount(((GenreItem) si).getTrackCount()));
                    }
                }
                else
                    Log.w(logTag, "showDetail: GENRE item not MediaItemGenre, " + si.getClass().getSimpleName());

                // Genres never load artwork, so the folder fallback set at the top is shown.
                artURL = null;
                break;
            case VIDEO:
                showExplicitIndicator(holder.explicitIcon, si);
            case TRACK:
            default:
                title = si.getParentId();
                artURL = si.getPreviewUri();

                // Only TRACK gets the album image and audio badges. VIDEO, which falls through,
                // and any mode not matched above get the movie image.
                if (sortMode == MediaGridFragment.DisplayType.TRACK) {
                    fallbackResId = R.drawable.album;
                    showExplicitIndicator(holder.explicitIcon, si);
                    showAudioInfo(holder.extraLabel, si);
                }
                else
                    fallbackResId = R.drawable.movie;
                break;
        }

        if (title == null) {
            title = "Unknown";
        }
        holder.titleLabel.setText(title);
        ImageLoader.loadImage(holder.artwork, artURL, fallbackResId);
    }

    /**
     * Rebuilds the section index from scratch over every item; addIndex is only clamped to the
     * list size and logged when larger. Each key keeps the position of its first item, and keys
     * that arrive out of order discard the index, so titles are expected to be sorted.
     */
    @SuppressLint("DefaultLocale")
    //Adding sections to the Hashmap, make sure items are sorted.
    public void rebuildIndex(long addIndex) {

        if (addIndex > items.size()) {
            Log.v(logTag, "addIndex: Count (" + addIndex + ") > size (" + items.size() + ")");
            addIndex = items.size();
        }

        // Clearing removes keys from earlier calls, so a shorter or reordered list leaves none
        // behind.
        sectionStartIndexes.clear(); //Clear the current indexes.
        String lastKey = "";

        for (int i = 0; i < items.size(); i++) {

            String title = items.get(i).getParentId();
            // An item with no title gets no key, and it belongs to whichever section starts before
            // it.
            if (title == null || title.isEmpty())
                continue;

            String indexKey = null;
            //Check title starts with alphanumeric
            if (Character.isLetterOrDigit(title.charAt(0))) {
                indexKey = getIndexKey(title);
            }

            // Only the first item with a given key records its start; later items with that key
            // already fall inside that section.
            if (indexKey != null && sectionStartIndexes.containsKey(indexKey))// Ignore items with starting char of existing indexKeys
                continue;

            if (indexKey != null) { //Key does not exist add it.
                // Article keys are inserted as well, so the walk below can find them along with
                // the key inserted just before them.
                sectionStartIndexes.put(indexKey, i);

                if (ArticlePrefixes.isArticle(indexKey)) {

                    // Check indexing cases
                    int classify = ArticlePrefixes.CLASS_NONE;

                    // Start with the first key
                    Set<String> keys = sectionStartIndexes.keySet();
                    // Walks the keys in insertion order, remembering the previous one, until it
                    // reaches the article key. If the article key is the very first key, it is
                    // consumed here as lastKey and the loop never matches it. classify then stays
                    // NONE and no section is added for that title.
                    Iterator<String> keysIterator = keys.iterator();
                    if (keysIterator.hasNext())
                        lastKey = keysIterator.next();

                    // Classify against the key preceding the article key
                    while (keysIterator.hasNext() && ArticlePrefixes.CLASS_NONE == classify) {
                        String curKey = keysIterator.next();

                        if (curKey.equalsIgnoreCase(indexKey))
                            classify = classifyKey(lastKey, indexKey, title);
                        else
                            lastKey = curKey;
                    }

                    // Article keys are never kept as sections
                    sectionStartIndexes.remove(indexKey);

                    // Only ORDERED, DIGIT and INITIAL add a key. PREFIX and EXACT rely on a
                    // section that already exists.
                    switch (classify) {
                        case ArticlePrefixes.CLASS_ORDERED:
                            // Add a placeholder character for the article
                            String articleIndex = getArticleInitial(indexKey, title);
                            // Example: The Zombies after M adds Z at this position, unless Z
                            // already exists.
                            if (!sectionStartIndexes.containsKey(articleIndex)) {
                                // The items are sorted, so it's always the first
                                sectionStartIndexes.put(articleIndex, i);
                            }
                            break;

                        case ArticlePrefixes.CLASS_DIGIT:
                        case ArticlePrefixes.CLASS_INITIAL:
                            // Index by the first character of the title
                            String initialChar = title.substring(0, 1);
                            // Uses the title's first character in its own case, for example T for
                            // The Beatles.
                            if ((initialChar != null) & !sectionStartIndexes.containsKey(initialChar)) {
                                // The items are sorted, so it's always the first
                                sectionStartIndexes.put(initialChar, i);
                            }
                            break;

                        default:
                            break;
                    }
                }

            }

        }
        // Keys must be in sorted order, otherwise the index is dropped
        String lastSectionName = "";
        // LinkedHashMap iterates in insertion order. Any key that is smaller in String order than
        // the one before it clears the whole index. Example: B inserted before A, because the list
        // was not sorted by title, clears both.
        for (String sectionName : sectionStartIndexes.keySet()) {
            if (sectionName.compareTo(lastSectionName) < 0) {
                sectionStartIndexes.clear();
                break;
            }

            lastSectionName = sectionName;
        }

        //Add empty index if none
        if (sectionStartIndexes.isEmpty()) {
            // Makes sure buildSections gets at least one key, which gives a single section
            // starting at 0.
            sectionStartIndexes.put(" ", 0);
        }

        //Call buildSections to build sections from the indexes.
        buildSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Before any index exists, the section number is returned unchanged.
        if (sections == null)
            return sectionIndex;

        // After buildSections, sections and sectionLabels have the same length, so this clamps to
        // the last section. Example: 7 with five sections gives 4.
        if (sectionIndex >= sectionLabels.length)
            sectionIndex = sectionLabels.length - 1;

        return sections.get(sectionIndex).getStart();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getSectionForPosition(int curPosition) {

        // Before any index exists, the position is returned unchanged.
        if (sections == null)
            return curPosition;

        // Set to last item in the list
        if (curPosition  >= items.size()) {
            // Positions past the end use the last item. An empty list makes this -1, which matches
            // the first range through the before-start test.
            curPosition  = items.size() - 1;
        }

        for (SectionRange section : sections) {
            int sectionStartPos = section.getStart();
            int sectionEndPos = section.getEnd();

            // Ranges are checked in order, and the first one that contains the position or starts
            // after it wins. Example with A 0..2, B 3..6 and C 7..10: position 5 gives 1. If the
            // first key starts at 2, position 0 gives 0.
            if ((curPosition >= sectionStartPos && curPosition <= sectionEndPos) || (curPosition <  sectionStartPos)) {
                currentSectionIndex = sections.indexOf(section);
                break;
            }
        }
        return currentSectionIndex;
    }

    @Override
    public Object[] getSections() {
        // Null until rebuildIndex has run; after that it returns the sorted key labels.
        if (sections == null)
            return null;
        return sectionLabels;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        MediaListViewHolder holder = null;
        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {

            // A ListView parent gets list rows with badge views; any other parent gets grid cells.
            // Grid cells leave the extra label and explicit icon null, so bindView skips them.
            if (parent instanceof ListView) {
                view = inflater.inflate(R.layout.media_view_listview_item, parent, false);
                holder = new MediaListViewHolder();
                holder.titleLabel = (TextView) view.findViewById(R.id.listview_media_label1);
                holder.subtitleLabel = (TextView) view.findViewById(R.id.listview_media_label2);
                holder.artwork = (ImageView) view.findViewById(R.id.listview_media_image);
                holder.moreButton = (ImageView) view.findViewById(R.id.listview_media_more);
                holder.extraLabel = (TextView) view.findViewById(R.id.listview_stream_extra);
                holder.explicitIcon = (ImageView) view.findViewById(R.id.listview_media_explicit);


                view.setTag(holder);

            } else  { // GridView
                view = inflater.inflate(R.layout.media_view_gridview_item, parent, false);
                holder = new MediaListViewHolder();
                holder.titleLabel = (TextView) view.findViewById(R.id.gridview_media_label1);
                holder.subtitleLabel = (TextView) view.findViewById(R.id.gridview_media_label2);
                holder.artwork = (ImageView) view.findViewById(R.id.gridview_media_image);
                holder.moreButton = (ImageView) view.findViewById(R.id.gridview_media_more);
                holder.extraLabel = null;
                holder.explicitIcon = null;

                view.setTag(holder);
            }

            // The listener is attached once per inflated view, and reused views keep it.
            holder.moreButton.setOnClickListener(onClickListener);

        } else {
            holder = (MediaListViewHolder) view.getTag();
        }

        // The tag is set again on each bind, because a reused view still carries its old position.
        holder.moreButton.setTag(position);//Set the position identifier for this item

        MediaItem item = getItem(position);
        bindView(view, item, position);

        return view;

    }

    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    public void setSortMode(MediaGridFragment.DisplayType paramDisplayType) {
        sortMode =  paramDisplayType;
    }

    public void setOnItemClickListener(MediaItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the child views found once at inflation; the holder is stored as the row view's tag.
     */
    public class MediaListViewHolder {
        TextView titleLabel;
        TextView subtitleLabel;
        ImageView artwork;
        ImageView moreButton;
        TextView extraLabel;
        ImageView explicitIcon;

    }

    public interface MediaItemClickListener{
        void onItemClick(View v, int position);
    }
}
