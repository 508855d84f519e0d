/*
 * Turns TuneIn browse and search responses into flat lists of RadioItem and hands them to the
 * registered callback. browseCategory and browseItems both send their requests through one shared
 * TuneIn listener. Results from either call go to whichever callback is set when the response
 * arrives. A Category in a response is flattened one level: its own entry comes first, then each
 * direct child, all converted by toItem. A failed request delivers an empty list rather than no
 * call.
 */
package com.torlemex.musicbox.RadioConfigure;

import app.radio.Category;
import app.radio.Item;
import app.radio.Node;
import app.radio.Station;
import com.torlemex.musicbox.externalServices.TuneIn.TuneInClient;

import java.util.ArrayList;
import java.util.List;

public class RadioBrowser {
    private static final String TAG = "RadioBrowser";

    /**
     * Stays null until setCallback is called; responses that arrive while it is null are dropped.
     */
    private BrowseCallback callback = null;

    // called when items are retrieved
    public interface BrowseCallback {
        /**
         * The returned int is ignored by this class.
         */
        int onItemsLoaded( List<RadioItem> items);
    }

    private TuneInClient.TuneInCallback tuneInListener = new TuneInClient.TuneInCallback() {
        @Override
        public void onError(final Throwable t) {
            // Errors are reported as an empty list, so a callback cannot tell a failure apart from
            // a search with no results.
            if( callback != null ) {
                ArrayList<RadioItem> list = new ArrayList<>();
                callback.onItemsLoaded(list);
            }
        }

        @Override
        public void onSuccess(int status, final List<Node> children) {
            List<RadioItem> items = new ArrayList<>();
            // Only direct children of a Category are visited; anything nested deeper inside them
            // is not expanded.
            for (Node child : children) {
                if (child instanceof Category)
                    items.addAll(expandContainer((Category)child));
                else
                    items.add(toItem( child) );
            }
            if( callback != null ) {
                callback.onItemsLoaded(items);
            }
        }
    };

    /**
     * Item and Station get their own types; any other node, including a Category, becomes a header
     * with a null URL.
     */
    private RadioItem toItem( Node node) {
        RadioItem radioItem;
        if (node instanceof Item) {
            radioItem = new RadioItem(RadioItem.TYPE_LINK, node.getText(),
                ((Item) node).getUrl());
        } else if (node instanceof Station) {
            Station station = ((Station) node);
            radioItem = new RadioItem(RadioItem.TYPE_STATION,
                node.getText(), station.getUrl(), station.getImage(),
                station.getCurrentTrack(), station.getBitrate());
        } else {
            radioItem = new RadioItem(RadioItem.TYPE_HEADER, node.getText(), null);
        }
        return radioItem;
    }
    private List<RadioItem> expandContainer (Category container) {
        List<RadioItem> items = new ArrayList<>();
        // The container's own entry is added first so that it heads its children in the flat list.
        items.add( toItem( container));
        for (Node child: container.getChildren()) {
            items.add( toItem( child));
        }
        return items;
    }

    public void setCallback( BrowseCallback cb) {
        callback = cb;
    }

    public void browseCategory( String url) {
        TuneInClient.getInstance().fetchUrl(url, tuneInListener);
    }

    public void browseItems( String search) {
        TuneInClient.getInstance().search( search, tuneInListener);
    }

}
