/*
 * Shows one folder of linked items (local files, directories, word books, word folders, web links
 * and Drive files) as a list, with a spinner of the folders above it so the user can walk down
 * into subfolders and back. The spinner's selection handler is the hub: it saves the folder being
 * left if listAdapter.changed is set, loads the chosen folder's file into FolderStore, and
 * rebuilds the adapter from filteredItems. Dialogs, imports, activity results and clipboard
 * actions change FolderStore and the adapter together and set listAdapter.changed. onStop and the
 * next folder switch then call FolderStore.save(), plus CloudSync.sync() inside a word folder.
 * Tapping an item either opens it in another activity or pushes it on folderStack, whose deeper
 * entries are kept in preferences under the folder name between runs.
 */
package com.ralrodor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ActionMenu;
import com.valtalix.ChoiceDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.belnovio.KoreanMemoUtils;
import com.belnovio.TouchListView;
import com.jaldaren.FileDialog;
import com.jaldaren.SettingActivity;
import com.jaldaren.drive_storage_activity;
import com.jaldaren.editUserGroup_activity;
import com.jaldaren.explain_activity;
import com.jaldaren.pickerDriveFile;
import com.jaldaren.word_notebook;
import com.belrenex.VocabSession;
import com.belrenex.WordBook;
import com.words.koreans.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The first entry of folderStack is the root file named by the intent's folder extra; taps push
 * deeper entries, and choosing an earlier spinner level drops them. currentFolder is the entry
 * selected last and stays null until the spinner's first onItemSelected call, so every use of
 * currentFolder.wordFolder relies on that call having run.
 */
public class myfolder_activity extends ListActivity {

