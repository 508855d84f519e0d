package com.torlemex.musicbox;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Fragment that hosts a single child fragment in the container given by
 * {@link #getChildFragmentId()}.
 */
public abstract class ParentFragmentWrapper extends DialogHostFragment
{
	   public static final String LOG_TAG = "ParentFragmentWrapper";
	   
	   /**
	    * Layout id of the container that holds the single child.
	    */
	   public abstract int getChildFragmentId();

	   /**
	    * Replace the child fragment and push it onto the back stack
	    */
	   public void addChildFragmentToBackStack(Fragment fragment, String tag)
	   {
	      // A null fragment is ignored without logging.
	      if (null != fragment)
	      {
	         setChildFragment(fragment, tag, true /* allow non-dialog children to back-nav */);
	      }
	   }

	   /**
	    * Returns null when this fragment is not attached, or when the container holds no fragment.
	    */
	   public Fragment getChildFragment()
	   {
	      Fragment result = null;
	      if (!isAdded())
	      {
	         // can't find a child in an unattached parent
	         Log.w(LOG_TAG, "getChildFragment " + getChildFragmentId() + " not added");
	      }
	      else
	      {
	         result = getChildFragmentManager().findFragmentById(getChildFragmentId());
	      }
	      return result;
	   }


	   /**
	    * Does nothing while detached. Child dialogs are removed before the back stack is touched,
	    * and only when asked.
	    */
	   public void popChildBackStack(boolean killDialogFragments)
	   {
	      if (!isAdded())
	      {
	         return;
	      }

	      if (killDialogFragments)
	      {
	         killChildDialogFragments();
	      }
	      
	      if (getChildFragmentManager().getBackStackEntryCount() > 0)
	      {
	         String name = getChildFragmentManager().getBackStackEntryAt(0).getName();
	         Log.i(LOG_TAG, "popBackStack to " + name);
	         // 1 = pop inclusive of the named entry
	         getChildFragmentManager().popBackStack(name, 1);
	      }
	   }

	   /**
	    * When detached this only logs a warning. The child is neither set nor queued for later.
	    */
	   protected void setChildFragment(Fragment fragment, String fragName, boolean doBackStackPush)
	   {
	      if (!isAdded())
	      {
	         // can't set a child in an unattached parent
	         Log.w(LOG_TAG, "setChildFragment " + getChildFragmentId() + " " + fragName + " not added");
	      }
	      else
	      {
	         FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	         transaction.replace(getChildFragmentId(), fragment);
	         
	         if (doBackStackPush)
	         {
	            Log.i(LOG_TAG, "addToBackStack " + fragment);
	            // back stack entry is unnamed; fragName is passed separately
	            transaction.addToBackStack(null);
	            transaction.setBreadCrumbTitle(fragName);
	         }
	         else
	         {
	            Log.i(LOG_TAG, "setChildFrag " + fragment);
	         }
	         // Any exception from the final call is logged and swallowed, so the caller cannot
	         // tell that the child was not set.
	         try
	         {
	            transaction.commitAllowingStateLoss();
	         }
	         catch (Exception e)
	         {
	            Log.w(LOG_TAG, e);
	         }
	      }
	   }
	}
