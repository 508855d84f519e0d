/*
 * Supplies a pager with one PagedImageFragment per image item, building each page's argument
 * bundle from that item. For each page it picks the URI of the first resource whose protocol info
 * contains JPEG_MED, falling back to the item's resource name, and passes that URL together with
 * the page's position so the page can report clicks back to its parent.
 */
package com.torlemex.musicbox.MediaView;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torlemex.musicbox.TabsPagerAdapter;
import com.torlemex.musicbox.UpnpMedia.MediaResource;

import java.util.ArrayList;

public class PhotoPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
{
    private static final String TAG = "PhotoPagerAdapter";

    private ArrayList<MediaItem> items;
    private Fragment parentFragment;
    private MediaItem currentItem;

    public PhotoPagerAdapter(FragmentManager fm, Fragment parentFragment, ArrayList<MediaItem> items)
    {
        super(fm);
        this.items = items;
        this.parentFragment = parentFragment;
    }

    /**
     * Every item must be an ImageItem or the cast throws.
     */
    private PagedImageFragment createFragment(MediaItem item, int position)
    {
        Bundle fragBundle = new Bundle();
        ImageItem imageItem = (ImageItem) item;
        fragBundle.putString("mediaImageSelected_id", imageItem.getItemId());
        fragBundle.putString("mediaImageSelected_name", imageItem.getParentId());

        Log.v(TAG, "Creating fragment for: "+imageItem.getParentId()+" position: "+position);

        // Default image url
        String url = imageItem.getResourceName();
        ArrayList<MediaResource> resources = imageItem.getResources();

        // search for MED image
        if(resources != null) {
            // With several matching resources the first one wins; with none, or a null resource
            // list, the resource name stays the URL.
            for (MediaResource res : resources) {
                // contains is called directly on the protocol info, so each resource must have
                // one.
                if (res.getProtocolInfo().contains("JPEG_MED")) {
                    url = res.getUri();
                    break;
                }
            }
        }

        fragBundle.putInt("MediaBreadCrumbs_FragmentType", TabsPagerAdapter.FragmentType.IMAGEVIEW.getValue());
        fragBundle.putInt("MediaGridView_DisplayType", MediaGridFragment.DisplayType.IMAGE.getValue());
        fragBundle.putString("MediaGridView_Title", imageItem.getParentId());
        // PagedImageFragment reads the id, name, image, title and position back from these keys.
        fragBundle.putString("mediaImageSelected_image", url);
        fragBundle.putString("MediaImageView_Title", imageItem.getParentId());
        fragBundle.putInt("MediaImagePager_position", position);

        PagedImageFragment fragment = PagedImageFragment.newInstance();
        fragment.setArguments(fragBundle);
        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        // currentItem holds only the item of the most recent getItem call, which need not be the
        // page on screen.
        currentItem = items.get(position);
        Log.v(TAG, "getItem: "+position+" Title: "+currentItem.getParentId());
        return createFragment(currentItem, position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    // Always report POSITION_NONE so pages are recreated on data changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
