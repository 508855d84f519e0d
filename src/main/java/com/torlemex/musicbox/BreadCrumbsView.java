/*
 * Shows a horizontal row of text views that mirrors the back stack of a fragment's child manager,
 * and lets the user pop that stack by tapping a crumb. setFragment and setTitles both lead to
 * updateCrumbs, which rebuilds the whole row. Back stack changes and reattaching to a window also
 * rebuild it. The view listens on the child manager and stops listening when it is detached from
 * its window or handed another fragment.
 */
package com.torlemex.musicbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The trail of a fragment's child back stack: the root title, then the bread crumb title of each
 * back stack entry. Tapping a crumb pops back to it; tapping the root pops everything.
 */
public class BreadCrumbsView extends LinearLayout implements FragmentManager.OnBackStackChangedListener
{
    private FragmentManager fragmentManager;
    private CharSequence title;
    private CharSequence shortTitle;

    public BreadCrumbsView(Context context)
    {
        this(context, null);
    }

    public BreadCrumbsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Follows the child back stack of this fragment. */
    public void setFragment(Fragment fragment)
    {
        // Drops the listener from the previous manager so only the current stack triggers
        // rebuilds.
        if (fragmentManager != null)
            fragmentManager.removeOnBackStackChangedListener(this);
        // Needs a non-null fragment; updateCrumbs and the click handlers read this manager from
        // then on.
        fragmentManager = fragment.getChildFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        updateCrumbs();
    }

    /** The root crumb: its full title, shown alone, and its short title, shown before other crumbs. */
    public void setTitles(CharSequence title, CharSequence shortTitle)
    {
        this.title = title;
        this.shortTitle = shortTitle;
        updateCrumbs();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (fragmentManager != null)
        {
            // Removing before adding keeps the view registered only once, even if it is already
            // listening, and registers it again after onDetachedFromWindow removed it.
            fragmentManager.removeOnBackStackChangedListener(this);
            fragmentManager.addOnBackStackChangedListener(this);
            updateCrumbs();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (fragmentManager != null)
            fragmentManager.removeOnBackStackChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onBackStackChanged()
    {
        updateCrumbs();
    }

    private void updateCrumbs()
    {
        // The row is rebuilt from nothing on every change, so each crumb's index matches the
        // entry's current position in the stack.
        removeAllViews();
        int count = fragmentManager == null ? 0 : fragmentManager.getBackStackEntryCount();
        // With an empty stack the root shows the full title and is not tappable; otherwise it
        // shows the short title. Example: with three entries, the root and entries 0 and 1 are
        // tappable, while entry 2, the top one, is not.
        addCrumb(count == 0 ? title : shortTitle, -1, count > 0);
        for (int i = 0; i < count; i++)
        {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            CharSequence crumb = entry.getBreadCrumbTitle();
            // An entry with no bread crumb title gets no view but keeps its index, so later crumbs
            // still pop to the right entry.
            if (!TextUtils.isEmpty(crumb))
                addCrumb(" > " + crumb, i, i < count - 1);
        }
    }

    private void addCrumb(CharSequence text, final int index, boolean clickable)
    {
        // A null or empty title adds no view, for example a root crumb before setTitles has been
        // called.
        if (TextUtils.isEmpty(text))
            return;
        TextView crumb = new TextView(getContext());
        crumb.setText(text);
        // Crumbs that are not tappable are disabled as well as left without a listener.
        crumb.setEnabled(clickable);
        if (clickable)
        {
            crumb.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The root pops from entry 0 inclusive, which clears the stack. Any other
                    // crumb pops the entries above it and keeps its own. The entry id is looked up
                    // by index at tap time.
                    if (index < 0)
                        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    else
                        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).getId(), 0);
                }
            });
        }
        addView(crumb);
    }
}
