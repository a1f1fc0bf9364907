/*
 * Short-lived activity that asks the system for the single runtime permission named in its launch
 * intent, using the intent's id as the request code. A static set of pending ids keeps a second
 * dialog from opening for an id whose result has not yet arrived; the id is dropped when its
 * result comes back. Every result finishes the activity and then restarts the app. doRestart does
 * this by scheduling the launcher activity through AlarmManager 100 ms ahead and exiting the
 * process.
 */
package com.ralrovik.libator;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class PermissionRequesterActivity extends Activity
{    
    final private static String CLASS_NAME=PermissionRequesterActivity.class.getCanonicalName();

    /**
     * Separate from PermissionRequester's set: ids are removed here when their result arrives, so
     * this set holds only dialogs still pending.
     */
    private static Set<Integer> requestedPermisssions = new HashSet<Integer>();
    
    private boolean alreadyRequested(final int pId)
    {
        for (Integer i : requestedPermisssions)
        {
            if (i.intValue() == pId)
            {
                return true;
            }
        }
        return false;
    }
    

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.warn(CLASS_NAME,"onCreate","start");
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        Intent intent = getIntent();
        if ( intent != null )
        {
            // A missing id defaults to 0.
            final int id     = intent.getIntExtra(PermissionRequester.INTENT_ID,0);
            if ( alreadyRequested(id) )
            {
                Logger.warn(CLASS_NAME,"onCreate","permission already requested: " + id);
                finish();
            }
            else
            {
                Logger.warn(CLASS_NAME,"onCreate","request permission: "+id);
                requestedPermisssions.add(id);
                // The result arrives in onRequestPermissionsResult below, with id as its
                // requestCode.
                requestPermissions(new String[] {intent.getStringExtra(PermissionRequester.INTENT_PERMISSION)}, id);
            }
        }
        else
        {
            Logger.warn(CLASS_NAME,"onCreate","no intend");
        }
    } // onCreate
    
        
    /**
     * 
     * callback from android system with the result of the permission request.
     * A restart is done after every result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String permissions[], final int[] grantResults) 
    {
        Logger.warn(CLASS_NAME,"onRequestPermissionsResult","start: "+requestCode);
        // remove(Object) autoboxes the int, which frees the same id that onCreate added.
        requestedPermisssions.remove(requestCode);
        finish();
        // The restart uses the context from Factory rather than this activity, which has just been
        // asked to finish.
        doRestart((Context)Factory.getContext());
    } // onRequestPermissionsResult



/**
 * A null context, package manager or launch intent, or any Exception, is only logged; in those
 * cases the process keeps running.
 */
public static void doRestart(Context c)
{
    try
    {
        //check if the context is given
        if (c != null)
        {
            //fetch the packagemanager so we can get the default launch activity
            PackageManager pm = c.getPackageManager();
            if (pm != null)
            {
                //check if we got the PackageManager
                Intent mStartActivity = pm.getLaunchIntentForPackage(c.getPackageName());
                if (mStartActivity != null)
                {
                    // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code,
                    // so a stale one is not reused.
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    int mPendingIntentId = 223344;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(c, mPendingIntentId, mStartActivity,
                                                        PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                    // The RTC alarm fires 100 ms later, after System.exit has ended this process,
                    // and the system then starts the launcher activity in a new process.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }
                else
                {
                    //if we did not get the default launch activity
                    Logger.warn(CLASS_NAME,"doRestart","Was not able to restart application, mStartActivity null");
                }
            }
            else
            {
                //if the PackageManager is null
                Logger.warn(CLASS_NAME,"doRestart","Was not able to restart application, PM null");
            }
        }
        else
        {
            //bad, something went wrong, we weren't given a valid parameter
            Logger.warn(CLASS_NAME,"doRestart","Was not able to restart application, Context null");

        }
    } 
    catch (Exception ex)
    {
        Logger.warn(CLASS_NAME,"doRestart","Was not able to restart application");
    }
} // doRestart

}
