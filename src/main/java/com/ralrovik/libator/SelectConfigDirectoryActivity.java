/*
 * Lets the user choose the data directory once storage permission is available. On each resume it
 * asks PermissionRequester for write-storage permission. When permission is granted, it either
 * finishes at once because a usable data directory already exists, or fills a full-screen list
 * with candidate directories. A tap on a row stores that choice through Configuration.setDataDir
 * and closes the activity. While permission is missing, nothing is shown. Each row displays the
 * size and free space of the filesystem holding the candidate.
 */
package com.ralrovik.libator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class SelectConfigDirectoryActivity extends Activity
{
    final private static String CLASS_NAME=SelectConfigDirectoryActivity.class.getCanonicalName();

    /**
     * Created lazily in onResume and kept for the activity's life; while it is null, permission
     * results are not forwarded.
     */
    PermissionRequester pr = null;

    public SelectConfigDirectoryActivity()
    { 
    }

    
    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Logger.warn(CLASS_NAME,"onCreate","start");
    }

    
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.warn(CLASS_NAME,"onResume","start");
        if (pr == null) {
            pr = new PermissionRequester(this);
        }

        // False both when a request has just been launched and on failure; in either case no
        // layout is set and the activity stays empty until a later resume.
        if ( pr.requestStoragePermission() )
        {
            Logger.warn(CLASS_NAME,"onResume","has permission");
            String existingDir = Configuration.getExistingDataDirectory(Factory.getConfig().getSubdir(),this);
            if ( existingDir != null )
            {
                Logger.warn(CLASS_NAME,"onResume","found usable directory: "+existingDir);
                finish();
            }
            else
            {
                showDirectories();
            }
        }
    } // onResume
    
    
    private void showDirectories()
    {
        // The window is stretched to match its parent before the content view is set, so the list
        // fills the screen.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setContentView(R.layout.select_data_dir_list);

        ListView directoryListView = (ListView)findViewById(R.id.directory_list_listview);
        DirectoryArrayAdapter adapter = new DirectoryArrayAdapter(this, Configuration.getPossibleDataDirectories(Factory.getConfig().getSubdir(),this));
        directoryListView.setAdapter(adapter);
        directoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, 
                    final int position, final long id)
            {
                // The adapter holds the plain directory strings from getPossibleDataDirectories,
                // so the cast to String holds.
                final String text = (String) parent.getItemAtPosition(position);
                Logger.debug(CLASS_NAME,"onItemClick","use clicked: "+text);
                Configuration.setDataDir(text);
                finish();
            }
            
        });
        
    } // showDirectories
    

    /**
     * List adapter that shows one candidate directory per row, with the capacity of the filesystem
     * it sits on.
     */
    private class DirectoryArrayAdapter extends ArrayAdapter<String> 
    {
        private final Context context;
        private final List<String> values;
        
        public DirectoryArrayAdapter(final Context pContext, final List<String> objects)
        {
            super(pContext, R.layout.select_data_dir_list_entry, objects);
            context = pContext;
            values   = objects;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) 
        {
            
            LayoutInflater inflater = (LayoutInflater) context.
                                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.select_data_dir_list_entry, parent, false);

            final String dirname = values.get(position);
            final TextView textView = (TextView) rowView.findViewById(R.id.title);
            textView.setText(dirname);
            
            final TextView sizeView = (TextView) rowView.findViewById(R.id.size);
            try {
                // Cuts the path just before the first "/ator" to get the root to query, e.g.
                // "/storage/sdcard1/ator/x" gives "/storage/sdcard1". Without "/ator", indexOf
                // returns -1, substring throws and the catch shows "Size: unknown".
                final String subs = dirname.substring(0, dirname.indexOf("/ator"));
                Logger.debug(CLASS_NAME,"getView",subs);
                final StatFs stat = new StatFs(subs);
                // The long casts keep block count times block size from overflowing int. Dividing
                // by 1024^3 truncates, so 32,000,000,000 bytes shows as 29 GByte and anything
                // under 1 GiB shows as 0.
                final long free = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize()) / (1024*1024*1024);
                final long size = ((long) stat.getBlockCount() * (long) stat.getBlockSize()) / (1024*1024*1024);
                             
                sizeView.setText( " Size: " + size 
                        + "GByte / Free: " + free 
                        + "GByte" );
            }
            catch(final Exception aEx)
            {
                sizeView.setText( "Size: unknown" );
            }
            
            return rowView;
        } // getView

        @Override
        public boolean hasStableIds()
        { 
           // ArrayAdapter's getItemId returns the position, which is what these stable ids are.
           return true;
        }


    } // DirectoryArrayAdapter

    
    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Forwards only after onResume has created the requester; the static handler lowers the
        // open-request count and may end the process on a storage grant.
        if (pr != null)
        {
            PermissionRequester.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }        
    
    @Override
    public void onActivityResult(final int requestCode, final int result, final Intent resultData) 
    {
        // Handles only the storage-access code together with RESULT_OK; everything else is logged.
        if (requestCode==PermissionRequester.PERMISSIONS_REQUEST_CODE_STORAGE_ACCESS && result==android.app.Activity.RESULT_OK) 
        {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri treeUri = resultData.getData();
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, treeUri);

            Logger.warn(CLASS_NAME, "onActivityResult", "selected dir: "+treeUri+" "+pickedDir.getUri());
            
            // Persist access permissions.
            // Concurrent reading and writing Uri permissions
            int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            DocumentFile[] files = pickedDir.listFiles(); 
            for ( final DocumentFile file : files  )
            {
                Logger.warn(CLASS_NAME, "onActivityResult", "Found file "+file.getName()+" with size "+file.length());
            }
        }
        else
        {
            Logger.warn(CLASS_NAME, "onActivityResult", "requestCode: " + requestCode);
        }               
    } // onActivityResult

    
}
