/*
 * Robolectric tests that wire a SlidingTabLayout to a ViewPager through setViewPager and then
 * inspect the layout's first child as the tab strip. The first test checks that there is one tab
 * view per adapter page, each labelled with its page title, and that clicking a tab moves the
 * pager to that page. The second test checks that once a second pager replaces the first, page
 * changes on the first pager no longer change which tab is selected.
 */
package com.torlemex.musicbox.MediaView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    @Test
    public void oneTabPerPageAndATapSelectsItsPage() {
        // Three titles give getCount() == 3, so the strip should hold three tab views, and index 2
        // should carry "Tracks".
        final String[] titles = {"Artists", "Albums", "Tracks"};
        ViewPager pager = new ViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The page view is added to the container and returned as the page's key, because
                // isViewFromObject matches a view to its key by identity.
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(pager.getContext());
        tabs.setViewPager(pager);

        // The tab strip is taken to be the layout's child at index 0, and each of its children is
        // one tab.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Tracks", ((TextView) strip.getChildAt(2)).getText().toString());
        // Clicking the third tab should set the pager's current item to 2, which is the tab's
        // index.
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aReplacedPagerNoLongerMovesTheTabs() {
        ViewPager first = new ViewPager(RuntimeEnvironment.getApplication());
        ViewPager second = new ViewPager(first.getContext());
        // Both pagers get a three-page adapter that has no titles, so the tabs only have to exist
        // for the selection check below.
        for (ViewPager pager : new ViewPager[]{first, second})
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return 3;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });
        SlidingTabLayout tabs = new SlidingTabLayout(first.getContext());
        tabs.setViewPager(first);
        tabs.setViewPager(second);

        // The first pager is moved to page 2 after it has been replaced. The tabs still mark tab 0
        // as selected and not tab 2, so that pager's page changes are no longer followed.
        first.setCurrentItem(2);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertTrue(strip.getChildAt(0).isSelected());
        assertFalse(strip.getChildAt(2).isSelected());
    }
}
