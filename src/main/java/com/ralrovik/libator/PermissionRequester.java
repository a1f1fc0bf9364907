/*
 * Checks Android runtime permissions for storage, fine location and phone state. When one is
 * missing, it launches PermissionRequesterActivity with the permission name and a numeric id, so
 * the system dialog is shown from an activity. Each launched id is kept in a static set, so a
 * later call for the same id in this process only logs. A static counter tracks requests still
 * waiting for an answer, and an activity can forward its permission results to the static
 * onRequestPermissionsResult, which lowers that counter and ends the process once storage access
 * is granted. A second path opens the system document-tree picker; onActivityResult then persists
 * read and write access to the chosen tree and stores its URI in the configuration and in shared
 * preferences.
 */
package com.ralrovik.libator;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class PermissionRequester  implements ConfigKeys
{
	final private static String CLASS_NAME=PermissionRequester.class.getCanonicalName();

	/**
	 * Used for permission checks, activity launches and the content resolver; when null, the
	 * request methods only log and report no permission.
	 */
	Context                     context                     = null;

    /**
     * These codes serve as the ids in requestedPermisssions and as the request code
     * PermissionRequesterActivity passes to requestPermissions, so results come back carrying the
     * same value.
     */
    public  static final int    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION   = 101;
    public  static final int    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 102;
    public  static final int    PERMISSIONS_REQUEST_READ_PHONE_STATE       = 103;
    public  static final int    PERMISSIONS_REQUEST_CODE_STORAGE_ACCESS    = 104;
    public  static final int    PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE= 105;
    public  static final int    PERMISSIONS_REQUEST_MANAGE_DOCUMENTS = 106;

    /**
     * Extra keys read by PermissionRequesterActivity.onCreate to learn which permission to ask for
     * and which request code to use.
     */
    public static final String  INTENT_PERMISSION = "permission";
    public static final String  INTENT_ID = "id";
    
    /**
     * Ids launched so far in this process; startActivity adds entries and this class never removes
     * them, so each id is launched at most once per process.
     */
    private static Set<Integer> requestedPermisssions = new HashSet<Integer>();
    /**
     * Set by triggerStorageAccessFramework so the document-tree picker opens at most once per
     * process, across all instances.
     */
    private static boolean      alreadyTriggeredStorageAccess = false;

    /**
     * Counts requests that were started but have had no result yet. startActivity raises it, the
     * static onRequestPermissionsResult lowers it on the UI thread, and waitForOpenRequester polls
     * it from a worker thread.
     */
    private static final AtomicInteger openRequester = new AtomicInteger(0);


    /**
     * private function that finds out, if permission is already requested.
     */
    private boolean alreadyRequested(final int pId)
    {
        for (Integer i : requestedPermisssions)
        {
            // Compares int values, so boxed ids match regardless of Integer identity.
            if (i.intValue() == pId)
            {
                return true;
            }
        }
        return false;
    }
	
	
    private void startActivity(final String pPermission, final int pId)
    {
        // An id already launched returns before the counter is raised, so waitForOpenRequester
        // waits only on requests actually started.
        if ( alreadyRequested(pId) )
        {
            Logger.warn(CLASS_NAME,"startActivity","permission already requested: "+pId);
            return;
        }
        requestedPermisssions.add(pId);
        openRequester.incrementAndGet();
        Logger.warn(CLASS_NAME,"startActivity","start activity: "+pId+" open Requests: "+openRequester);
        Intent intent = new Intent(context,PermissionRequesterActivity.class);
        intent.putExtra(INTENT_PERMISSION,pPermission);
        intent.putExtra(INTENT_ID,pId);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not itself an
        // activity, such as the application context, which would otherwise throw.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    } // startActivity
    
    
    private void startActivityForResult(Intent pIntent,final int pId)
    {
        pIntent.putExtra(INTENT_ID,pId);
        Logger.warn(CLASS_NAME,"startActivityForResult","context: "+context);
        context.startActivity(pIntent);
    }
	
	public PermissionRequester(Context pContext)
	{
		context = pContext;
	}
	
	/**
	 * request storage permission
	 *
	 */
	public boolean requestStoragePermission()
	{
        boolean rc = false;
        // Below Android 6.0 permissions are granted at install time, so success is reported
        // without a check; the GPS and phone-state methods below do the same.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            Logger.warn(CLASS_NAME,"requestStoragePermission","Version: "+Build.VERSION.SDK_INT);
            return true;
        }
		try
		{
			if(context != null)
			{
                // True only when the permission is already granted; if a request is launched
                // instead, false is returned and the caller has to call again later to see the new
                // state.
                if( context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
                {
                    Logger.warn(CLASS_NAME,"requestStoragePermission","has permission WRITE_EXTERNAL_STORAGE");
                    rc = true;
                }
                else
                {
                    Logger.warn(CLASS_NAME,"requestStoragePermission","no permission WRITE_EXTERNAL_STORAGE");
                    startActivity(Manifest.permission.WRITE_EXTERNAL_STORAGE,PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
			}
			else
			{
				Logger.warn(CLASS_NAME,"requestStoragePermission","no context");			
			}
		}
		catch(Throwable aEx)
		{
			// Any Throwable is logged and the method falls through to return false.
			Logger.warn(CLASS_NAME,"requestStoragePermission",aEx);
		}
		return rc;
	} // requestStoragePermission
		
	/**
	 * request GPS permission
	 *
	 */
	public boolean requestGPSPermission()
	{
		Logger.info(CLASS_NAME,"requestGPSPermission","start");
		
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            Logger.warn(CLASS_NAME,"requestGPSPermission","Version: "+Build.VERSION.SDK_INT);
            return true;
        }
		try
		{
			if(context != null)
			{
                if ( 
                    (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    )
                {
					Logger.warn(CLASS_NAME,"requestGPSPermission","has permission");
					return true;
				}
				else
				{
					Logger.warn(CLASS_NAME,"requestGPSPermission","no permission");
					startActivity(Manifest.permission.ACCESS_FINE_LOCATION,PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				}
			}
			else
			{
				Logger.warn(CLASS_NAME,"requestGPSPermission","no context");			
			}
		}
		catch(Throwable aEx)
		{
			Logger.warn(CLASS_NAME,"requestGPSPermission",aEx);
		}
		return false;
	} // requestGPSPermission
	
	
    /**
     * request Read Phone State Permission
     *
     */
    public boolean requestPhoneStatePermission()
    {
        boolean rc = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
            return true;
        }
                
        try
        {
            if(context != null)
            {
                if( context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED )
                {
                    Logger.warn(CLASS_NAME,"requestPhoneStatePermission","has permission");
                    rc = true;
                }
                else
                {
                    Logger.warn(CLASS_NAME,"requestPhoneStatePermission","no permission");
                    startActivity(Manifest.permission.READ_PHONE_STATE,PERMISSIONS_REQUEST_READ_PHONE_STATE);
                }
            }
            else
            {
                Logger.warn(CLASS_NAME,"requestPhoneStatePermission","no context");         
            }
        }
        catch(Throwable aEx)
        {
            Logger.warn(CLASS_NAME,"requestPhoneStatePermission",aEx);
        }
        return rc;
    } // requestPhoneStatePermission


	
	/**
	 * callback from android system with the result of the permission request.
	 * Restart is done, if storage permission is granted.
	 */
	public static void onRequestPermissionsResult(final Activity pActivity, int requestCode,
            String permissions[], int[] grantResults) 
	{
        // The decrement comes first and runs for every request code and outcome, so each forwarded
        // result balances one increment from startActivity.
        openRequester.decrementAndGet();
	    Logger.warn(CLASS_NAME,"onRequestPermissionsResult","open Requests: "+openRequester);
	    try
	    {
	        if (requestCode == PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
	        {
                // An empty grantResults array, as delivered when the dialog is cancelled, counts
                // as denied.
                if (grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED )
	            {
	                Logger.warn(CLASS_NAME,"onRequestPermissionsResult","Access to SD-Card granted" );
                    GUI.makeToast("Restart");
                    // The process kill is posted to pActivity's UI thread after the toast call,
                    // ending this app's own process so the new storage access applies on the next
                    // start.
                    pActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                        }});
	            }
	            else
	            {
	                Logger.warn(CLASS_NAME,"onRequestPermissionsResult","user did not allow access to SD-Card" );
	            }
	        } 
            else
            {
                Logger.warn(CLASS_NAME,"onRequestPermissionsResult","nothing todo for: "+requestCode);
            }
	    }
	    catch(Throwable aEx)
	    {
	        Logger.warn(CLASS_NAME,"onRequestPermissionsResult",aEx);
	    }
	} // onRequestPermissionsResult

    /**
     * Synchronized on this instance, so two threads using the same requester cannot both pass the
     * flag check; the flag itself is static and shared by all instances.
     */
    synchronized private void triggerStorageAccessFramework()
    {
        if ( !alreadyTriggeredStorageAccess )
        {
            alreadyTriggeredStorageAccess=true;
            Logger.info(CLASS_NAME,"triggerStorageAccessFramework","start intent ACTION_OPEN_DOCUMENT_TREE");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            startActivityForResult(intent, PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE);
            Logger.warn(CLASS_NAME, "triggerStorageAccessFramework", "started intent ACTION_OPEN_DOCUMENT_TREE: "+this);
        }
        else
        {
            Logger.warn(CLASS_NAME, "triggerStorageAccessFramework", "already triggered");
        }
    } // triggerStorageAccessFramework
    

    /**
     * Acts only on the document-tree code with RESULT_OK; other codes are logged, and a non-OK
     * result for the tree code is ignored without logging.
     */
    public final void onActivityResult(final int requestCode, final int result, final Intent resultData) 
    {
        Logger.warn(CLASS_NAME, "onActivityResult", "start");
        if (requestCode==PERMISSIONS_REQUEST_CODE_OPEN_DOCUMENT_TREE) 
        {
            if (result==android.app.Activity.RESULT_OK)
            {
                // The result data contains a URI for the document or directory that
                // the user selected.
                Uri treeUri = resultData.getData();

                // u is the URI that DocumentFile reports for the tree root; that is the value
                // granted, persisted and stored below.
                DocumentFile docFile = DocumentFile.fromTreeUri(context, Uri.parse(treeUri.toString()));
                Uri u = docFile.getUri();
                Logger.warn(CLASS_NAME, "onActivityResult", "uri: " + u.toString());
                GUI.makeToast(u.toString());
                context.grantUriPermission(context.getPackageName(), u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.grantUriPermission(context.getPackageName(), u, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                      Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                // Takes a persistable grant for read and write together, so access survives
                // process restarts.
                context.getContentResolver().takePersistableUriPermission(u, takeFlags);

                // The URI is stored twice, in the in-memory Configuration and in the private
                // preferences file "ator"; commit writes synchronously before the listing below
                // runs.
                Configuration.getInstance().setValue(CONFIG_DOCUMENT_TREE_URI,u.toString());
                SharedPreferences pref =  context.getSharedPreferences("ator", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(CONFIG_DOCUMENT_TREE_URI, u.toString());
                editor.commit();

                Uri uri = Uri.parse(u.toString());
                {
                    DocumentFile df = DocumentFile.fromTreeUri(context, uri);
                    // The tree's entries are only listed to the log.
                    DocumentFile[] dfs = df.listFiles();
                    for (DocumentFile entry : dfs )
                    {
                        Logger.warn(CLASS_NAME, "onActivityResult", "entry: " + entry.getName());
                    }
                }

            }

        }
        else
        {
            Logger.warn(CLASS_NAME, "onActivityResult", "requestCode: " + requestCode);
        }               
    } // onActivityResult


    /**
     * Polls in 100 ms steps and returns only once the count is zero or below. An interrupt is
     * swallowed and polling continues. Calling this on the UI thread would block the result
     * callback that lowers the count.
     */
    public static void waitForOpenRequester()
    {
        while ( openRequester.get() > 0 ) {
            try
            { 
                Thread.sleep(100);
            }
            catch(InterruptedException aEx )
            {
            }
        }
    } // waitForOpenRequester

}
