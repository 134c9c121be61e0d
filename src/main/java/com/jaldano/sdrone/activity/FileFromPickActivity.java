/*
 * The two FOLDERS under external storage are read once in onCreate and sorted by modification
 * time. files and the displayed names keep the same order, so a list position indexes both. A
 * tapped file is handed to the viewer as a FileProvider content URI with a read grant.
 */
package com.jaldano.sdrone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaldano.sdrone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the photos and videos that the flight screen saved, newest first, and opens the one
 * tapped in the system viewer.
 */
public class FileFromPickActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String[] FOLDERS = {"RuntopUFO/phone_snapshot", "RuntopUFO/phone_record"};
    private static final String AUTHORITY = "com.jaldano.sdrone.fileprovider";

    private final List<File> files = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_pick);
        for (String folder : FOLDERS) {
            File[] found = new File(Environment.getExternalStorageDirectory(), folder).listFiles();
            // listFiles gives null for a missing or unreadable folder, which is then simply left
            // out.
            if (found != null) {
                Collections.addAll(files, found);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped, so the larger lastModified, meaning the newer file,
                // sorts first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        ListView list = findViewById(R.id.file_list);
        // Shown when both folders are empty or missing.
        list.setEmptyView(findViewById(R.id.file_empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = files.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The type comes only from the name: one ending in ".mp4" opens as video, and any other
        // file opens as a JPEG image.
        intent.setDataAndType(FileProvider.getUriForFile(this, AUTHORITY, file),
                file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        // Without this grant the viewer could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
