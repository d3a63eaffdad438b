/*
 * Builds a dialog for walking the directory tree from external storage and picking one file.
 * fillList fills the files list and the adapter's rows together, so the position of a tapped row
 * indexes the File it shows; every directory change and every setFilter call refills both. The
 * dialog returned by show is kept so that a file tap can dismiss it and a directory change can
 * retitle it. The constructor already lists the start directory with no filter applied.
 */
package com.lordetra.android.presentain.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File browser dialog, starting in the external storage directory. It lists ".." (the parent),
 * then the sub-directories, then the files whose name matches one of the filters. Tapping a
 * directory opens it; tapping a file closes the dialog and hands its absolute path to the
 * listener.
 */
public class OpenFileDialog extends AlertDialog.Builder {

    /**
     * Called once for each picked file, with its absolute path; pressing cancel closes the dialog
     * without calling it.
     */
    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);
    }

    /**
     * Replaced by each tapped directory, including the ".." row, which holds the parent File.
     */
    private File currentDirectory = Environment.getExternalStorageDirectory();
    private String[] filters;
    private OpenDialogListener listener;
    /**
     * Kept parallel to the adapter: entry i here is row i on screen, which onItemClick relies on.
     */
    private final List<File> files = new ArrayList<File>();
    private final ArrayAdapter<String> adapter;
    /**
     * Null until show runs, so before that changeDirectory and a file tap have no dialog to
     * retitle or dismiss.
     */
    private AlertDialog dialog;

    public OpenFileDialog(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a valid index into files because fillList adds each row and its
                // File together.
                File file = files.get(position);
                if (file.isDirectory()) {
                    changeDirectory(file);
                } else {
                    // The dialog is dismissed before the listener runs, and the listener still
                    // runs if dialog is null.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        listener.OnSelectedFile(file.getAbsolutePath());
                    }
                }
            }
        });
        setView(listView);
        setNegativeButton(android.R.string.cancel, null);
        // Only the first title comes from the builder; later titles are set on the shown dialog in
        // changeDirectory.
        setTitle(currentDirectory.getAbsolutePath());
        // The filters are still null here, so every file is listed until setFilter refills the
        // list.
        fillList();
    }

    /**
     * Regular expressions a file name must match, e.g. ".*\\.pdf". Without filters every file is
     * listed.
     */
    public OpenFileDialog setFilter(String[] filters) {
        this.filters = filters;
        fillList();
        return this;
    }

    public OpenFileDialog setOpenDialogListener(OpenDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    private void changeDirectory(File directory) {
        currentDirectory = directory;
        fillList();
        if (dialog != null) {
            dialog.setTitle(directory.getAbsolutePath());
        }
    }

    private void fillList() {
        files.clear();
        adapter.clear();
        // Null at the filesystem root, so the root has no ".." row.
        File parent = currentDirectory.getParentFile();
        if (parent != null) {
            files.add(parent);
            adapter.add("..");
        }
        // listFiles gives null for a directory that can't be read; it is shown empty.
        File[] children = currentDirectory.listFiles();
        if (children != null) {
            // Directories sort ahead of files, then by name ignoring case, e.g. "b.pdf", "A",
            // "a.txt" become "A/", "a.txt", "b.pdf".
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                // Directories are kept whatever the filters are, so the user can still open them.
                if (child.isDirectory() || matchesFilter(child.getName())) {
                    files.add(child);
                    adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Null filters accept every name, but an empty array accepts none, because the loop then never
     * returns true.
     */
    private boolean matchesFilter(String name) {
        if (filters == null) {
            return true;
        }
        for (String filter : filters) {
            // String.matches needs the whole name to match and is case-sensitive: ".*\\.pdf"
            // accepts "talk.pdf" but not "talk.PDF" or "talk.pdf.bak".
            if (name.matches(filter)) {
                return true;
            }
        }
        return false;
    }
}
