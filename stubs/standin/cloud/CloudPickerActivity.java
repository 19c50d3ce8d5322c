// Stand-in for the file pickers of Google Drive, OneDrive and Dropbox: one screen that lists the
// stand-in storage folder (CloudStorage) and returns the tapped file as a file: Uri with its name,
// plus a DriveId when the Drive open-file builder started it.
package standin.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudPickerActivity extends Activity {
    public static final String EXTRA_NAME = "name";
    private static final String EXTRA_DRIVE = "drive";

    public static Intent newIntent(Context context, boolean drive) {
        return new Intent(context, CloudPickerActivity.class).putExtra(EXTRA_DRIVE, drive);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cloud storage");
        final List<File> files = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (File f : CloudStorage.list()) {
            if (f.isFile()) {
                files.add(f);
                names.add(f.getName());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            Intent data = new Intent().setData(Uri.fromFile(file)).putExtra(EXTRA_NAME, file.getName());
            if (getIntent().getBooleanExtra(EXTRA_DRIVE, false))
                data.putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId(file));
            setResult(RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
