/*
 * Downloads one URL into a local file, either on the caller's thread or on a new thread. The
 * constructor stores its arguments and then either calls start(), whose run() calls downloadURL,
 * or calls downloadURL directly. downloadURL opens the connection with fixed timeouts and follows
 * at most one 301 or 307 redirect. It can gunzip the body, writes it to a ".tmp" sibling file and
 * then renames that file over the target. Each outcome is reported through Logger and a GUI
 * message.
 */
package com.ralrovik.libator.net;

import com.ralrovik.libator.GUI;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.Text;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class Downloader extends Thread
{

    private static final String CLASS_NAME = Downloader.class.getName();

    String     url      = null;
    String     filename = null;
    boolean    useGzip  = false;
    /**
     * Value in milliseconds, used for both the connect and the read timeout: 15000 is 15 seconds.
     */
    int        timeout  = 15000;
    

    public Downloader ( String url, String filename, boolean async, boolean useGzip )
    {
        this.url = url;
        this.filename = filename;
        this.useGzip = useGzip;
        
        // The fields are set before start() because run() reads them on the new thread; in the
        // synchronous case the constructor blocks until the download ends.
        if ( async )
        {
            start ( );
        } else {
            downloadURL( url, filename, useGzip );
        }
    }

    /**
     * The parameters shadow the fields of the same name; every failure is caught inside, so
     * callers never see an exception from here.
     */
    private void downloadURL ( String ur, String filename, boolean useGzip  )
    {
        URL url;
        try
        {
            url = new URL ( ur );
        } catch ( Throwable e )
        {
            // A malformed URL is only logged, and the user gets no GUI message.
            Logger.warn ( CLASS_NAME, "downloadURL", e.toString ( ) );
            return;
        }
        try
        {
            Logger.warn ( CLASS_NAME, "downloadURL", "try to download: " + ur );
            URLConnection connection = url.openConnection ( );
            connection.setConnectTimeout ( timeout );
            connection.setReadTimeout ( timeout );
            if ( connection instanceof HttpURLConnection ) {
                // getResponseCode sends the request, so the status and any Location header are
                // known before the body is read.
                int code = ((HttpURLConnection)connection).getResponseCode();
                Logger.warn ( CLASS_NAME, "downloadURL", "returncode: " + code );
                // follow a single temporary (307) or permanent (301) redirect
                if ( 
                        code == 307 
                        || code == HttpURLConnection.HTTP_MOVED_PERM
                   ) {
                    String location = connection.getHeaderField("Location");
                    if ( location != null )
                    {
                        Logger.warn ( CLASS_NAME, "downloadURL", "redirect to: " + location );
                        URL target = new URL(location);
                        // A redirect from https to any other protocol is refused; the IOException
                        // lands in the outer catch and shows the download-failed message.
                        if ( "https".equalsIgnoreCase ( url.getProtocol ( ) )
                                && !"https".equalsIgnoreCase ( target.getProtocol ( ) ) )
                        {
                            throw new IOException ( "redirect from https to " + target.getProtocol ( ) + " not followed: " + location );
                        }
                        connection = target.openConnection();
                    }
                }
            }  
            // getContentLength returns -1 when the length is unknown; the value is only logged.
            Logger.warn ( CLASS_NAME, "downloadURL", "content-length: " + connection.getContentLength() );
            try ( InputStream rawInputStream = new BufferedInputStream ( connection.getInputStream ( ) );
                  InputStream inputStream = useGzip ? new GZIPInputStream ( rawInputStream ) : rawInputStream; )
            {
                String outfile = filename;
                // getAbsoluteFile gives even a bare filename a parent directory, so mkdirs can
                // create any missing directories.
                File outdir = new File ( outfile ).getAbsoluteFile ( ).getParentFile ( );
                if ( outdir != null )
                {
                    outdir.mkdirs ( );
                }
                // download into a temporary file first, then replace the target
                outfile = outfile + ".tmp";
                new File ( outfile ).delete ( );
                try ( OutputStream outputStream = new BufferedOutputStream ( new FileOutputStream ( outfile ) ); )
                {
                    byte[] bytes = new byte[ 4 * 1024 ];
                    int read = 0;
                    int all = 0;
                    // read returns -1 at end of stream. For a 10000-byte body the reads are 4096,
                    // 4096 and 1808, leaving all at 10000.
                    while ( ( read = inputStream.read ( bytes ) ) > 0 )
                    {
                        outputStream.write ( bytes, 0, read );
                        all = all + read;
                        Logger.debug ( CLASS_NAME, "downloadURL", "read: " + read + "/" + all);
                    }
                }
                // The old target is deleted before the rename. If renameTo then fails, the old
                // file is already gone and the new data stays in the ".tmp" file.
                new File ( filename ).delete ( );
                if ( !new File ( outfile ).renameTo ( new File ( filename ) ) )
                {
                    Logger.warn ( CLASS_NAME, "downloadURL", "could not rename " + outfile + " to " + filename );
                    GUI.showInformation ( Text.getText(Text.LIBATOR_RENAME_FAILD) + filename );
                } else
                {
                    GUI.showInformation ( Text.getText(Text.LIBATOR_PLEASE_RESTART) );
                }
            }
        } catch ( Exception e )
        {
            Logger.warn ( CLASS_NAME, "downloadURL", e.toString ( ) + " " + ur );
            Logger.info ( CLASS_NAME, "downloadURL", e );
            GUI.showInformation ( Text.getText ( Text.LIBATOR_DOWNLOAD_FAILED ) + "\n" + ur);
        }
    }

    
    @Override
    public void run ( )
    {
        Logger.info ( CLASS_NAME, "run", "start" );
        try
        {
            downloadURL ( url, filename, useGzip );
        } catch ( Throwable e )
        {
            Logger.warn ( CLASS_NAME, "run", e.toString ( ) + " " + url, e);
            GUI.showInformation ( Text.getText ( Text.LIBATOR_DOWNLOAD_FAILED ) );
        }
        Logger.info ( CLASS_NAME, "run", "end" );
    }

}
