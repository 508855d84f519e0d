/*
 * Holds a partial wake lock while a one-shot timer counts down the standby delay. When the timer
 * fires, the lock is released only on a connected Ethernet link with no outstanding holds;
 * otherwise the countdown restarts. setStandbyTimeout has to run first, because it creates the
 * wake lock that scheduleStandby uses and that acquireHold, releaseHold and checkStandby test
 * before doing anything. Holds are string tags kept without duplicates.
 */
package com.torlemex.musicbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class StandbyManager
{
   private static final String TAG = "StandbyManager";
   private static ArrayList<String> holds = new ArrayList<>();
   private static Timer standbyTimer;
   private static WakeLock wakeLock;
   private static long standbyStartTime;
   private static long standbyDelayMs;
   private static boolean standbyEnabled = false;

   /**
    * wakeLock is cleared only if it was held. Once cleared, holds and checks do nothing until
    * setStandbyTimeout runs again.
    */
   public synchronized static void cancelStandby()
   {
      if (standbyTimer != null)
      {
         standbyTimer.cancel();
         standbyTimer = null;
      }

      if (wakeLock != null && wakeLock.isHeld())
      {
         wakeLock.release();
         wakeLock = null;
      }
   }
   
   public synchronized static void setStandbyEnabled(boolean enable)
   {
      if (standbyEnabled != enable)
      {
         standbyEnabled = enable;
         scheduleStandby();
      }
   }

   public synchronized static void releaseHold(String tag)
   {
      if (!isWakeLockCreated())
      {
         return;
      }

      // An unknown tag changes nothing; only removing the last hold restarts the countdown.
      if (holds.contains(tag))
      {
         holds.remove(tag);
         if (holds.isEmpty())
         {
            scheduleStandby();
         }
      }
   }

   private synchronized static void createWakeLock()
   {
      if (wakeLock == null)
      {
         PowerManager pm = (PowerManager)MusicBoxApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

         wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Plato");
      }
   }

   private synchronized static void enterStandby()
   {
      if (wakeLock != null && wakeLock.isHeld())
      {
         // Runs on the Timer thread. With holds or no wired link, it calls checkStandby, which
         // re-arms because at least a minute has passed since arming, so a 5-minute delay retries
         // every 5 minutes.
         if (!isWiredNetwork() || !holds.isEmpty())
         {
            Log.i(TAG, "standby suspended " + "(" + (holds.size() == 1 ? holds.get(0) : holds.size()) + ")");
            checkStandby();
         }
         else
         {
            // The lock object is kept, so the next scheduleStandby acquires it again.
            wakeLock.release();
            Log.i(TAG, "prepareStandby");
         }
      }
   }

   /**
    * Not synchronized. Called 10 s after arming it does nothing; called 45 s after, it restarts
    * the full delay.
    */
   public static void checkStandby()
   {
      if (isWakeLockCreated())
      {
         // 0 = off
         if (standbyDelayMs == 0)
         {
            return;
         }

         if (!standbyEnabled)
         {
            return;
         }

         // re-arm at most once every 30 seconds
         if (SystemClock.elapsedRealtime() - standbyStartTime >= 30000)
         {
            // re-arm standby and off we go 
            scheduleStandby();
         }
      }
   }

   private synchronized static void scheduleStandby()
   {
      // The lock is acquired even when standby is off, so with a zero delay or standby disabled it
      // stays held.
      if (!wakeLock.isHeld())
      {
         wakeLock.acquire();
      }

      if (standbyTimer != null)
      {
         standbyTimer.cancel();
      }

      if ((standbyDelayMs == 0) || (standbyEnabled == false))
      {
         Log.i(TAG, "standby Off");
         standbyTimer = null;
      }
      else
      {
         // A cancelled Timer cannot schedule again, so each arming builds a new one.
         standbyTimer = new Timer();
         standbyTimer.schedule(new TimerTask()
         {
            @Override
            public void run()
            {
               enterStandby();
            }
         }, standbyDelayMs);
         
         Log.i(TAG, "standby in " + standbyDelayMs / (1000 * 60) + " minutes");
         standbyStartTime = SystemClock.elapsedRealtime();
      }
   }

   public synchronized static void setStandbyTimeout(int minutes)
   {
      // The long cast keeps large values from overflowing int: 40000 minutes is 2,400,000,000 ms,
      // above Integer.MAX_VALUE.
      standbyDelayMs = (long)minutes * 1000 * 60;
      if (wakeLock == null)
      {
         createWakeLock();
      }
      scheduleStandby();
   }

   public synchronized static boolean acquireHold(String tag)
   {
      if (!isWakeLockCreated())
      {
         return false;
      }

      // Returns true only for a newly added tag. Holds do not stop the timer; they are checked
      // when it fires.
      if (!holds.contains(tag))
      {
         holds.add(tag);
         return true;
      }

      return false;
   }

   private static boolean isWiredNetwork()
   {
      ConnectivityManager connman = (ConnectivityManager)MusicBoxApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connman.getActiveNetworkInfo();

      // No active network counts as not wired.
      return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET && netInfo.isConnected();
   }

   private static boolean isWakeLockCreated()
   {
      return wakeLock != null;
   }
}
