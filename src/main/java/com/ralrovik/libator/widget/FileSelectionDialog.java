/*
 * Lets the user browse directories in a list and pick a file. Tapping a folder or the parent entry
 * rebuilds the adapter for that directory. Picking a file or Cancel sends a broadcast with
 * actionName as the action and, under the filename extra, the path or an empty string for Cancel,
 * then dismisses the dialog. The dialog is its own item listener, so each navigation step goes
 * back through getFileList and fillListView.
 */
package com.ralrovik.libator.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableRow;

import com.ralrovik.libator.R;
import com.ralrovik.libator.filechooser.FileArrayAdapter;
import com.ralrovik.libator.filechooser.Option;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSelectionDialog extends Dialog implements AdapterView.OnItemClickListener {
    private static final String CLASS_NAME = FileSelectionDialog.class.getCanonicalName();
    public static final String BROADCAST_ACTION = "com.ralrovik.libator.fileSelected";
    public static final String BROADCAST_ACTION_FILENAME = "filename";

    ListView listView = null;
    FileArrayAdapter adapter = null;
    /**
     * Broadcast action that receivers filter on; callers can give a dialog its own action through
     * setActionName or the three-argument constructor.
     */
    String actionName = BROADCAST_ACTION;

    private FileSelectionDialog(final Context context) {
        super(context);
        setTitle("Choose file...");
        listView = new ListView(context);
        final TableRow.LayoutParams lps = new TableRow.LayoutParams();
        addContentView(listView, lps);

        // Candidates are tried in order and the first existing one is used. If none exists, the
        // loop leaves path at the last candidate, so the initial value below would matter only for
        // an empty array.
        final String[] paths = new String[]{
                "/mnt/extSdCard/ator/SafeAtor",
                "/mnt/extSdCard/ator",
                "/mnt/extSdCard",
                "/mnt/sdcard/ator/SafeAtor",
                "/mnt/sdcard/ator",
                "/mnt/sdcard",
        };
        File path = new File("/mnt/sdcard");
        for (int i = 0; i < paths.length; i++) {
            final String p = paths[i];
            path = new File(p);
            if (path.exists()) {
                break;
            }
        }

        fillListView(path);
        listView.setOnItemClickListener(this);
    }

    public FileSelectionDialog(final Context context, final File pStartDir) {
        super(context);
        setTitle("Choose file...");
        listView = new ListView(context);
        final TableRow.LayoutParams lps = new TableRow.LayoutParams();
        addContentView(listView, lps);
        fillListView(pStartDir);
        listView.setOnItemClickListener(this);
    }

    public FileSelectionDialog(final Context context, final File pStartDir, final String pActionName) {
        super(context);
        setActionName(pActionName);
        setTitle("Choose file...");
        listView = new ListView(context);
        final TableRow.LayoutParams lps = new TableRow.LayoutParams();
        addContentView(listView, lps);
        fillListView(pStartDir);
        listView.setOnItemClickListener(this);
    }

    public void setActionName(final String pActionName) {
        actionName = pActionName;
    }

    /**
     * Builds a new adapter for every directory instead of updating the old one; adapter must stay
     * in step with listView because onItemClick reads items from it.
     */
    private void fillListView(final File path) {
        adapter = new FileArrayAdapter(getContext(), R.layout.file_view, getFileList(path));
        listView.setAdapter(adapter);
    }

    /**
     * Also retitles the dialog with the directory name, which is empty for the filesystem root.
     * Folders and files are each sorted in Option's natural order, and file entries show their
     * length in bytes.
     */
    private List<Option> getFileList(final File path) {
        final File[] folderList;
        folderList = path.listFiles();
        setTitle("Current Dir: " + path.getName());
        final List<Option> dir = new ArrayList<>();
        final List<Option> fls = new ArrayList<>();
        try {
            for (final File flist : folderList) {
                if (flist.isDirectory()) {
                    dir.add(new Option(flist.getName(), "Folder", flist.getAbsolutePath()));
                } else {
                    fls.add(new Option(flist.getName(), "File Size: " + flist.length(), flist.getAbsolutePath()));
                }
            }
        } catch (final Exception e) {
            // unreadable directory: only the navigation entries are shown
        }
        Collections.sort(dir);
        Collections.sort(fls);
        dir.addAll(fls);
        // Final order is Cancel, "..", sorted folders, then sorted files. Both top entries carry
        // the parent path; the root has none, so its ".." leads to the root itself.
        dir.add(0, new Option("..", "Parent Directory", path.getParent() != null ? path.getParent() : path.getPath()));
        dir.add(0, new Option("Cancel", "Cancel", path.getParent()));
        return dir;
    }

    @Override
    public void onItemClick(
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {
        final Option item = adapter.getItem(position);
        // Entries are told apart by getData compared ignoring case with "cancel", "folder" and
        // "parent directory"; anything else is handled as a file.
        if (!"cancel".equalsIgnoreCase(item.getData())) {
            if ("folder".equalsIgnoreCase(item.getData())
                    || "parent directory".equalsIgnoreCase(item.getData())) {
                fillListView(new File(item.getPath()));

            } else {
                final Intent intent = new Intent(actionName);
                intent.putExtra(BROADCAST_ACTION_FILENAME, item.getPath());
                // The broadcast carries the absolute path of the chosen file and goes out before
                // the dialog is dismissed.
                getContext().sendBroadcast(intent);
                dismiss();
            }
        } else {
            final Intent intent = new Intent(actionName);
            intent.putExtra(BROADCAST_ACTION_FILENAME, "");
            getContext().sendBroadcast(intent);
            dismiss();
        }
    }
}