    // Google_Drive
    private GoogleApiClient driveClient = null;
    /**
     * Created only for users who are not premium; onPause, onResume and onDestroy forward to it
     * only when it is non-null.
     */
    private AdView adView = null;
    /**
     * Set by refreshFromDisk when the classify directory holds a file named debug_mode;
     * addFileItem then handles a whole-number name differently.
     */
    private boolean debugMode = false;
    /**
     * Null until the spinner's first onItemSelected builds it. Its changed flag marks unsaved
     * edits to the current folder. checkMode and checkStateShown track the clipboard screen.
     */
    private FolderListAdapter listAdapter = null;
    private TouchListView listView = null;
    /**
     * The one edit dialog that may be open. The dialog builders return early while it is showing,
     * so only one add, new, properties, delete, share or trash dialog exists at a time.
     */
    private AlertDialog dialog = null;
    private boolean showExplain = true;
    private boolean showLastDay = true;
    /**
     * When on inside a word folder, a word book opens for result 895 so the study screen can ask
     * for the next or previous book.
     */
    private boolean backToNext = false;
    private FolderEntry currentFolder = null;
    /**
     * The type chosen in the open add, new or properties dialog. Each dialog seeds it, the type
     * picker replaces it, and the OK handlers copy it into the item.
     */
    private FileType currentType;
    /**
     * The location field of the add or properties dialog, replaced each time one is built. The
     * file-picker and Drive results (888, 889) write the picked location into whichever field is
     * current.
     */
    private EditText pathInput;
    /**
     * Browse icon of the current dialog's location row; it is visible only for types whose visible
     * flag is set.
     */
    private ImageView folderButton;
    private Button typeButton;
    private String folderName;
    /**
     * Path from the root folder to the one shown. Its titles fill the spinner, so an entry's index
     * is also its spinner position.
     */
    private List<FolderEntry> folderStack = null;
    /**
     * Items taken by copy or cut and waiting for a paste; null when nothing is pending. For a cut
     * they have already been removed from their folder.
     */
    private ArrayList<FolderItem> clipboardItems = null;
    /**
     * The path of the folder a pending cut was taken from. It is null when no cut is pending.
     */
    private String cutFolderPath = null;
    EditText searchBox = null;
    /**
     * Trimmed search text read by filteredItems; null or empty lists every item. It is set to null
     * whenever the search bar is hidden.
     */
    private String searchText = null;
    private ActionMenu popupMenu = null;
    private ArrayAdapter<String> pathAdapter;
    /**
     * Shared by every toast helper here, so a new message cancels the one still showing instead of
     * queueing behind it.
     */
    private static Toast toast;
    /**
     * Shows a string resource as a short toast centred vertically, moved by offset pixels on the y
     * axis.
     */
    private void showToast(int resId, int offset) {
        showToastAt(resId, offset, Gravity.CENTER_VERTICAL);
    }
    /**
     * Cancels any toast still shown before making the new one, so quick repeated actions show only
     * the latest message.
     */
    private void showToastAt(int resId, int offset, int gravity) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offset);
        toast.show();
    }

    /**
     * Builds the Drive client once and reuses it; every call connects it again. On connection the
     * Drive open-file picker starts with request 889, whose result fills pathInput. A failure that
     * has a resolution starts that resolution with request 890. Exceptions from starting either
     * intent are dropped.
     */
    private void connectDrive() {
        if (driveClient == null) {
            driveClient = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnectionSuspended(int cause) {
                        }
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            try {
                                IntentSender intentSender = Drive.DriveApi
                                        .newOpenFileActivityBuilder().build(driveClient);
                                startIntentSenderForResult(
                                        intentSender, 889, null, 0, 0, 0);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnConnectionFailedListener(result -> {
                        if (result.hasResolution()) {
                            try {
                                // A resolution result of 890 makes onActivityResult call
                                // driveClient.connect() again.
                                result.startResolutionForResult(myfolder_activity.this, 890);
                            } catch (Exception e) {
                            }
                        } else {
                            // No resolution is possible, so only the Play services error dialog is
                            // shown and the client stays unconnected.
                            GoogleApiAvailability.getInstance()
                                    .getErrorDialog(myfolder_activity.this, result.getErrorCode(), 0).show();
                        }
                    }).build();
        }
        // Runs for a new and for an existing client, so tapping browse again after a failed
        // attempt retries the connection.
        driveClient.connect();
    }

    /**
     * Opens the main action menu at v, or does nothing while it is already showing. The entries
     * depend on whether the current folder is a word folder and on the depth of folderStack.
     */
    private boolean showMainMenu(View v) {
        if (popupMenu != null && popupMenu.isShowing())
            return true;
        popupMenu = new ActionMenu(this, LinearLayout.VERTICAL);
        popupMenu.setOnItemClickListener(this::onMenuSelected);
        // The second number of each addItem call is the id that onMenuAction switches on; for
        // example 2 toggles the search bar and 13 rebuilds the folder from disk.
        popupMenu.addItem(0, 2, 0, R.string.searchState);
        if (currentFolder.wordFolder) {
            popupMenu.addItem(1, 5, 0, R.string.myfolder_add_data);
            popupMenu.addItem(1, 7, 0, R.string.ugp_imports);
            // Refresh only on the top folder
            if (folderStack.size() <= 1)
                popupMenu.addItem(0, 13, 0, R.string.ugp_refresh);
            // Toggle labels show the current state, such as the back-jump title followed by :on,
            // so the label read from backToNext matches what a tap will turn off.
            popupMenu.addItem(2, 8, 0,
                    getString(R.string.myfolder_back_jump) + ":" +
                            getString(backToNext ? R.string.on : R.string.off)
            );
        }
        popupMenu.addItem(2, 3, 0,
                getString(R.string.test_date) + ":" +
                        getString(showLastDay ? R.string.on : R.string.off)
        );
        popupMenu.addItem(2, 4, 0,
                getString(R.string.explain_name) + ":" +
                        getString(showExplain ? R.string.on : R.string.off)
        );
        popupMenu.addItem(3, 10, 0, R.string.ugp_sort);
        popupMenu.addItem(3, 11, 0, R.string.mynote_clipboard);
        popupMenu.addItem(3, 12, 0, R.string.setting);
        // The classify and readme entries appear only at the top level of a folder that is not a
        // word folder. The classify entry also needs CloudSync to report itself unavailable.
        if (!currentFolder.wordFolder && folderStack.size() <= 1) {
            if (!new CloudSync().isAvailable()) {
                popupMenu.addItem(4, 19, 0, R.string.myfolder_add_classify);
            }
            popupMenu.addItem(4, 20, 0, R.string.readme);
        }
        popupMenu.show(v);
        popupMenu.setStyle(4);
        return true;
    }

    /**
     * Consumes only the key-down of Enter and hides the keyboard. Filtering already happens on
     * every text change, so Enter has nothing else to do. Other keys return false and reach the
     * search box.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Hide soft keyboard from user
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    private void onMenuSelected(ActionMenu menu, int buttonId) {
        onMenuAction(buttonId);
    }
    /**
     * OK handler of the new-file dialog: pathEdit carries the directory field and editPath the
     * file-name field, joined into one File. The dialog stays open when input is rejected or the
     * file already exists. It is dismissed after success, and also after an IOException from
     * getCanonicalPath, which adds nothing.
     */
    private void addFileItem(EditText pathEdit, EditText editPath, EditText editName,
                             EditText editExtra, View v) {
        String path = pathEdit.getText().toString().trim();
        String fileName = editPath.getText().toString().trim();
        File file = new File(path, fileName);
        // An empty name, or a name that already names a directory, is rejected before anything is
        // created.
        if (fileName.length() == 0 || file.isDirectory()) {
            showToast(R.string.empty_file_or_that_is_directory, 0);
            return;
        }
        String title = editName.getText().toString().trim();
        // Without a title the file name minus its last extension is used; for example
        // lesson.v2.html gives lesson.v2.
        if (title.length()==0) {
            title = file.getName();
            int dot = title.lastIndexOf('.');
            if(dot!=-1)
                title = title.substring(0, dot);
        } else if (debugMode) {
            try {
                int score = Integer.valueOf(title);
                if (score == 2) {
                    KoreanMemoUtils.setLocked(false);
                    KoreanMemoUtils.setPremium(this, true);
                    KoreanMemoUtils.setLocked(true);
                    title = "hide_advertis";
                } else if (score == 3) {
                    KoreanMemoUtils.setLocked(false);
                    KoreanMemoUtils.setTrial(this, true);
                    KoreanMemoUtils.setLocked(true);
                    title = "free_download";
                } else {
                    WordBook.getInstance().setScore(score, false);
                    title = "Set Score to " + score;
                }
                Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();
                return;
            } catch (NumberFormatException ex) {
            }
        }
        try {
            // The canonical path resolves the typed directory, so the stored src has no relative
            // parts.
            path = file.getCanonicalPath();
            // An extension is added only when the typed name has none. Directories and word
            // folders become .xml files, word books stay without one, and other types get their
            // type name. For example Trip as a word folder in /d becomes /d/Trip.xml.
            if (file.getName().lastIndexOf('.')==-1) {
                if (currentType == FileType.eDirectory || currentType == FileType.eWordFolder)
                    path += ".xml";
                else if(currentType != FileType.eWordBook) {
                    path = path + "." + currentType.getTypeName();
                }
            }
            // prepareFile returns false for an existing file, so this dialog never links a second
            // entry to a file that was already there; the dialog stays open for another name.
            if (!prepareFile(path, currentType))
                return;
            FolderItem item = new FolderItem(title);
            item.src = path;
            String str = editExtra.getText().toString().trim();
            if (str.length() > 0)
                item.explain = str;
            item.type = currentType;
            // The item goes into FolderStore and the adapter both, keeping the two lists in step.
            // changed makes the next save write the folder.
            FolderStore.addItem(item);
            listAdapter.add(item);
            listAdapter.changed = true;
            if (currentFolder.wordFolder)
                CloudSync.sync();
            KoreanMemoUtils.scrollToPosition(listView, listAdapter.getCount() - 1);
        } catch (IOException ex) {

        }
        // Reached after success, or after an IOException that added nothing.
        dialog.dismiss();
    }
    /**
     * OK handler of the add-data dialog. It links an existing location without touching the file
     * system. The title and pathInput must both be non-empty; otherwise a toast shows and the
     * dialog stays open. The location is stored as typed, so it may be a path, a content URI or a
     * web link.
     */
    private void addItemFromForm(EditText editMajor, EditText editExtra, View v) {
        String title = editMajor.getText().toString().trim();
        if (title.length() == 0) {
            showToast(R.string.empty_major_name, 0);
            return;
        }
        String path = pathInput.getText().toString().trim();
        if (path.length() == 0) {
            showToast(R.string.empty_file_or_that_is_directory, 0);
            return;
        }
        FolderItem item = new FolderItem(title);
        item.src = path;
        String str = editExtra.getText().toString().trim();
        if (str.length() > 0)
            item.explain = str;
        item.type = currentType;
        FolderStore.addItem(item);
        listAdapter.add(item);
        listAdapter.changed = true;
        if (currentFolder.wordFolder)
            CloudSync.sync();
        KoreanMemoUtils.scrollToPosition(listView, listAdapter.getCount() - 1);
        dialog.dismiss();
    }
    /**
     * Creates the file for a new item and returns true only when it did not exist before. A docx
     * file gets a copy of the bundled empty_root raw resource, every other type an empty file. An
     * existing file shows a toast and returns false, and any exception also ends in false.
     */
    private boolean prepareFile(String path, FileType type) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                if (type == FileType.eDocx) {
                    InputStream resStream = getResources()
                            .openRawResource(R.raw.empty_root);
                    FileOutputStream fileOut;
                    try {
                        // If the output cannot be opened, the resource stream is closed before
                        // rethrowing, since the finally below only covers the copy.
                        fileOut = new FileOutputStream(file);
                    } catch (IOException ex) {
                        resStream.close();
                        throw ex;
                    }
                    try {
                        byte buf[] = new byte[1024];
                        int len;
                        // Copies in 1024-byte chunks. read returns -1 at the end, which the > 0
                        // test also catches.
                        while ((len = resStream.read(buf)) > 0) {
                            fileOut.write(buf, 0, len);
                        }
                    } catch (Exception ex) {
                        // A failed copy removes the partly written file so no broken document
                        // remains.
                        file.delete();
                        return false;
                    } finally {
                        try {
                            resStream.close();
                            fileOut.close();
                        } catch (Exception ex2) {
                        }
                    }
                } else
                    file.createNewFile();
                return true;
            } else
                showToast(R.string.file_existed, 0);
        } catch (Exception ex) {
        }
        return false;
    }
    /**
     * which is the row index in the list built by FileType.getLabels for the same scope, so
     * getByScope maps it back to a type. Exceptions while updating the views are dropped, but
     * currentType and the button text are already set.
     */
    private void onFilterChosen(FileType.FileTypeScope scope, EditText editFolder, DialogInterface dialog, int which) {
        currentType = FileType.getByScope(scope, which);
        typeButton.setText(currentType.labelResId);
        try {
            // Only the eAll scope toggles the browse icon; the other scopes leave its visibility
            // as it was.
            if (scope == FileType.FileTypeScope.eAll)
                folderButton.setVisibility(currentType.visible ? View.VISIBLE : View.GONE);
            // editFolder is given only by the new-file dialog. It gets the user classify directory
            // for word books and word folders, and otherwise the notes directory, where word_notebook
            // opens text and HTML files.
            if (editFolder != null) {
                String dirPath = 
                (currentType == FileType.eWordBook || currentType == FileType.eWordFolder) ?
            		 KoreanMemoUtils.getUserClassifyDirectory(true) : KoreanMemoUtils.getNotesDirectory(true);
                editFolder.setText(dirPath);
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Compares names ignoring case, and descending flips the sign. For example apple against
     * Banana gives a negative value, so apple sorts first ascending and last descending.
     */
    private static int compareItems(boolean descending, FolderItem item1, FolderItem item2) {
        int compare = item1.name.compareToIgnoreCase(item2.name);
        return descending ? compare * -1 : compare;
    }

    /**
     * Blocks a second tap while one is being handled; each path through onClick clears it again
     * before leaving.
     */
    private boolean busy = false;
    /**
     * Handles a tap on a row. In clipboard mode it toggles the row's check, or, once copy or cut
     * has filled the clipboard, lets the user step into a folder to choose where to paste.
     * Otherwise it selects the item and opens it. Folders are pushed on the stack, word books open
     * in the study screen, and text and HTML files open in the notebook. Everything else goes
     * through an ACTION_VIEW intent.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        // Opens the word-book editor for a book that could not be studied; it is reached from the
        // OK button of the dialog below.
        private void startEditActivity(FolderItem item, DialogInterface dialog, int which) {
            Intent intent = new Intent(myfolder_activity.this,
                    editUserGroup_activity.class);
            intent.putExtra("a_file", item.src);
            intent.putExtra("title", item.name);
            startActivity(intent);
        }

        public void onClick(View v) {

            if (busy)
                return;
            busy = true;
            FolderItem item = (FolderItem) v.getTag(R.id.tag_show_content);
            // checkStateShown is false while items are being picked and true once copy or cut has
            // filled the clipboard, so only then do folder taps navigate.
            if (listAdapter.checkMode) {
                if (!listAdapter.checkStateShown) {
                    item.checked ^= true;
                    listAdapter.notifyDataSetChanged();
                } else if (item.type == FileType.eDirectory || item.type == FileType.eWordFolder) {
                    // The entry is pushed on folderStack and its title on the spinner. Selecting
                    // the new last position then makes onItemSelected load the folder.
                    FolderEntry folderItem = new FolderEntry(item.name, item.src, item.type == FileType.eWordFolder);
                    folderStack.add(folderItem);
                    pathAdapter.add(item.name);
                    pathAdapter.notifyDataSetChanged();
                    Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
                    if (spinner != null)
                        spinner.setSelection(folderStack.size() - 1, true);
                }
                busy = false;
                return;
            }
            try {
                listAdapter.select(item);
                Uri uri;
                Intent intent = new Intent();
                // Any src containing :// is handled as a URI (web link, Drive link or content URI)
                // and skips every local-file branch.
                if (item.src.contains("://"))
                    uri = Uri.parse(item.src);
                else {
                    File file = new File(item.src);
                    if (item.type == FileType.eDirectory || item.type == FileType.eWordFolder) {
                        FolderEntry folderItem = new FolderEntry(item.name, item.src, item.type == FileType.eWordFolder);
                        folderStack.add(folderItem);
                        pathAdapter.add(item.name);
                        pathAdapter.notifyDataSetChanged();
                        Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
                        if (spinner != null)
                            spinner.setSelection(folderStack.size() - 1, true);
                        busy = false;
                        return;
                    } else if (item.type == FileType.eWordBook) {
                        // openWordBook returns false for a missing file or a book with no words;
                        // the dialog then offers the editor instead.
                        if (!openWordBook(file, item)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    myfolder_activity.this);
                            builder.setIcon(R.drawable.descript)
                                    .setTitle(R.string.edit_user_classify)
                                    .setNeutralButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.ok, (dialog, which) ->
                                            startEditActivity(item, dialog, which))
                                    .create().show();
                        }
                        busy = false;
                        return;
                    }
                    if (item.type == FileType.eText
                            || item.type == FileType.eHtml) {
                        // A missing text or HTML file is created empty before the notebook opens
                        // it. The plain mimeType extra is sent only for text files.
                        if (!file.exists() && !file.createNewFile()) {
                            Toast.makeText(myfolder_activity.this,
                                    "Can not create file!", Toast.LENGTH_SHORT)
                                    .show();
                            busy = false;
                            return;
                        }
                        intent.setClass(myfolder_activity.this, word_notebook.class);
                        intent.putExtra("a_file", item.src);
                        if (item.type == FileType.eText)
                            intent.putExtra("mimeType", "plain");
                        intent.putExtra("title", item.name);
                        startActivity(intent);
                        busy = false;
                        return;
                    } else if (file.exists()) {
                        // Before Android N a file URI is passed. From N on, a FileProvider content
                        // URI with read and write grants is used, since file URIs cannot be handed
                        // to other apps there.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            uri = Uri.fromFile(file);
                        else {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            uri = FileProvider.getUriForFile(myfolder_activity.this,
                                    "com.jaldaren.provider", file);
                        }
                    }  else {
                        Toast.makeText(myfolder_activity.this, "File not found.",
                                Toast.LENGTH_SHORT).show();
                        busy = false;
                        return;
                    }
                }
                intent.setAction(Intent.ACTION_VIEW);
                // Links and Drive files are opened by URI alone; URL items are also marked
                // browsable so a browser can take them.
                if (item.type == FileType.eURL || item.type == FileType.eGoogleDrive) {
                    if (item.type == FileType.eURL)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(uri);
                } else {
                    // The MIME type comes from the item's type, or for eAuto from the path's
                    // extension, and as a last resort from the content resolver. If none is found,
                    // the intent carries only the URI and the system picks by it.
                    String mime = null;
                    if (item.type != FileType.eAuto)
                        mime = item.type.getMimeType();
                    else {
                        String ext = extensionOf(item.src);
                        if (ext != null)
                            mime = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(ext);
                    }
                    if (mime == null)
                        mime = getContentResolver().getType(uri);
                    if (mime != null && mime.length() > 0) {
                        intent.setDataAndType(uri, mime);
                    } else
                        intent.setData(uri);
                }
                // NEW_TASK lets the viewer run in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException ne) {
                Toast.makeText(myfolder_activity.this,
                        "No application found which can open the file",
                        Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(myfolder_activity.this, "File not found.",
                        Toast.LENGTH_SHORT).show();
            }
            busy = false;
        }

    };
    /**
     * Returns the lower-case text after the last dot, cut at a query, a percent escape or a slash.
     * For example a.PDF?dl=1 gives pdf, and notes.txt%20x gives txt. A path with no dot gives
     * null.
     */
    private String extensionOf(String path) {
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        if (path.lastIndexOf(".") == -1) {
            return null; // no extension
        }
        String ext = path.substring(path.lastIndexOf(".") + 1);
        if (ext.contains("%")) {
            ext = ext.substring(0, ext.indexOf("%"));
        }
        // A dot in an earlier segment, as in /dir.v1/file, first yields v1/file, which this cuts
        // back to v1.
        if (ext.contains("/")) {
            ext = ext.substring(0, ext.indexOf("/"));
        }
        return ext.toLowerCase();
    }
    /**
     * Builds the list the adapter shows from FolderStore.getItems(). With no search text it
     * returns a copy of all items. With text it keeps items whose name or explain matches. If the
     * store has no list it returns an empty one. When showCount is true the number of matches is
     * shown as a toast.
     */
    private List<FolderItem> filteredItems(boolean showCount) {
        List<FolderItem> list = new ArrayList<>();
        Pattern p = null;
        if (searchText == null || searchText.length() == 0) {
            if (FolderStore.getItems() != null && FolderStore.getItems().size() > 0)
                list.addAll(FolderStore.getItems());
            return list;
        } else if (FolderStore.getItems() == null)
            return list;
        if (searchText.indexOf('?') != -1
                || searchText.indexOf('？') != -1
                || searchText.indexOf('*') != -1
                || searchText.indexOf('[') != -1) {
            // Each ? or full-width ？ becomes ., each * becomes .*, and a .* right after ] is
            // folded back to ]* so a class like [ab]* repeats. For example ca?e* gives ca.e.*, and
            // [ab]* gives [ab]* again.
            String sp = searchText.replaceAll("[\\?？]", ".");
            sp = sp.replaceAll("\\*", ".*");
            sp = sp.replaceAll("\\]\\.\\*", "]*");
            try {
                // An invalid pattern leaves p null, so the search falls back to a plain
                // case-insensitive substring match of the raw text.
                p = Pattern.compile(sp, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ex) {
            }
        }
        String textval = searchText.toLowerCase(Locale.US);
        int len = searchText.length();
        boolean bf;
        try {
            for (FolderItem item : FolderStore.getItems()) {
                bf = false;
                if (item.name != null) {
                    // With a pattern, find matches anywhere in the name. Without one, a name
                    // shorter than the search text cannot contain it and is skipped.
                    if (p != null)
                        bf = p.matcher(item.name).find();
                    else if (len <= item.name.length())
                        bf = item.name.toLowerCase(Locale.US).contains(textval);
                }
                // The explain text is tested only when the name did not match, so each item is
                // added at most once.
                if (!bf && item.explain != null) {
                    if (p != null)
                        bf = p.matcher(item.explain).find();
                    else if (len <= item.explain.length())
                        bf = item.explain.toLowerCase(Locale.US)
                                .contains(textval);
                }
                if (bf)
                    list.add(item);
            }
        } catch (Exception ex) {
        }

        // The count toast shows the number of items kept, between the match_head and match_tail
        // strings.
        if (showCount) {
            String text = getString(R.string.match_head) + list.size()
                    + getString(R.string.match_tail);
            showTextToast(text, 0, Gravity.CENTER_VERTICAL);
        }
        return list;
    }
    /**
     * Static, so another screen can report a new word count for the item last selected here. It
     * changes nothing unless that item is a word book and the count differs.
     */
    public static void setCurrentItemValue(int num) {
        if (FolderListAdapter.selectedItem == null)
            return;
        if (FolderListAdapter.selectedItem.type != FileType.eWordBook)
            return;
        if (FolderListAdapter.selectedItem.getCount() != num)
            FolderListAdapter.selectedItem.setCount(num);
    }
    private void showTextToast(String text, int offsetY, int gravity) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, offsetY);
        toast.show();
    }
    /**
     * Runs the action for a menu id and returns true for a known id. The ids match those given to
     * addItem in showMainMenu, and onStart also calls it with 20 to show the readme.
     */
    private boolean onMenuAction(int id) {
        switch (id) {
            case 2: {// Search Word
                SharedPreferences preferences = KoreanMemoUtils
                        .getPreferences(myfolder_activity.this);
                // A missing preference reads as false, so the first use turns the bar on. The key
                // is stored as true when the bar is shown and removed when it is hidden.
                boolean toolbar = !preferences.getBoolean("search_folder_toolbar", false);
                SharedPreferences.Editor editor = preferences.edit();
                String text = getString(toolbar ? R.string.on : R.string.off);
                LinearLayout layout = (LinearLayout) findViewById(R.id.SearchFrame);
                if (layout != null) {
                    if (toolbar) {
                        layout.setVisibility(View.VISIBLE);
                        editor.putBoolean("search_folder_toolbar", true);
                        // Showing the bar resumes filtering by the text still in the box. Hiding
                        // it sets searchText to null so every item shows.
                        if (searchBox != null)
                            searchText = searchBox.getText().toString().trim();
                    } else {
                        layout.setVisibility(View.GONE);
                        editor.remove("search_folder_toolbar");
                        searchText = null;
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    }
                    if (listAdapter != null) {
                        listAdapter.replaceItems(filteredItems(false));
                    }
                    text += '\n' + getString(R.string.total_head)
                            + listAdapter.getCount() + getString(R.string.total_tail);
                    showTextToast(text, 0, Gravity.CENTER_VERTICAL);
                }
                editor.apply();
            }
            return true;
            // The study-date and explain toggles flip a flag, pass it to the adapter and store it
            // under the key that onStart reads back.
            case 3: {// Study Date
                showLastDay = !showLastDay;
                showToast(showLastDay ? R.string.on : R.string.off, 0);
                if (listAdapter != null)
                    listAdapter.setShowDates(showLastDay, true);
                SharedPreferences.Editor editor = KoreanMemoUtils
                        .getEditor(myfolder_activity.this);
                editor.putBoolean("myfolder_show_lastday", showLastDay);
                editor.apply();
            }
            return true;
            case 4: {// Vocab Explain
                showExplain = !showExplain;
                showToast(showExplain ? R.string.on : R.string.off, 0);
                if (listAdapter != null)
                    listAdapter.setShowDetail(showExplain, true);
                SharedPreferences.Editor editor = KoreanMemoUtils
                        .getEditor(myfolder_activity.this);
                editor.putBoolean("myfolder_show_explain", showExplain);
                editor.apply();
            }
            return true;
            case 5:
                showAddDataDialog();
                return true;
            // Lists the import sources of myfolder_import_array; onImportChosen handles the
            // choice.
            case 7: {
                AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                builder.setTitle(R.string.ugp_imports)
                        .setIcon(R.drawable.import_file)
                        .setItems(R.array.myfolder_import_array, (dialog, which) ->
                                onImportChosen(dialog, which)
                        )
                        .create().show();
            }
            return true;
            // Adds an entry for user_classify.xml in the data directory as a word folder, only
            // when CloudSync allows creating it; otherwise a failure toast shows.
            case 19:
                if (listAdapter != null && new CloudSync().canCreateClassify()) {
                    FolderItem item = new FolderItem(getString(R.string.myclassify));
                    item.src = new File(KoreanMemoUtils
                            .getDataDirectory(false), "user_classify.xml")
                            .getAbsolutePath();
                    item.type = FileType.eWordFolder;
                    FolderStore.addItem(item);
                    listAdapter.add(item);
                    listAdapter.changed = true;
                    KoreanMemoUtils.scrollToPosition(listView, listAdapter.getCount() - 1);
                } else
                    showToast(R.string.copy_failure, 0);
                return true;
            case 20: {
                AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                builder.setTitle(R.string.readme).setMessage(R.string.my_folder_info)
                        .setNeutralButton(R.string.quit, (dialog, which) ->
                                cancelQuit(dialog, which))
                        .show();
            }
            return true;
            // Saved under the key that onStart reads, so the choice survives restarts.
            case 8: {// Switch Turn Back
                backToNext = !backToNext;
                showToast(backToNext ? R.string.on : R.string.off, 0);
                SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
                editor.putBoolean("myfolder_back_to_next", backToNext);
                editor.apply();
            }
            return true;
            case 10: {// Item Sort
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(R.array.sort_classify,
                        (dialog, which) -> onSortChosen(dialog, which))
                        .show();
            }
            return true;
            // Enters clipboard mode: the normal tools hide, the clipboard tools show, every check
            // is cleared and rows become checkable. Paste stays hidden until copy or cut fills the
            // clipboard.
            case 11:// Show Clipboard
                findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
                findViewById(R.id.NormalTools).setVisibility(View.GONE);
                findViewById(R.id.ClipboardTools).setVisibility(View.VISIBLE);
                findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.ivPaste).setVisibility(View.GONE);
                listAdapter.setAllChecked(false);
                listAdapter.setCheckMode(true);
                return true;
            case 12:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            // Asks before refreshFromDisk, which replaces the folder's list with what is found on
            // disk.
            case 13: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Refresh...").setMessage(getString(R.string.alert_refresh))
                        .setIcon(R.drawable.refresh)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                refreshFromDisk(dialog, which))
                        .setNegativeButton(R.string.cancel, (dialog, which) ->
                                cancelRefresh(dialog, which))
                        .show();
                return true;
            }
            default:
                return false;
        }
    }
    private static void cancelQuit(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    private static void cancelRefresh(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Rebuilds the top word folder from the files in the user classify directory, replacing its
     * saved list. Directories and names ending in .rc or .bak are skipped. A name ending in .xml
     * becomes a word folder without that suffix, and any other file a word book. For example
     * Verbs.xml gives the word folder Verbs and Food gives the word book Food. The list is written
     * to user_classify.xml in the data directory, and the store is then reloaded from that file.
     */
    private void refreshFromDisk(DialogInterface dialog, int which) {
        String path = KoreanMemoUtils.getUserClassifyDirectory(false);
        // Returns without change when the directory is unknown or cannot be listed.
        if (path == null) return;
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) return;
        List<FolderItem> items = new ArrayList<>();
        for (File file : files) {
            // Skip directories
            if (file.isDirectory()) continue;
            path = file.getName();
            if (path.endsWith(".rc")
                    || path.endsWith(".bak")) continue;
            FolderItem item = new FolderItem(path);
            item.src = file.getAbsolutePath();
            FileType ft;
            if (path.endsWith(".xml")) {
                item.name = path.substring(0, path.length() - 4);
                ft = FileType.eWordFolder;
            }
            else {
                ft = FileType.eWordBook;
            }
            item.type = ft;
            items.add(item);
            if(listAdapter != null)
                listAdapter.changed = true;
            // The debug_mode file is still listed as a word book; it also turns debugMode on for
            // this screen.
            if (path.equals("debug_mode"))
                debugMode = true;
        }
        File xmlFile = new File(KoreanMemoUtils
                .getDataDirectory(true), "user_classify.xml");
        FolderStore fsx = new FolderStore();
        fsx.writeXml(xmlFile, items);
        // The store is reset and then loaded from the file just written; the adapter is rebuilt
        // from it with a match count.
        FolderStore.reset();
        FolderStore.load(xmlFile);
        if (currentFolder.wordFolder)
            CloudSync.sync();
        if (listAdapter != null)
            listAdapter.replaceItems(filteredItems(true));
    }
    /**
     * Loads the book into WordBook and, when it has words, starts the study screen for it; returns
     * false for a missing file or a count of zero. The caller then offers the editor.
     */
    boolean openWordBook(File file, FolderItem item) {
        if (file.exists()) {
            WordBook.getInstance().loadFile(file);
            // A count that differs from the one stored on the item is copied into it and marks the
            // folder changed, so the list shows and saves the new number.
            int n = WordBook.getInstance().getWriteCount();
            if (n != item.getCount()) {
                item.setCount(n);
                listAdapter.changed = true;
            }
            // Before the study screen starts, the session goes back to position 0, takes the
            // user_classify star mask and filter settings, and selects the eUserClassify list
            // mode.
            if(n > 0) {
                VocabSession.getInstance().setNumber(0);
                VocabSession session = VocabSession.getInstance();
                session.setFilterMask(KoreanMemoUtils.getStarMask(this, "user_classify", true));
                session.loadFilterSettings(this, "user_classify");
                session.selectByMode(VocabSession.ListMode.eUserClassify);
                Intent intent = new Intent(this, explain_activity.class);
                HashMap<String, String> map = new HashMap<>();
                map.put("ItemName", "user_classify");
                map.put("ItemInfo", item.name);
                map.put("filepath", item.src);
                map.put("editable", "1");
                // NoJumpPage is set unless this is a word folder with back-jump on. Only in that
                // case is the screen started for result 895, through which it asks for the next or
                // previous book.
                if (!currentFolder.wordFolder || !backToNext)
                    map.put("NoJumpPage", "1");
                intent.putExtra("HashObject", map);
                if (currentFolder.wordFolder && backToNext)
                    startActivityForResult(intent, 895);
                else
                    startActivity(intent);
                overridePendingTransition(R.anim.grow_from_bottom,
                        R.anim.shrink_from_top);
                return true;
            }
        }
        return false;
    }
    /**
     * Handles results only when RESULT_OK. Each handled request code returns, while unknown codes
     * and cancelled results reach super.
     */
    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result of the FileDialog started by importTextFile; RESULT_PATH is the chosen
                // file.
                case 892: {// FILE SELECT
                    String path = intent.getStringExtra("RESULT_PATH");
                    if (WordBook.getInstance().isTextFile(path)) {
                        String fileName = new File(path).getName();
                        // The book name is the file name without its last extension; for example
                        // words.txt gives words.
                        int pos = fileName.lastIndexOf(".");
                        if (pos != -1)
                            fileName = fileName.substring(0, pos);
                        String destDir = KoreanMemoUtils.getUserClassifyDirectory(true);
                        // An existing book of that name leads to a choice of replace, merge or
                        // cancel; dup is a final copy of the name for the lambdas.
                        if (new File(destDir, fileName).exists()) {
                            String dup = fileName;
                            AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                            builder.setTitle(R.string.ugp_imports)
                                    .setIcon(R.drawable.import_file)
                                    .setMessage(R.string.file_exist)
                                    .setPositiveButton(R.string.replace, (DialogInterface dialog, int which) ->
                                            replaceImport(dup, path, dialog, which))
                                    .setNeutralButton(R.string.merge, (DialogInterface dialog, int which) ->
                                            mergeImport(dup, path, dialog, which))
                                    .setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) ->
                                            cancelFilter(dialog, which)).show();
                        } else if (WordBook.getInstance().copyToSd(path, fileName)) {
                            FolderItem item = new FolderItem(fileName);
                            File destFile = new File(KoreanMemoUtils.getUserClassifyDirectory(true), fileName);
                            item.src = destFile.getAbsolutePath();
                            item.type = FileType.eWordBook;
                            FolderStore.addItem(item);
                            listAdapter.add(item);
                            listAdapter.changed = true;
                            KoreanMemoUtils.scrollToPosition(listView, listAdapter.getCount() - 1);
                        } else
                            showToast(R.string.copy_failure, 0);
                    } else
                        showToast(R.string.not_text_data, 0);
                }
                return;
                // Result of chooseFile. The returned URI is turned into a file path where possible
                // and written to pathInput, and the type button may change to match the file.
                case 888: {// Browse file/directory from another app
                    try {
                        Uri uri = intent.getData();
                        String fileName = null;
                        if (uri != null) {
                            // Word books and word folders keep their type. Any other type is
                            // replaced by the one matching the file's extension, taken from the
                            // content MIME type or from the file URL.
                            if (currentType != FileType.eWordBook && currentType != FileType.eWordFolder) {
                                String ext = null;
                                if (uri.getScheme().equals("content")) {
                                    ContentResolver cr = this.getContentResolver();
                                    MimeTypeMap mtp = MimeTypeMap.getSingleton();
                                    ext = mtp.getExtensionFromMimeType(cr.getType(uri));
                                } else {
                                    String path = uri.getPath();
                                    File file = new File(path);
                                    ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                                }
                                if (ext != null) {
                                    currentType = FileType.fromMimeType(ext);
                                    typeButton.setText(currentType.labelResId);
                                }
                            }
                            // A document id has the form type:rest. For example
                            // primary:Download/a.pdf splits into id primary and path
                            // Download/a.pdf. An id that does not split into exactly two parts is
                            // used whole with an empty type.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                    && DocumentsContract.isDocumentUri(this, uri)) {
                                String wholeID = DocumentsContract.getDocumentId(uri);
                                String id = "";
                                String[] colId = wholeID.split(":");
                                if (colId.length == 2) {
                                    id = colId[0];
                                    wholeID = colId[1];
                                }
                                final String[] column = {MediaStore.Images.Media.DATA};
                                Cursor cursor = null;
                                final String authority = uri.getAuthority();
                                Uri collection = null;
                                switch (authority) {
                                    // Media documents are looked up in the MediaStore collection
                                    // for image, video or audio by _id, and the DATA column gives
                                    // the path. Any other type leaves fileName null.
                                    case "com.android.providers.media.documents":
                                        if ("image".equals(id)) {
                                            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                        } else if ("video".equals(id)) {
                                            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                        } else if ("audio".equals(id)) {
                                            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                        }
                                        if (collection != null) {
                                            final String where = "_id=?";
                                            final String[] wholeArr = {wholeID};

                                            try {
                                                cursor = this.getContentResolver().query(collection, column, where, wholeArr, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    final int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
                                                    fileName = cursor.getString(columnIndex);
                                                }
                                            } finally {
                                                if (cursor != null)
                                                    cursor.close();
                                            }
                                        }
                                        break;
                                    // Download documents use the public downloads URI with the
                                    // numeric id; a non-numeric id throws, and the catch below
                                    // only prints the trace.
                                    case "com.android.providers.downloads.documents":
                                        collection = Uri.parse("content://downloads/public_downloads");
                                        final Uri uriD = ContentUris.withAppendedId(collection, Long.valueOf(wholeID));
                                        try {
                                            cursor = this.getContentResolver().query(uriD, column, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                final int columnIndex = cursor.getColumnIndexOrThrow(column[0]);
                                                fileName = cursor.getString(columnIndex);
                                            }
                                        } finally {
                                            if (cursor != null)
                                                cursor.close();
                                        }
                                        break;
                                    // Other providers: the path part is tried as given and then
                                    // relative to external storage, as in the
                                    // primary:Download/a.pdf example above.
                                    default:
                                        File file = new File(wholeID);
                                        if (file.exists()) {
                                            fileName = file.getAbsolutePath();
                                        } else {
                                            file = new File(Environment.getExternalStorageDirectory(), wholeID);
                                            if (file.exists()) {
                                                fileName = file.getAbsolutePath();
                                            }
                                        }
                                }
                            } else if("content".equalsIgnoreCase(uri.getScheme())) {
                                // A plain content URI is queried for its DATA column; a provider
                                // without that column throws and is caught below.
                                String[] projection = { MediaStore.Images.Media.DATA };
                                Cursor cursor = null;
                                try {
                                    cursor = getContentResolver().query(uri, projection, null, null, null);
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                        fileName = cursor.getString(column_index);

                                    }
                                } finally {
                                    if (cursor != null)
                                        cursor.close();
                                }
                            } else if("file".equalsIgnoreCase(uri.getScheme())) {
                                fileName = uri.getPath();
                            }
                        }
                        // When no path was found, the raw URI string is used, so the field still
                        // names the picked data.
                        if (fileName == null)
                            fileName = intent.getDataString();
                        if (fileName != null)
                            pathInput.setText(fileName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
                // Result of the resolution started in connectDrive; connecting again goes on to
                // the Drive picker.
                case 890:
                    if (driveClient != null) {
                        driveClient.connect();
                    }
                    return;
                // Result of the Drive picker started in connectDrive's onConnected.
                case 889: {// Picked from Google Drive
                    try {
                        DriveId driveId = (DriveId)
                                intent.getParcelableExtra("response_drive_id");
                        // The link is built from the picked file's Drive resource id; a missing
                        // extra throws and leaves the field unchanged.
                        String path = "https://drive.google.com/file/d/" + driveId.getResourceId() + "/edit";
                        pathInput.setText(path);
                    } catch (Exception ex) {
                    }
                }
                return;
                // Result of drive_storage_activity, started by downloadFromDrive. RESULT_SELECT
                // names the downloaded books, and RESULT_DESCRIPTION holds a summary at the same
                // index. Each becomes a word book entry in the classify directory, and the folder
                // is saved at once instead of waiting for onStop.
                case 891:
                    if (listAdapter == null) return;
                    ArrayList<String> fileList = intent.getStringArrayListExtra("RESULT_SELECT");
                    ArrayList<String> summaryList = intent.getStringArrayListExtra("RESULT_DESCRIPTION");
                    String destDir = KoreanMemoUtils.getUserClassifyDirectory(true);
                    for (int i = 0; i < fileList.size(); i++) {
                        String name = fileList.get(i);
                        FolderItem fileitem = new FolderItem(name);
                        File destFile = new File(destDir, fileitem.name);
                        fileitem.src = destFile.getAbsolutePath();
                        String summary = summaryList.get(i);
                        if (summary.length() > 0) {
                            // Everything up to the last comma is dropped, then every parenthesised
                            // part, then surrounding spaces. For example Lv1, Unit 3 (50 words)
                            // becomes Unit 3.
                            summary = summary.replaceAll(".*?,", "");
                            summary = summary.replaceAll("\\(.*?\\)", "").trim();
                            if (summary.length() > 0)
                                fileitem.explain = summary;
                        }
                        fileitem.type = FileType.eWordBook;
                        FolderStore.addItem(fileitem);
                        listAdapter.add(fileitem);
                        listAdapter.changed = true;
                    }
                    if (listAdapter.changed) {
                        FolderStore.save();
                        if (currentFolder.wordFolder)
                            CloudSync.sync();
                    }
                    // Cleared after the save so onStop and the next folder switch do not save it
                    // again.
                    listAdapter.changed = false;
                    KoreanMemoUtils.scrollToPosition(listView, listAdapter.getCount() - 1);

                    return;
                // Result of pickerDriveFile, started from the import menu. The session is reset to
                // the user-classify list before showImportDialog asks for a book name.
                case 894://IMPORT FROM GOOGLE DRIVE
                {
                    VocabSession.getInstance().resetFilterMask();
                    VocabSession.getInstance().resetFilters();
                    VocabSession.getInstance().setNumber(0);
                    VocabSession.getInstance().selectByMode(VocabSession.ListMode.eUserClassify);
                    showImportDialog();
                }
                return;
                // Sent back by the study screen when backToNext started it for result. command_pos
                // 2 moves forward through the folder and 1 backward; other values, or a folder
                // with no list, do nothing.
                case 895: {// Open the next or previous word book
                    int opt = intent.getIntExtra("command_pos", 0);
                    if (opt < 1 || 2 < opt || FolderStore.getItems() == null)
                        return;
                    int size = FolderStore.getItems().size();
                    int n = 0;
                    // The scan starts at the end the move leaves from: index 0 when moving
                    // forward, size - 1 when moving backward. It runs until it meets the selected
                    // item, then goes on in the same direction to the first word book and opens
                    // it. For example with five items, the selected one at 2 and command 2,
                    // indices 3 and 4 are tried in turn.
                    int direction = 1;
                    if (opt == 1) {
                        n = size - 1;
                        direction = -1;
                    }
                    try {
                        while (n >= 0 && n < size
                                && FolderStore.getItems().get(n) != FolderListAdapter.selectedItem) {
                            n += direction;
                        }
                        // Nothing happens when the selected item is no longer in the store.
                        if (n < 0 || n >= size)
                            return;
                        FolderItem item;
                        for (n += direction; n >= 0 && n < size; n += direction) {
                            item = FolderStore.getItems().get(n);
                            if (item.type == FileType.eWordBook) {
                                listAdapter.select(item);
                                String fileName = item.src;
                                openWordBook(new File(fileName), item);
                                return;
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * Replace choice for an imported name that already exists: the old book is deleted, the text
     * file is copied under the same name, and WordBook drops its current book.
     */
    private void replaceImport(String name, String path, DialogInterface dialog, int which) {
        dialog.dismiss();
        WordBook.getInstance().deleteFile(name);
        listAdapter.changed = true;
        if (!WordBook.getInstance().copyToSd(path, name))
            showToast(R.string.copy_failure, 0);
        WordBook.getInstance().clearCurrent();
    }
    private static void cancelFilter(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Merge choice: the existing book is loaded, the text file's words are added to it, and
     * saveAll runs with hideProgress as its callback, which hides the progress marker shown here.
     */
    private void mergeImport(String name, String path, DialogInterface dialog, int which) {
        dialog.dismiss();
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

        WordBook.getInstance().loadExternal(name);
        WordBook.getInstance().loadFromPath(path, false);
        WordBook.getInstance().saveAll(null, this::hideProgress);
    }
    private void hideProgress() {
        WordBook.getInstance().clearCurrent();
        findViewById(R.id.marker_progress).setVisibility(View.GONE);
    }
    /**
     * pos is the row of myfolder_import_array. 0 picks a text file and 1 a Drive file, which needs
     * a network. 2 and 3 select the eMarkOnly or eWrongRec session list and then ask for a new
     * book name.
     */
    private void onImportChosen(DialogInterface dialog, int pos) {
        dialog.dismiss();
        switch (pos) {
            case 0: {// Import Data
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.descript)
                        .setTitle("Import Data")
                        .setMessage(R.string.alert_import)
                        .setNeutralButton(R.string.ok, (dialog1, which) ->
                                importTextFile(dialog1, which))
                        .show();
            }
            break;
            case 1:
                if (KoreanMemoUtils.isNetworkConnected(this))
                    startActivityForResult(new Intent(this,
                            pickerDriveFile.class), 894);
                else
                    showToast(R.string.NetUnconnect, 0);
                break;
            case 2: {
                // Pass flags and the session's filter mask and filters are cleared first, so the
                // selected list is not narrowed by earlier settings.
                WordBook.getInstance().resetPassFlags();
                VocabSession.getInstance().resetFilterMask();
                VocabSession.getInstance().resetFilters();
                VocabSession.getInstance()
                        .selectByMode(VocabSession.ListMode.eMarkOnly);
                showImportDialog();
            }
            break;
            case 3: {
                WordBook.getInstance().resetPassFlags();
                VocabSession.getInstance().resetFilterMask();
                VocabSession.getInstance().resetFilters();
                VocabSession.getInstance()
                        .selectByMode(VocabSession.ListMode.eWrongRec);
                showImportDialog();
            }
            break;
        }
    }
    /**
     * Opens FileDialog at the external storage root, showing only txt files with folders not
     * selectable; the result arrives as request 892.
     */
    private void importTextFile(DialogInterface dialog, int which) {
        Intent intent = new Intent(getBaseContext(), FileDialog.class);
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[]{"txt"});
        startActivityForResult(intent, 892);
        dialog.cancel();
    }
    /**
     * Handles the options icon of a row and shows its item menu; the handlers below work on that
     * row's item.
     */
    private View.OnClickListener rowCheckListener = new View.OnClickListener() {
        public void onClick(View v) {
            FolderItem item = (FolderItem) v.getTag(R.id.tag_show_content);
            // Menu ids: 0 properties, 1 delete, 2 edit book, 3 share, 4 trash; the last three
            // appear only for word books. showItemMenu switches on the same ids.
            ChoiceDialog menu = new ChoiceDialog(myfolder_activity.this, 0);
            menu.addItem(0, R.string.properties_name);
            if (item.type == FileType.eWordBook)
                menu.addItem(2, R.string.edit_user_classify);
            menu.addItem(1, R.string.delete_name);
            if (item.type == FileType.eWordBook) {
                menu.addItem(4, R.string.trash_name);
                menu.addItem(3, R.string.share_user_book);
            }
            menu.setOnItemClickListener((choice, pos) ->
                    showItemMenu(item, choice, pos));
            menu.show(v);
            menu.setStyle(4);
        }

        // Cases 0, 1, 3 and 4 build a dialog into the shared field and reach dialog.show() at the
        // end; they return early while another dialog is showing. Case 2 starts the editor
        // directly. Case 3 returns without a dialog when the book file is missing or has no words.
        private void showItemMenu(FolderItem item, ChoiceDialog choice, int pos) {
            switch (pos) {
                case 0: {// Properties
                    if (dialog != null && dialog.isShowing())
                        return;
                    // currentType is set to the item's type before createFilterRow, so the type
                    // button shows it and saveItemEdits can tell whether it changed.
                    currentType = item.type;
                    AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this);
                    builder.setTitle(R.string.myfolder_edit_data);
                    LinearLayout parent = new LinearLayout(myfolder_activity.this);
                    parent.setOrientation(LinearLayout.VERTICAL);
                    TextView lblMajor = new TextView(myfolder_activity.this);
                    lblMajor.setText(R.string.major_name);
                    parent.addView(lblMajor);
                    EditText editMajor = new EditText(myfolder_activity.this);
                    if (item.name != null)
                        editMajor.setText(item.name);
                    parent.addView(editMajor);
                    TextView lblExplain = new TextView(myfolder_activity.this);
                    lblExplain.setText(R.string.explain_name);
                    parent.addView(lblExplain);
                    EditText editExtra = new EditText(myfolder_activity.this);
                    if (item.explain != null)
                        editExtra.setText(item.explain);
                    parent.addView(editExtra);
                    View spotRow = createSpotRow();
                    parent.addView(spotRow);
                    // pathInput is replaced by this dialog's field, so a browse result now fills
                    // this dialog and saveItemEdits reads it.
                    pathInput = new EditText(myfolder_activity.this);
                    if (item.src != null)
                        pathInput.setText(item.src);
                    parent.addView(pathInput);
                    View filterRow = createFilterRow(false, null);
                    parent.addView(filterRow);
                    ScrollView scrollView = new ScrollView(myfolder_activity.this);
                    scrollView.addView(parent);
                    builder.setView(scrollView)
                            .setPositiveButton(R.string.ok, (dialog1, id) ->
                                    saveItemEdits(editMajor, item, editExtra, dialog1, id))
                            .setNegativeButton(R.string.cancel, (dialog1, id) ->
                                    cancelDeleteFile(dialog1, id));
                    // The dialog is only built here; the shared dialog.show() after the switch
                    // displays it.
                    dialog = builder.create();
                }
                break;
                case 1: {
                    if (dialog != null && dialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this)
                            .setTitle("Confirm Delete...")
                            .setMessage(getString(R.string.confirm_delete_item1) + item.name
                                    + getString(R.string.confirm_delete_item3))
                            .setIcon(R.drawable.eraser)
                            .setNegativeButton(R.string.cancel, (dialog1, id) -> cancelDelete(dialog1, id));
                    // Links and Drive files only lose their entry. Local items offer removing the
                    // entry alone or deleting the file too.
                    if (item.type == FileType.eURL || item.type == FileType.eGoogleDrive) {
                        builder.setPositiveButton(R.string.ok, (dialog1, which) ->
                                removeItem(item, dialog1, which));
                        dialog = builder.create();
                    } else {
                        builder.setNeutralButton(R.string.delete_spot, (dialog1, which) ->
                                removeItemOnly(item, dialog1, which))
                                .setPositiveButton(R.string.delete_file_also, (dialog1, which) ->
                                        deleteItemAndFile(item, dialog1, which));
                        dialog = builder.create();
                    }
                }
                break;
                case 2:
                    listAdapter.select(item);
                    Intent intent = new Intent(myfolder_activity.this,
                            editUserGroup_activity.class);
                    intent.putExtra("a_file", item.src);
                    intent.putExtra("title", item.name);
                    startActivity(intent);
                    return;
                case 3:
                {
                    if (dialog != null && dialog.isShowing())
                        return;
                    File bookFile = new File(item.src);
                    if (bookFile.exists()) {
                        // Loading the book here makes shareWordBook read this book's entries once
                        // the user confirms.
                        WordBook.getInstance().loadFile(bookFile);
                        if(WordBook.getInstance().getWriteCount() > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this)
                                    .setMessage(R.string.share_book_info)
                                    .setPositiveButton(R.string.ok, (dialog1, which) ->
                                            shareWordBook(item, dialog1, which))
                                    .setNegativeButton(R.string.cancel, (dialog1, which) ->
                                            cancelOption(dialog1, which));
                            dialog = builder.create();
                        }
                        else
                            return;
                    } else
                        return;

                }
                break;
                case 4:
                    if (dialog != null && dialog.isShowing())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(myfolder_activity.this)
                            .setTitle(R.string.trash_name)
                            .setMessage(R.string.confirm_delete_item4)
                            .setIcon(R.drawable.eraser)
                            .setNegativeButton(R.string.cancel, (dialog1, id) ->
                                    cancelDialog(dialog1, id))
                            .setPositiveButton(R.string.ok, (dialog1, id) ->
                                    deleteItemFile(item, dialog1, id));
                    dialog = builder.create();
                    break;
                default:
                    return;
            }
            dialog.show();
        }

        // Trash: deletes the book's file but keeps its entry with the count set to zero. WordBook
        // drops its current book and pass flags.
        private void deleteItemFile(FolderItem item, DialogInterface dialog, int which) {
            File delFile = new File(item.src);
            if (delFile.exists())
                delFile.delete();
            item.setCount(0);
            WordBook.getInstance().resetPassFlags();
            WordBook.getInstance().clearCurrent();
            if (listAdapter != null) {
                listAdapter.changed = true;
                listAdapter.notifyDataSetChanged();
            }
        }

        private void cancelDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        // Builds a plain-text list of the loaded book's entries whose Pk starts with 1, one line
        // each as Kr=value. The value is UsI when present and Ch otherwise. For example an entry
        // with Pk 1, Kr A and Ch B gives the line A=B. The text is attached to a mail intent from
        // KoreanMemoUtils with a title and a memo formatted from the item's name and explain.
        private void shareWordBook(FolderItem item, DialogInterface dialog, int which) {
            dialog.dismiss();
            List<Map<String, String>> list = WordBook.getInstance().getEntries();
            StringBuilder text = new StringBuilder();
            // An exception, such as an empty Pk value, ends the loop, and the text built so far is
            // still sent.
            try {
                for (Map<String, String> entry : list) {
                    if (entry == null)
                        continue;
                    if (!entry.containsKey("Pk"))
                        continue;
                    if (entry.get("Pk").charAt(0) != '1')
                        continue;
                    text.append(entry.get("Kr"));
                    text.append("=");
                    String listMode = "Ch";
                    if (entry.containsKey("UsI"))
                        listMode = "UsI";
                    text.append(entry.get(listMode));
                    text.append("\n");
                }
            } catch (Exception ex) {
            }
            String title = getString(R.string.share_user_book)
                    + "[" + getString(R.string.app_name) + "]";
            String memo = String.format(getString(R.string.share_book_mail),
                    item.name,item.explain);
            Intent i = KoreanMemoUtils.createMailIntentWithAttachment(myfolder_activity.this,
                    "feedback@vocab-app.example",
                    title, memo
                    , text.toString());
            startActivity(i);
        }

        private void cancelOption(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        // Writes the properties dialog back into the item. An empty name or location shows a toast
        // and keeps the old value. Explain is stored even when empty, and the type comes from
        // currentType. Only a real change marks the folder changed and redraws the list.
        private void saveItemEdits(EditText editMajor, FolderItem item, EditText editExtra, DialogInterface dialog, int id) {
            dialog.dismiss();
            boolean changed = false;
            String txt = editMajor.getText().toString().trim();
            if (txt.length() == 0)
                showToast(R.string.empty_major_name, 0);
            else if (!txt.equals(item.name)) {
                item.name = txt;
                changed = true;
            }
            txt = pathInput.getText().toString().trim();
            if (txt.length() == 0)
                showToast(R.string.empty_file_or_that_is_directory, 0);
            else if (!txt.equals(item.src)) {
                item.src = txt;
                changed = true;
            }
            txt = editExtra.getText().toString().trim();
            if (!txt.equals(item.explain)) {
                item.explain = txt;
                changed = true;
            }
            if (currentType != item.type) {
                item.type = currentType;
                changed = true;
            }
            if (changed && listAdapter != null) {
                listAdapter.changed = true;
                listAdapter.notifyDataSetChanged();
            }
        }

        private void cancelDeleteFile(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        private void cancelDelete(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        // Removes a link entry from the adapter and the store; no file is touched.
        private void removeItem(FolderItem item, DialogInterface dialog, int which) {
            listAdapter.remove(item);
            listAdapter.changed = true;
            FolderStore.getItems().remove(item);
            WordBook.getInstance().resetPassFlags();
            WordBook.getInstance().clearCurrent();
        }

        // Deletes the item's file if it exists, then removes the entry as removeItemOnly does.
        private void deleteItemAndFile(FolderItem item, DialogInterface dialog, int which) {
            File delFile = new File(item.src);
            if (delFile.exists())
                delFile.delete();
            listAdapter.remove(item);
            listAdapter.changed = true;
            FolderStore.getItems().remove(item);
            WordBook.getInstance().resetPassFlags();
            WordBook.getInstance().clearCurrent();
            if (currentFolder.wordFolder)
                CloudSync.sync();
        }

        // Removes the entry from the adapter and the store but leaves the file on disk; WordBook
        // drops its current book and pass flags.
        private void removeItemOnly(FolderItem item, DialogInterface dialog, int which) {
            listAdapter.remove(item);
            listAdapter.changed = true;
            FolderStore.getItems().remove(item);
            WordBook.getInstance().resetPassFlags();
            WordBook.getInstance().clearCurrent();
            if (currentFolder.wordFolder)
                CloudSync.sync();
        }

    };
    private void onNewClicked(View v) {
        showNewItemDialog();
    }
    private static void ignoreNewItemOk(DialogInterface dialog, int which) {
    }
    private static void ignoreAdvanced(DialogInterface dialog, int which) {
    }
    /**
     * Hides the pressed button and shows the advanced fields. The dialog stays open because the
     * button's own listener replaced the default one.
     */
    private static void showOnlyLayout(LinearLayout other, View src) {
        src.setVisibility(View.GONE);
        other.setVisibility(View.VISIBLE);
    }
    /**
     * Dialog for creating a new file and its entry. Inside a word folder only the name field shows
     * until the advanced button reveals the directory, title and explain fields.
     */
    private void showNewItemDialog() {
        if (dialog != null && dialog.isShowing())
            return;
        // HTML is the starting type; inside a word folder, createFilterRow below turns it into
        // eWordBook.
        currentType = FileType.eHtml;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.myfolder_new_data);
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        TextView lbPath = new TextView(this);
        lbPath.setText(R.string.file_name);
        parent.addView(lbPath);
        EditText editPath = new EditText(this);
        parent.addView(editPath);
        LinearLayout advLayout = new LinearLayout(this);
        advLayout.setOrientation(LinearLayout.VERTICAL);
        EditText editFolder = new EditText(this);
        View filterRow = createFilterRow(true, editFolder);
        advLayout.addView(filterRow);
        TextView lblLocation = new TextView(this);
        lblLocation.setText(R.string.file_directory);
        advLayout.addView(lblLocation);
        // The directory is chosen after createFilterRow has run, so a type forced to eWordBook
        // inside a word folder picks the classify directory.
        String defDir = KoreanMemoUtils.getNotesDirectory(true);
        if (currentType != null && (currentType == FileType.eWordBook || currentType == FileType.eWordFolder))
            defDir = KoreanMemoUtils.getUserClassifyDirectory(true);
        
        editFolder.setText(defDir);
        advLayout.addView(editFolder);
        TextView lbName = new TextView(this);
        lbName.setText(R.string.major_name);
        advLayout.addView(lbName);
        EditText editName = new EditText(this);
        advLayout.addView(editName);
        TextView lbExtra = new TextView(this);
        lbExtra.setText(R.string.explain_name);
        advLayout.addView(lbExtra);
        EditText editExtra = new EditText(this);
        advLayout.addView(editExtra);
        parent.addView(advLayout);
        if (currentFolder.wordFolder)// If wordfolder hide file editor
            advLayout.setVisibility(View.GONE);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(parent);
        builder.setView(scrollView)
                .setPositiveButton(R.string.ok, (dialog1, which) -> ignoreNewItemOk(dialog1, which))
                .setNegativeButton(R.string.cancel, (dialog1, which) -> cancelNewItem(dialog1, which));
        if (currentFolder.wordFolder)// Advanced button shows the hidden file editor
            builder.setNeutralButton(R.string.advanced, (dialog1, which) -> ignoreAdvanced(dialog1, which));
        // The dialog is shown before getButton, which returns buttons only once the dialog exists.
        // Replacing the OK listener lets addFileItem keep the dialog open when input is rejected.
        dialog = builder.create();
        dialog.show();
        editPath.requestFocus();
        if (currentFolder.wordFolder)// Set advanced click event, so it
        // won't quit the AlertDialog
        {
            Button advancedButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            advancedButton.setOnClickListener(v -> showOnlyLayout(advLayout, v));
        }
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(v -> addFileItem(editFolder, editPath, editName, editExtra, v));
    }
    private static void cancelNewItem(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    private void onAddClicked(View v) {
        showAddDataDialog();
    }
    /**
     * Dialog for linking existing data by location rather than creating a file. The type starts as
     * eAuto, so a later open finds the MIME type from the extension.
     */
    private void showAddDataDialog() {
        if (dialog != null && dialog.isShowing())
            return;
        currentType = FileType.eAuto;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.myfolder_add_data);
        LinearLayout parent = new LinearLayout(this);
        parent.setOrientation(LinearLayout.VERTICAL);
        // The filter row is built before the spot row because createFilterRow may change
        // currentType, and the spot row reads currentType.visible.
        View filterRow = createFilterRow(false, null);
        parent.addView(filterRow);
        View spotRow = createSpotRow();
        parent.addView(spotRow);
        pathInput = new EditText(this);
        parent.addView(pathInput);
        TextView lbMajor = new TextView(this);
        lbMajor.setText(R.string.major_name);
        parent.addView(lbMajor);
        EditText editMajor = new EditText(this);
        parent.addView(editMajor);
        TextView lbExtra = new TextView(this);
        lbExtra.setText(R.string.explain_name);
        parent.addView(lbExtra);
        EditText editExtra = new EditText(this);
        parent.addView(editExtra);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(parent);

        builder.setView(scrollView)
                .setPositiveButton(R.string.ok, (dialog1, which) -> ignoreDialog(dialog1, which))
                .setNegativeButton(R.string.cancel, (dialog1, which) -> cancelDialog(dialog1, which));
        dialog = builder.create();
        dialog.show();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The OK listener is replaced after show so addItemFromForm can keep the dialog open on
        // empty input.
        ok.setOnClickListener(v -> addItemFromForm(editMajor, editExtra, v));
    }
    private static void ignoreDialog(DialogInterface dialog, int which) {
    }
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Builds the row with the location label, which takes the spare width through weight 1, and
     * the browse icon. It assigns folderButton, which onFilterChosen later shows or hides.
     */
    private View createSpotRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoLayout.setLayoutParams(params);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbPath = new TextView(this);
        lbPath.setText(R.string.data_spot_name);
        LinearLayout.LayoutParams linearParams1 = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams1.weight = 1;
        lbPath.setLayoutParams(linearParams1);
        infoLayout.addView(lbPath);
        folderButton = new ImageView(this);
        folderButton.setImageResource(R.drawable.folder);
        folderButton.setPadding(10, 2, 10, 2);
        folderButton.setVisibility(currentType.visible ? View.VISIBLE : View.GONE);
        folderButton.setOnClickListener(this::chooseFile);
        infoLayout.addView(folderButton);
        return infoLayout;
    }
    /**
     * Builds the row with the type label and button; the button's text follows currentType, and
     * tapping it opens the type list for the chosen scope.
     */
    private View createFilterRow(boolean newFile, EditText editFolder) {
        FileType.FileTypeScope scope;
        // Inside a word folder only word types are offered, and any type other than eWordFolder is
        // forced to eWordBook. A new file uses the eNew scope, and linking existing data uses eAll.
        if(currentFolder.wordFolder)
            scope = FileType.FileTypeScope.eWord;
        else if (newFile)
            scope = FileType.FileTypeScope.eNew;
        else
            scope = FileType.FileTypeScope.eAll;
        if (scope == FileType.FileTypeScope.eWord && currentType != FileType.eWordFolder)
            currentType = FileType.eWordBook;
        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView lbType = new TextView(this);
        lbType.setText(R.string.data_type_name);
        infoLayout.addView(lbType);
        typeButton = new Button(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(40, 0, 10, 0);
        typeButton.setLayoutParams(buttonParams);
        // Keep the label's own letter case instead of all caps
        typeButton.setTransformationMethod(null);
        if (currentType != null)
            typeButton.setText(currentType.labelResId);
        // The scope and directory field are captured here, so the picker lists the same types and
        // updates the same field.
        typeButton.setOnClickListener(v -> showFilterDialog(scope, editFolder, v));
        infoLayout.addView(typeButton);
        return infoLayout;
    }
    /**
     * Lists the labels of the scope's types; the chosen row index goes to onFilterChosen.
     */
    private void showFilterDialog(FileType.FileTypeScope scope, EditText editFolder, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(FileType.getLabels(this, scope), (dialog, pos) -> onFilterChosen(scope, editFolder, dialog, pos));
        builder.create().show();
    }

    /**
     * Puts copies of the checked items on the clipboard and switches to choosing a destination.
     * checkStateShown lets folder taps navigate, and paste becomes visible. With nothing checked,
     * the clipboard goes back to null and the screen is unchanged.
     */
    private void copySelected(View v) {
        if (FolderStore.getItems() == null)
            return;
        clipboardItems = new ArrayList<>();
        for (FolderItem item : FolderStore.getItems()) {
            if (item.checked)
                clipboardItems.add(item.copy());
        }
        if (clipboardItems.size() > 0) {
            listAdapter.checkStateShown = true;
            listAdapter.notifyDataSetChanged();
            findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
            findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
            findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
            findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);
        } else
            clipboardItems = null;
    }
    /**
     * Moves the checked items out of the current folder onto the clipboard, removing them through
     * the iterator so the loop stays valid. cutFolderPath remembers the source so restoreCut can
     * give them back if no paste follows.
     */
    private void cutSelected(View v) {
        if (FolderStore.getItems() == null)
            return;
        clipboardItems = new ArrayList<>();
        Iterator<FolderItem> iter = FolderStore.getItems().iterator();
        FolderItem item;
        while (iter.hasNext()) {
            item = iter.next();
            if (item.checked) {
                clipboardItems.add(item);
                iter.remove();
                listAdapter.changed = true;
            }
        }
        if (listAdapter.changed) {
            listAdapter.checkStateShown = true;
            listAdapter.replaceItems(filteredItems(false));
            findViewById(R.id.ivBack2Main).setVisibility(View.INVISIBLE);
            findViewById(R.id.ClipboardMainGroup).setVisibility(View.GONE);
            findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
            findViewById(R.id.ivPaste).setVisibility(View.VISIBLE);
            cutFolderPath = currentFolder.path;
            if (currentFolder.wordFolder)
                CloudSync.sync();
        } else
            clipboardItems = null;
    }
    /**
     * A cut that is dropped without a paste gives its items back to the folder it was taken from.
     * That folder's file is written directly when another folder has been opened since.
     */
    private void restoreCut() {
        if (cutFolderPath != null && clipboardItems != null) {
            if (cutFolderPath.equals(currentFolder.path)) {
                FolderStore.addItems(clipboardItems);
                listAdapter.replaceItems(filteredItems(false));
                listAdapter.changed = true;
            } else {
                FolderStore store = new FolderStore();
                File file = new File(cutFolderPath);
                List<FolderItem> list = store.readFile(file);
                list.addAll(clipboardItems);
                store.writeXml(file, list);
            }
        }
        cutFolderPath = null;
    }
    /**
     * Removes the checked items from the folder without keeping them anywhere and drops any
     * pending clipboard; files on disk are not touched.
     */
    private void trashSelected(View v) {
        if (FolderStore.getItems() == null)
            return;
        clipboardItems = null;
        Iterator<FolderItem> iter = FolderStore.getItems().iterator();
        FolderItem item;
        while (iter.hasNext()) {
            item = iter.next();
            if (item.checked) {
                iter.remove();
                listAdapter.changed = true;
            }
        }
        if (listAdapter.changed) {
            listAdapter.replaceItems(filteredItems(false));
            if (currentFolder.wordFolder)
                CloudSync.sync();
        } else
            listAdapter.notifyDataSetChanged();
    }
    /**
     * Adds the clipboard items to the folder now shown, which may differ from their source, then
     * ends the destination-choosing state. cutFolderPath is cleared so the cut is not restored
     * later. Without a clipboard it only resets the checks and toolbars.
     */
    private void pasteItems(View v) {
        if (FolderStore.getItems() == null)
            return;
        if (clipboardItems != null) {
            if (clipboardItems.size() > 0)
                FolderStore.addItems(clipboardItems);
            listAdapter.replaceItems(filteredItems(false));
            listAdapter.changed = true;
            clipboardItems = null;
            cutFolderPath = null;
            if (currentFolder.wordFolder)
                CloudSync.sync();
        }
        listAdapter.checkStateShown = false;
        listAdapter.setAllChecked(false);
        listAdapter.notifyDataSetChanged();
        findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);
        findViewById(R.id.ClipboardMainGroup).setVisibility(View.VISIBLE);
        findViewById(R.id.SelectPathTools).setVisibility(View.GONE);
        findViewById(R.id.ivPaste).setVisibility(View.GONE);
    }
    /**
     * Closes clipboard mode; a cut that was never pasted is given back first by restoreCut.
     */
    private void exitClipboardMode(View v) {
        restoreCut();
        clipboardItems = null;
        findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
        findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
        findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
        findViewById(R.id.ivBack2Main).setVisibility(View.VISIBLE);
        listAdapter.checkStateShown = false;
        listAdapter.setAllChecked(false);
        listAdapter.setCheckMode(false);
    }
    /**
     * Checks every row and swaps the check-all icon for the uncheck-all one; uncheckAll below does
     * the reverse.
     */
    private void checkAll(View v) {
        listAdapter.setAllChecked(true);
        listAdapter.notifyDataSetChanged();
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
    }
    private void uncheckAll(View v) {
        listAdapter.setAllChecked(false);
        listAdapter.notifyDataSetChanged();
        v.setVisibility(View.GONE);
        findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
    }
    /**
     * which is the row of sort_classify: 0 sorts by name ascending, 1 descending, and 2 starts
     * manual drag sorting. Name sorts reorder FolderStore itself and mark the folder changed.
     */
    private void onSortChosen(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(listAdapter == null)
            return;
        if(which == 2) {// Manual sort
            if(listAdapter.isShowIcons())// already in manual sort mode
                return;
            findViewById(R.id.SearchFrame).setVisibility(View.GONE);
            findViewById(R.id.TopFrame).setVisibility(View.GONE);
            findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
            // Manual sort clears the search so the adapter holds every item; saveManualSort later
            // stores the adapter's order as the whole folder.
            searchText = null;
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                listAdapter.setShowIcons(true);
                if (listView != null) {
                    // The first row is measured so the list knows the height of a dragged row.
                    View convertView = listAdapter.getView(0, null, listView);
                    convertView.measure(
                            View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0,
                                    View.MeasureSpec.UNSPECIFIED));
                    listView.setItemHeight(convertView.getMeasuredHeight());
                    listView.setDropListener(dropListener);
                }
                listAdapter.replaceItems(filteredItems(false));
        } else {
            boolean descending = (which == 1);
            Collections.sort(FolderStore.getItems(), (item1, item2) ->
                    compareItems(descending, item1, item2));
            listAdapter.replaceItems(filteredItems(false));
            listAdapter.changed = true;
        }
    }
    /**
     * Cancel of manual sort: the adapter is rebuilt from FolderStore, whose order was not changed,
     * so the drags are discarded.
     */
    private void restoreTopBar(View v) {
        findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.llManSort).setVisibility(View.GONE);

        listAdapter.setShowIcons(false);
        listView.setDropListener(null);
        SharedPreferences preferences = KoreanMemoUtils.getPreferences(this);
        if (preferences.getBoolean("search_folder_toolbar", false)) {
            findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
            searchText = searchBox.getText().toString().trim();
        }
        listAdapter.replaceItems(filteredItems(false));
    }
    /**
     * Set on the list only while manual sorting is active; saveManualSort, restoreTopBar and
     * onResume remove it.
     */
    private TouchListView.DropListener dropListener = this::moveItem;

    /**
     * Moves a row in the adapter only; FolderStore gets the new order when saveManualSort copies
     * it. For example moving from 0 to 2 takes the first item out and inserts it at index 2 of the
     * shortened list.
     */
    private void moveItem(int from, int to) {
        FolderItem item = listAdapter.getItem(from);
        listAdapter.remove(item);
        listAdapter.insert(item, to);
        listAdapter.changed = true;
    }
    private void closeActivity(View v) {
        finish();
    }
    /**
     * Called after each folder switch, so the toolbar matches the folder just loaded.
     */
    private void updateAddButton() {
        if (currentFolder != null) {
            // The add button is hidden inside word folders, the download button outside them.
            findViewById(R.id.ivAddItem).setVisibility(currentFolder.wordFolder ? View.GONE : View.VISIBLE);
            View download = findViewById(R.id.ivDownloadItem);
            if (currentFolder.wordFolder) {
                download.setVisibility(View.VISIBLE);
            } else {
                download.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        KoreanMemoUtils.applyLanguage(this);
        setContentView(R.layout.my_folder_activity);
        // Only non-premium users get the fullscreen flag.
        if (!KoreanMemoUtils.isPremium(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(this::closeActivity);

        SharedPreferences preferences = KoreanMemoUtils.getPreferences(this);
        View viewSeq = findViewById(R.id.SearchFrame);
        searchBox = (EditText) findViewById(R.id.search_keyword5);
        // The search bar's visibility comes from the search_folder_toolbar preference; when it is
        // hidden, searchText stays null so the first load lists everything.
        if (preferences.getBoolean("search_folder_toolbar", false)) {
            if (viewSeq != null)
                viewSeq.setVisibility(View.VISIBLE);
            searchText = searchBox.getText().toString().trim();
        } else {
            if (viewSeq != null)
                viewSeq.setVisibility(View.GONE);
            searchText = null;
        }
        searchBox.setOnKeyListener(this::onSearchKey);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Changes made while the search bar is hidden do not filter.
                if (findViewById(R.id.SearchFrame).getVisibility() != View.VISIBLE)
                    return;
                searchText = searchBox.getText().toString().trim();
                Button btnErase = (Button) findViewById(R.id.btnErase5);
                btnErase.setVisibility(searchText.length() != 0 ? View.VISIBLE : View.GONE);
                if (listAdapter != null)
                    listAdapter.replaceItems(filteredItems(true));
            }
        });
        ((Button) findViewById(R.id.btnErase5)).setOnClickListener(this::clearSearch);
        // The folder extra names the root file folderName.xml in the data directory, and it is
        // also the preference key that holds the deeper stack entries.
        folderName = getIntent().getStringExtra("folder");
        folderStack = new ArrayList<>();
        File xmlFile = new File(KoreanMemoUtils
                .getDataDirectory(false), folderName + ".xml");
        FolderEntry item = new FolderEntry(getIntent()
                .getStringExtra("title"), xmlFile.getAbsolutePath(),
                getIntent().getBooleanExtra("wordfolder", false));
        folderStack.add(item);
        // Deeper entries are stored as triples title, path, flag joined by ','; a flag starting
        // with T marks a word folder. For example Sub','/d/sub.xml','T restores one word folder
        // named Sub. A malformed value throws, and the key is removed so the next start does not
        // read it again.
        String txt = preferences.getString(folderName, null);
        if (txt != null) {
            try {
                String[] arrs = txt.split("','");
                for (int i = 0; i < arrs.length; i += 3) {
                    item = new FolderEntry(arrs[i], arrs[i + 1], arrs[i + 2].charAt(0) == 'T');
                    folderStack.add(item);
                }
            } catch (Exception ex) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(folderName);
                editor.apply();
            }
        }
        listView = (TouchListView) this.getListView();
        // The store is cleared before the first folder loads, so nothing from another screen shows
        // here.
        FolderStore.reset();
        Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
        List<String> textList = new ArrayList<>(folderStack.size());
        for (FolderEntry e : folderStack)
            textList.add(e.title);
        // Dropdown rows after the first get a folder-tree icon to show depth. The closed spinner
        // shows one title on a single line with a marquee, in white from KitKat on.
        pathAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, textList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView)super.getDropDownView(position, convertView, parent);
                int left = 0;
                int padding = 0;
                if (position > 0) {
                    left = R.drawable.folder_tree;
                    padding = 10;
                }
                v.setCompoundDrawablesWithIntrinsicBounds(left, 0, 0 , 0);
                v.setCompoundDrawablePadding(padding);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    v.setTextColor(Color.WHITE);
                v.setSingleLine();
                v.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                return v;
            }
        };

        pathAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(pathAdapter);
        spinner.setVisibility(View.VISIBLE);
        // Runs on every spinner selection, including the one made at the end of onCreate and those
        // made by folder taps and goParentFolder.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                                       int position, long id) {
                boolean wordFolder = false;
                if (listAdapter != null) {
                    // The folder being left is saved before the new one loads, because both use
                    // the same FolderStore.
                    if (listAdapter.changed) {
                        FolderStore.save();
                        if (currentFolder.wordFolder)
                            CloudSync.sync();
                    }
                    listAdapter.changed = false;
                }
                currentFolder = folderStack.get(position);
                String path = currentFolder.path;
                FolderStore.load(new File(path));
                if (listAdapter == null) {
                    listAdapter = new FolderListAdapter(myfolder_activity.this, filteredItems(false));
                    setListAdapter(listAdapter);
                    listAdapter.setShowDetail(showExplain, false);
                    listAdapter.setShowDates(showLastDay, false);
                    listAdapter.setRowClickListener(itemClickListener);
                    listAdapter.setCheckClickListener(rowCheckListener);
                } else {
                    listAdapter.replaceItems(filteredItems(false));
                }
                // Options are shown only inside a word folder when some stack entry is the
                // user_classify.xml file.
                for (FolderEntry e : folderStack) {
                    if (e.path.endsWith("user_classify.xml")
                            && currentFolder.wordFolder) {
                        wordFolder = true;
                        break;
                    }
                }
                listAdapter.setShowOptions(wordFolder);
                updateAddButton();
                // Choosing an earlier level drops the deeper entries from folderStack and rebuilds
                // the spinner titles, so going back forgets the path below.
                if (position < folderStack.size() - 1) {
                    folderStack = folderStack.subList(0, position + 1);
                    List<String> textList = new ArrayList<>();
                    for (FolderEntry e : folderStack)
                        textList.add(e.title);
                    pathAdapter.clear();
                    if (textList.size() > 0)
                        pathAdapter.addAll(textList);
                    pathAdapter.notifyDataSetChanged();
                }
                findViewById(R.id.ivBack2Prev).setVisibility(position == 0 ?
                        View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Selecting the deepest restored level leads to onItemSelected, which loads that folder
        // and creates listAdapter.
        spinner.setSelection(folderStack.size() - 1, true);
        ((ImageView)findViewById(R.id.ivBack2Prev)).setOnClickListener(this::goParentFolder);

        ImageView iv = (ImageView) findViewById(R.id.ivMenu);
        if (iv != null)
            iv.setOnClickListener(this::showMainMenu);
        iv = (ImageView) findViewById(R.id.ivNewItem);
        if (iv != null)
            iv.setOnClickListener(this::onNewClicked);
        iv = (ImageView) findViewById(R.id.ivAddItem);
        if (iv != null)
            iv.setOnClickListener(this::onAddClicked);
        iv = (ImageView) findViewById(R.id.ivDownloadItem);
        if (iv != null) {
            iv.setOnClickListener(this::downloadFromDrive);
        }
        iv = (ImageView) findViewById(R.id.ivCBCheck);
        if (iv != null)
            iv.setOnClickListener(this::checkAll);
        iv = (ImageView) findViewById(R.id.ivCBUncheck);
        if (iv != null)
            iv.setOnClickListener(this::uncheckAll);
        iv = (ImageView) findViewById(R.id.ivCopy);
        if (iv != null)
            iv.setOnClickListener(this::copySelected);
        iv = (ImageView) findViewById(R.id.ivCut);
        if (iv != null)
            iv.setOnClickListener(this::cutSelected);
        iv = (ImageView) findViewById(R.id.ivTrash);
        if (iv != null)
            iv.setOnClickListener(this::trashSelected);
        iv = (ImageView) findViewById(R.id.ivPaste);
        if (iv != null)
            iv.setOnClickListener(this::pasteItems);
        iv = (ImageView) findViewById(R.id.ivClose);
        if (iv != null)
            iv.setOnClickListener(this::exitClipboardMode);
        iv =(ImageView)findViewById(R.id.toolbar_hide);
        if(iv!=null)
            iv.setOnClickListener(this::hideSearchBar);
        Button btn = (Button)findViewById(R.id.btnOK);
        if(btn!=null)
            btn.setOnClickListener(this::saveManualSort);
        btn = (Button)findViewById(R.id.btnCancel);
        if(btn!=null)
            btn.setOnClickListener(this::restoreTopBar);
        // A failure while setting up the banner is caught, and the screen continues without ads.
        try {
            LinearLayout adsLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob6);
            if (KoreanMemoUtils.isPremium(this))
                adsLayout.setVisibility(View.GONE);
            else {
                this.adView = new AdView(this);
            }
            if (this.adView != null && adsLayout != null) {
                this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                this.adView.setAdSize(AdSize.SMART_BANNER);
                // 将adView添加到布局中
                adsLayout.addView(this.adView);

                // start a ad request
                AdRequest.Builder builder = new AdRequest.Builder();
                this.adView.loadAd(builder.build());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a new book name for the session's current list; an empty list shows a toast
     * instead.
     */
    public void showImportDialog() {
        if (VocabSession.getInstance().isCurrentEmpty()) {
            showToast(R.string.unfound_data, 0);
            return;
        }
        final EditText eText = new EditText(this);
        eText.setHint(R.string.search_hint4);
        new AlertDialog.Builder(this).setTitle(R.string.ugp_imports)
                .setMessage(R.string.search_hint4)
                .setIcon(R.drawable.import_file).setView(eText)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        importFromText(eText, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) ->
                        cancelImport(dialog, which)).create().show();
    }
    /**
     * Every entry gets Pk 1 before saving, the same mark shareWordBook selects on, and the book is
     * saved under the typed name. addNewWordBook runs as the save's callback. An empty name does
     * nothing.
     */
    private void importFromText(EditText eText, DialogInterface dialog, int which) {
        String file = eText.getText().toString().trim();
        if (file.length() == 0)
            return;
        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        List<Map<String, String>> entries = VocabSession.getInstance().getCurrentList();
        for (Map<String, String> entry : entries) {
            entry.put("Pk", "1");
        }
        WordBook.getInstance().saveDictionary(VocabSession.getInstance().getCurrentList(), file,
                false, () ->
                addNewWordBook(file));
    }
    /**
     * Hides the progress marker and adds a word book entry for the saved file in the classify
     * directory.
     */
    private void addNewWordBook(String file) {
        findViewById(R.id.marker_progress).setVisibility(View.GONE);
        if (listAdapter != null) {
            FolderItem item = new FolderItem(file);
            item.src = new File(KoreanMemoUtils
                    .getUserClassifyDirectory(true), file).getAbsolutePath();
            item.type = FileType.eWordBook;
            FolderStore.addItem(item);
            listAdapter.add(item);
            listAdapter.changed = true;
            if (currentFolder.wordFolder)
                CloudSync.sync();
        }
    }
    /**
     * Needs a network; the downloaded books come back as request 891.
     */
    private void downloadFromDrive(View v) {
        if (KoreanMemoUtils.isNetworkConnected(this))
            startActivityForResult(new Intent(this, drive_storage_activity.class), 891);
        else
            showToast(R.string.NetUnconnect, 0);
    }
    private static void cancelImport(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    /**
     * Browse action of the location row. A Drive type goes through connectDrive. Other types first
     * try a picker with a fixed action string and, when no app handles it, fall back to
     * ACTION_GET_CONTENT for any openable local data. Both return as request 888.
     */
    private void chooseFile(View v) {
        if (currentType == FileType.eGoogleDrive) {
            connectDrive();
            return;
        }
        try {
            Intent intentProgram = new Intent(
                    "com.sec.android.app.myfiles.PICK_DATA");
            intentProgram.putExtra("CONTENT_TYPE", "*/*");
            intentProgram.addCategory(Intent.CATEGORY_DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intentProgram.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            startActivityForResult(intentProgram, 888);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }
            intent.setType("*/*");
            startActivityForResult(intent, 888);
        } catch (Exception ex) {
        }
    }
    /**
     * Selects the second-to-last spinner entry; onItemSelected then loads it and trims the deeper
     * one. At the root it does nothing.
     */
    private void goParentFolder(View v) {
        int parentIndex = folderStack.size() - 2;
        if (parentIndex >= 0) {
            Spinner spinner = (Spinner) findViewById(R.id.spItemTitle);
            if (spinner != null)
                spinner.setSelection(parentIndex, true);
        }
    }
    /**
     * Empties the box and lists every item, then shows the keyboard so a new search can be typed.
     */
    private void clearSearch(View v) {
        searchBox.setText("");
        searchText = null;
        if (listAdapter != null)
            listAdapter.replaceItems(filteredItems(true));
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(searchBox, 0);
    }
    /**
     * OK of manual sort: the adapter's order, which holds every item because the search was
     * cleared, becomes the folder's order.
     */
    private void saveManualSort(View v) {
        findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
        findViewById(R.id.llManSort).setVisibility(View.GONE);
        FolderStore.setItems(listAdapter.getItems());
        listAdapter.setShowIcons(false);
        listView.setDropListener(null);

        SharedPreferences preferences = KoreanMemoUtils.getPreferences(this);
        if (preferences.getBoolean("search_folder_toolbar", false)) {
            findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
            searchText = searchBox.getText().toString().trim();
            listAdapter.replaceItems(filteredItems(false));
        } else
            listAdapter.notifyDataSetChanged();
    }
    /**
     * Hides the search bar, removes its preference and lists every item with a count toast.
     */
    private void hideSearchBar(View v) {
        LinearLayout layout = (LinearLayout)findViewById(R.id.SearchFrame);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        editor.remove("search_folder_toolbar");
        editor.apply();
        searchText = null;
        if (listAdapter != null) {
            listAdapter.replaceItems(filteredItems(false));
            String text = getString(R.string.off) + '\n' + getString(R.string.total_head)
                    + listAdapter.getCount() + getString(R.string.total_tail);
            showTextToast(text, 0, Gravity.CENTER_VERTICAL);
        }
    }
    /**
     * The menu key opens the same menu as the menu icon. Back is always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = findViewById(R.id.ivMenu);
            if (view != null)
                view.callOnClick();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While choosing a paste destination, Back clicks the previous-folder button and
            // climbs one level instead of leaving.
            if (listAdapter.checkStateShown) {
                View back2Main = findViewById(R.id.ivBack2Prev);
                if (back2Main != null)
                    back2Main.callOnClick();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Releases the banner and the Drive client and clears the shared store.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (driveClient != null) {
            driveClient.disconnect();
        }
        FolderStore.reset();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // Returning to this screen always leaves clipboard and manual sort modes, and discards the
        // pending clipboard. A pending cut goes back to its folder first.
        if (listAdapter != null) {
            restoreCut();
            clipboardItems = null;
            findViewById(R.id.SelectPathTools).setVisibility(View.VISIBLE);
            findViewById(R.id.NormalTools).setVisibility(View.VISIBLE);
            findViewById(R.id.ClipboardTools).setVisibility(View.GONE);
            listAdapter.setShowIcons(false);
            listView.setDropListener(null);

            listAdapter.setCheckMode(false);
            // The list is rebuilt when it is non-empty and its count differs from the store's;
            // otherwise it is only redrawn.
            if (listAdapter.getCount() > 0 && FolderStore.getItems() != null
                    && listAdapter.getCount() != FolderStore.getItems().size())
                listAdapter.replaceItems(filteredItems(false));
            else
                listAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Shows the readme once for the folder named myfolder, then reloads the three display flags
     * from preferences.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = KoreanMemoUtils
                .getPreferences(myfolder_activity.this);
        if (preferences.getBoolean("firsttime33", true)
                && folderName.equals("myfolder")) {
            onMenuAction(20);
            SharedPreferences.Editor editor = preferences
                    .edit();
            editor.putBoolean("firsttime33", false);
            editor.apply();
        }
        showExplain = preferences.getBoolean(
                "myfolder_show_explain", true);
        showLastDay = preferences.getBoolean(
                "myfolder_show_lastday", true);
        backToNext = preferences.getBoolean(
                "myfolder_back_to_next", false);
    }
    /**
     * Saves pending folder edits and stores the folderStack entries from index 1 on under
     * folderName; a stack with only the root removes the key. onCreate reads the value back.
     */
    @Override
    public void onStop() {
        if (listAdapter != null) {
            if (listAdapter.changed) {
                FolderStore.save();
                if (currentFolder.wordFolder)
                    CloudSync.sync();
            }
            listAdapter.changed = false;
        }
        SharedPreferences.Editor editor = KoreanMemoUtils.getEditor(this);
        // i starts at 1 and the separator goes only between entries, so entries 1 and 2 give
        // entry1','entry2.
        if (folderStack.size() > 1) {
            StringBuilder builder = new StringBuilder();
            int i = 1;
            while (true) {
                folderStack.get(i).appendTo(builder);
                if (++i < folderStack.size())
                    builder.append("','");
                else
                    break;
            }
            editor.putString(folderName, builder.toString());
        } else
            editor.remove(folderName);
        editor.apply();
        super.onStop();
    }

    /**
     * On screens larger than LARGE, super.openOptionsMenu sees the size as LARGE during the call;
     * the original screenLayout is put back right after.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
