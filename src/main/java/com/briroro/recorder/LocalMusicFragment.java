/*
 * Lists the device's audio files grouped by folder and lets the user pick one track to return to
 * the hosting activity. On creation it scans folders asynchronously through MusicScanner. The
 * results are sorted and copied into the folders list that MusicAdapter and FolderAdapter both
 * hold, and a popup of folders switches which group the music adapter shows. The list footer and
 * the empty view both open the system content picker, and onActivityResult maps the chosen file
 * back to a MediaStore audio row, sets it as the activity result and finishes the activity. The
 * dataLoaded and viewCreated flags let whichever of loading or view creation finishes last run the
 * bottom check.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixEmptyView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LocalMusicFragment extends BaseTrackedFragment implements View.OnClickListener {
    /**
     * Last requested empty-state visibility, kept so onViewCreated can reapply it when loading
     * finished before a view existed.
     */
    private boolean empty = false;
    /**
     * Set only by checkBottom; while it is true the scroll listener does not report the not-found
     * row again.
     */
    private boolean atBottom = false;
    /**
     * This flag and viewCreated make checkBottom run once both the data and the RecyclerView
     * exist, whichever comes second.
     */
    private boolean dataLoaded = false;
    private boolean viewCreated = false;
    private String selectedFolderName;
    private ViewStub emptyViewStub;
    private RecyclerView recyclerView;
    private MusicAdapter musicAdapter;
    private FolderAdapter folderAdapter;
    private FolderPopupWindow folderPopup;
    private View dirSelectView;
    private TextView dirNameView;
    private View shadowView;
    /**
     * Assigned only in onCreate and then changed in place, so MusicAdapter and FolderAdapter,
     * which received this same list, see every update.
     */
    protected List<MediaFolder> folders;
    private MusicSelectListener musicSelectListener;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Reports only when scrolling has settled and the last row, the footer, is at least
            // partly visible.
            if (!atBottom && newState == RecyclerView.SCROLL_STATE_IDLE && isAtBottom()) {
                AddMusicReport.reportMusicNotFoundShow();
            }
        }
    };

    public static LocalMusicFragment newInstance(Bundle extras) {
        LocalMusicFragment frag = new LocalMusicFragment();
        if (extras != null) {
            frag.setArguments(extras);
        }
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so onCreate, the adapters and the
        // loaded folders survive while the view is rebuilt.
        setRetainInstance(true);
        folders = new ArrayList<>();
        // The adapter takes the listener's value at this point, so setMusicSelectListener must be
        // called before onCreate for the rows to receive it.
        musicAdapter = new MusicAdapter(folders, musicSelectListener, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPickMusicClick(v);
            }
        });
        folderAdapter = new FolderAdapter(getContext(), folders, R.string.__picker_video_one_count,
                R.string.__picker_video_count, R.drawable.fenix_dir_no_video);
        // Loading starts before any view exists, so onFoldersLoaded can run before onCreateView.
        loadFolders();
    }

    private void onPickMusicClick(View v) {
        openSystemPicker();
        AddMusicReport.reportMusicNotFoundClick();
    }

    /**
     * The index is the folder's position in the list. For example, folder sizes [3, 0, 2] give the
     * first folder's items index 0 and the third folder's items index 2.
     */
    private void assignFolderIndexes(List<MediaFolder> folders) {
        int index = 0;
        for (int i = 0; i < folders.size(); i++) {
            MediaFolder folder = folders.get(i);
            if (folder.getItems() == null || folder.getItems().size() <= 0) {
                continue;
            }
            for (int j = 0; j < folder.getItems().size(); j++) {
                MusicItem item = (MusicItem) folder.getItems().get(j);
                item.setFolderIndex(i);
            }
            index++;
        }
    }

    private void loadFolders() {
        if (getActivity() != null) {
            // The scan reports back through this callback. Without an activity no scan starts and
            // the list stays empty.
            MusicScanner.scanFolders(getActivity(), list -> onFoldersLoaded(list));
        }

    }

    private void onFoldersLoaded(List folders) {
        // Drops results that arrive after the fragment was detached.
        if (!isAdded()) {
            return;
        }
        if (folders != null && folders.size() > 0) {
            setEmptyVisible(false);
            // Items are sorted, the shared list is cleared and refilled, and folder indexes are
            // set before the adapters are notified. The adapter is reset to group 0, the first
            // folder.
            sortItems(folders);
            this.folders.clear();
            assignFolderIndexes(folders);
            this.folders.addAll(folders);
            musicAdapter.setGroupIndex(0);
            musicAdapter.notifyDataSetChanged();
            updateFolders(this.folders);
        } else {
            setEmptyVisible(true);
            // A null or empty result shows the empty view and hides the folder selector.
            updateFolders(null);
        }
        dataLoaded = true;
        // If the view already exists, onCreateView has already passed its own check, so the bottom
        // check runs here instead.
        if (viewCreated) {
            checkBottom();
        }
    }

    private void sortItems(List<MediaFolder> folders) {
        if (folders != null && folders.size() > 0) {
            for (MediaFolder folder : folders) {
                List<MusicItem> items = folder.getItems();
                // Sorts each folder's list in place with MusicItemComparator and stores the same
                // list back.
                Collections.sort(items, new MusicItemComparator());
                folder.setItems(items);
            }
        }
    }

    private boolean isAtBottom() {
        if (recyclerView == null) {
            return false;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastPos = layoutManager.findLastVisibleItemPosition();
        // The last adapter position is always the footer row, so this is true when the footer is
        // on screen. For example, with 4 items the count is 5 and the result is true when position
        // 4 is visible.
        return lastPos == layoutManager.getItemCount() - 1;
    }

    private RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fenix_video_edit_music_list_layout, container, false);
        recyclerView = root.findViewById(R.id.rv_list);
        shadowView = root.findViewById(R.id.shadow_cover);
        recyclerView.setLayoutManager(createLayoutManager(getContext()));
        recyclerView.setAdapter(musicAdapter);
        recyclerView.setItemAnimator(new ChatItemAnimator());
        recyclerView.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.fenix_picker_recyclerview_pb));
        setupDirSelector(root);
        recyclerView.addOnScrollListener(scrollListener);
        // If the folders have already loaded, onFoldersLoaded skipped the bottom check, so it runs
        // here.
        viewCreated = true;
        if (dataLoaded) {
            checkBottom();
        }
        return root;
    }

    private void checkBottom() {
        if (isAtBottom()) {
            // Records the state so the scroll listener does not report a second time while the
            // footer stays in view.
            atBottom = true;
            AddMusicReport.reportMusicNotFoundShow();
        } else {
            atBottom = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies an empty state that was set while no view existed.
        setEmptyVisible(empty);
    }

    @Override
    public void onDestroyView() {
        recyclerView.removeOnScrollListener(scrollListener);
        // Cleared so the next view looks up its own stub instead of keeping one from the destroyed
        // view.
        emptyViewStub = null;
        super.onDestroyView();
    }

    /**
     * Before the view exists this only records the flag, which onViewCreated applies. The stub is
     * inflated once per view. Later calls rely on ViewStub.setVisibility forwarding to the inflated view.
     */
    private void setEmptyVisible(boolean visible) {
        empty = visible;
        if (visible) {
            if (emptyViewStub == null) {
                View rootView = getView();
                if (rootView != null) {
                    emptyViewStub = rootView.findViewById(R.id.fenix_empty_view);
                    // The stub inflates only here; the returned FenixEmptyView gets the no-music
                    // icon, the message and an extra row that opens the system picker.
                    FenixEmptyView fenixEmptyView = (FenixEmptyView) emptyViewStub.inflate();
                    fenixEmptyView.setIcon(R.drawable.fenix_no_music);
                    fenixEmptyView.setMessage(R.string.fenix_no_available_music);
                    addNoMusicView(fenixEmptyView);
                    emptyViewStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyViewStub.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyViewStub != null) {
                emptyViewStub.setVisibility(View.GONE);
            }
        }
    }

    private void addNoMusicView(View view) {
        View messageView = view.findViewById(R.id.fenix_empty_message);
        // The picker row is appended to the LinearLayout that holds the message, so it appears
        // below the message text.
        LinearLayout linearLayout = (LinearLayout) messageView.getParent();
        View v = LayoutInflater.from(getActivity())
                .inflate(R.layout.fenix_video_edit_no_find_music_layout, null, false);
        v.setBackgroundResource(R.color.fenix_background);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNoMusicClick(v);
            }
        });
        linearLayout.addView(v);
    }

    private void onNoMusicClick(View v) {
        openSystemPicker();
        AddMusicReport.reportMusicNotFoundClick();
    }

    public void updateFolders(List <MediaFolder> folders) {
        if (folders != null) {
            // A non-null list shows the selector. The first folder's name becomes both the label
            // and the broadcast title, and an empty list falls back to the all-music string.
            dirSelectView.setVisibility(View.VISIBLE);
            folderAdapter.notifyDataSetChanged();
            if (folders.size() > 0) {
                MediaFolder folder = folders.get(0);
                dirNameView.setText(folder.getName());
                selectedFolderName = folder.getName();
                sendTitle();
            } else {
                dirNameView.setText(R.string.fenix_all_music);
                selectedFolderName = getString(R.string.fenix_all_music);
                sendTitle();
            }
            // The popup height follows the folder count, so it is recomputed whenever the folders
            // change.
            adjustPopupHeight();
        } else {
            // Guarded because a null list can arrive before onCreateView has set up the selector.
            if (dirSelectView != null) {
                dirSelectView.setVisibility(View.GONE);
            }
        }
    }

    private void setupDirSelector(View container) {
        dirSelectView = container.findViewById(R.id.dir_select_btn);
        dirSelectView.setVisibility(View.VISIBLE);
        dirNameView = dirSelectView.findViewById(R.id.file_dir);
        dirNameView.setText(R.string.fenix_all_music);
        // The popup is anchored to the selector, spans the full width, is modal and lists
        // folderAdapter's rows.
        folderPopup = new FolderPopupWindow(getActivity());
        folderPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        folderPopup.setAnchorView(dirSelectView);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setModal(true);
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setDropDownGravity(Gravity.BOTTOM);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                folderPopup.dismiss();
                // The clicked position is used directly as an index into the shared folders list
                // and as the music adapter's group index.
                MediaFolder folder = folders.get(position);
                dirNameView.setText(folder.getName());
                selectedFolderName = folder.getName();
                sendTitle();
                musicAdapter.setGroupIndex(position);
                musicAdapter.notifyDataSetChanged();
            }
        });
        dirSelectView.setOnClickListener(this);
        // The shadow is shown in onClick and hidden here, so every way of closing the popup clears
        // it.
        folderPopup.setOnDismissListener(() -> onPopupDismiss());
        
    }

    private void onPopupDismiss() {
        setShadowVisible(false);
    }

    public void sendTitle() {
        Intent intent = new Intent("android.support.v4.action.SET_TITLE");
        final String curSelectedFolderName = selectedFolderName;
        intent.putExtra(Intent.EXTRA_TITLE,
                ((isAdded() && TextUtils.isEmpty(curSelectedFolderName)) ? getString(R.string.fenix_add_music) : curSelectedFolderName));
        LocalBroadcaster.getInstance(getContext()).sendBroadcast(intent);
    }

    public void setShadowVisible(boolean visible) {
        shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void adjustPopupHeight() {
        if (folderAdapter == null) {
            return;
        }
        // Shows at most 5 rows. For example, 7 folders give 5 times the folder row height, and 2
        // folders give 2 times that height.
        int shownImageFolderNum = folderAdapter.getCount();
        int maxCount = 5;
        if (shownImageFolderNum >= maxCount) {
            shownImageFolderNum = maxCount;
        }
        if (folderPopup != null) {
            folderPopup.setHeight(getResources().getDimensionPixelOffset(R.dimen.fenix_picker_item_folder_height) * shownImageFolderNum);
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onClick(View v) {
        if (v == dirSelectView) {
            // Tapping the selector toggles the popup. The height is refreshed and the shadow shown
            // just before it opens, and only while the activity is not finishing.
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    adjustPopupHeight();
                    setShadowVisible(true);
                    folderPopup.show();
                }
            }
        }
    }

    private void openSystemPicker() {
        try {
            // Asks for any openable audio file through a chooser; any exception while starting it
            // is shown as a toast.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            Intent destIntent = Intent.createChooser(intent, "");
            startActivityForResult(destIntent, 0x99);
        } catch (Exception e) {
            ToastUtils.showToast(R.string.fenix_fail_to_open_system_file_system);
        }
    }

    public void setMusicSelectListener(MusicSelectListener musicSelectListener) {
        this.musicSelectListener = musicSelectListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null unless a matching MediaStore row is found, in which case it carries the
        // chosen item.
        Intent intent = null;
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Logger.log("LocalMusicFragment", "uri=" + uri);

            final String path = MediaPathUtil.getPath(getActivity(), uri);
            Logger.log("LocalMusicFragment", "path=" + path);
            // An empty path, a missing extension or an unsupported one returns before finish(), so
            // the activity stays open after the toast.
            if (TextUtils.isEmpty(path)) {
                ToastUtils.showToast(R.string.fenix_nonsupport_music);
                return;
            }
            // The extension is the text after the last dot, e.g. "/x/song.MP3" gives "MP3". The
            // check ignores case, so that suffix matches "mp3" in the supported list.
            if (path.lastIndexOf(".") == -1) {
                ToastUtils.showToast(R.string.fenix_nonsupport_music);
                return;
            }
            String suffix = path.substring(path.lastIndexOf(".")+1).toLowerCase(Locale.ROOT);
            if (isUnsupportedFormat(suffix)) {
                ToastUtils.showToast(R.string.fenix_nonsupport_music);
                return;
            }
            // Looks up the row by its file path first, then by the audio URI built from that path.
            MusicItem musicItem = findMediaByPath(path);
            if (musicItem == null) {
                Uri audioUri = MediaPathUtil.getAudioUri(path);
                Logger.log("LocalMusicFragment", "audio uri=" + audioUri);

                musicItem = findMediaByUri(audioUri);
            }
            if (musicItem != null) {
                AddMusicReport.reportMusicPathSelected(path);
                intent = buildResultIntent(musicItem);
            }
        } else {
            Logger.log("LocalMusicFragment", "result code=" + resultCode);
        }
        // Both a cancelled picker and an unmatched file still reach finish(), only without a
        // result intent.
        if (getActivity() == null || getActivity().isDestroyed()) {
            return;
        }
        if (intent != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        getActivity().finish();
    }

    private boolean isUnsupportedFormat(String suffix) {
        // Entries are lowercase, matching the lowercased suffix. For example, "flac" is not listed
        // and counts as unsupported.
        final List<String> supportType = Arrays.asList("aac", "mp3", "mp4", "m4a", "3gp", "wav", "ogg", "wma", "webm", "mkv");
        return !supportType.contains(suffix);
    }

    private Intent buildResultIntent(MusicItem musicItem) {
        // Wraps the single item in a list under the SELECTED_MEDIAS key;
        // putParcelableArrayListExtra requires MusicItem to be Parcelable.
        ArrayList<MusicItem> medias = new ArrayList<MusicItem>() {
            {
                add(musicItem);
            }
        };
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("SELECTED_MEDIAS", medias);
        return intent;
    }

    private MusicItem findMediaByPath(String path) {
        MusicItem mediaItem = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = FenixRecorderApplication.getAppContext().getContentResolver();
            // Matches rows whose DATA column equals the path exactly. The null projection returns
            // all columns, which readMediaFromCursor needs.
            String whereClause = MediaStore.Audio.Media.DATA + "=?";
            String[] arg = {path};
            cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, whereClause, arg, null);
            // Any exception, including a missing column in readMediaFromCursor, leaves the result
            // null, and the finally block still closes the cursor.
            mediaItem = readMediaFromCursor(cursor);
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaItem;
    }

    private MusicItem findMediaByUri(Uri mediaUri) {
        MusicItem mediaItem = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = FenixRecorderApplication.getAppContext().getContentResolver();
            // Queries the given content URI directly, with no selection, and reads the first row
            // it returns.
            cursor = contentResolver.query(mediaUri, null, null, null, null);
            mediaItem = readMediaFromCursor(cursor);
        } catch (Exception e) {
            //ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mediaItem;
    }

    private MusicItem readMediaFromCursor(Cursor cursor) {
        MusicItem mediaItem = null;
        // Only the first row is read. getColumnIndexOrThrow throws if a column is absent, which
        // the callers catch.
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
            long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
            int albumArtId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
            int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
            long dateAdd = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
            long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

            Logger.log("LocalMusicFragment", "audio info "+
                    ",duration="+duration+
                    ",size="+fileSize+
                    ",path="+path);

            mediaItem = new MusicItem();
            mediaItem.setId(id);
            mediaItem.setPath(path);
            mediaItem.setDateAdded(dateAdd);
            mediaItem.setMediaType(MediaInfo.MediaType.AUDIO);
            mediaItem.setSize(fileSize);
            mediaItem.setDisplayName(title);
            mediaItem.setDuration(duration);
            mediaItem.setAlbumId(albumArtId);
            // The item is returned already marked as selected.
            mediaItem.setSelected(true);
        }
        return mediaItem;
    }

    public MusicAdapter getAdapter() {
        return musicAdapter;
    }

    public static class MusicAdapter extends GroupedAdapter<RecyclerView.ViewHolder> {
        private MusicSelectListener musicSelectListener;
        private View.OnClickListener itemClickListener;

        public MusicAdapter(List<MediaFolder> folders, MusicSelectListener listener, View.OnClickListener itemClickListener) {
            this.folders = folders;
            musicSelectListener = listener;
            this.itemClickListener = itemClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 153 is the trailing "can't find music" row
            if (viewType == 153) {
                return new EmptyMusicViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fenix_video_edit_no_find_music_layout, parent, false));
            }
            return new MusicItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fenix_picker_audio_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 153) {
                return;
            }
            // Positions index into the items of the currently selected group.
            MusicItem musicItem = (MusicItem) folders.get(groupIndex).getItems().get(position);
            MusicItemViewHolder musicViewHolder = (MusicItemViewHolder) holder;
            musicViewHolder.bind(musicItem, position, groupIndex);
            musicViewHolder.setMusicSelectListener(musicSelectListener);
        }

        @Override
        public int getItemCount() {
            int absSize = 0;
            if (folders != null && folders.size() > 0) {
                // The extra 1 is the footer row. A group of 4 items gives 5, and with no folders
                // the count is 1, showing only the footer.
                absSize = folders.get(groupIndex).getItems().size();
            }
            return absSize+1;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is checked first, so with no folders position 0 returns 153 without
            // reading any folder.
            if (position == getItemCount()-1) {
                return 153;
            }
            MediaInfo item = (MediaInfo) folders.get(groupIndex).getItems().get(position);
            // Other rows return their media type's typeId, and onCreateViewHolder treats every
            // type except 153 as a music row.
            return item.getMediaType().typeId;
        }

        public void notifyChanged(int dataChange,int highlightPos) {
            // In group 0 the dataChange position is refreshed; in any other group the highlightPos
            // position is refreshed.
            if (groupIndex == 0) {
                notifyItemChanged(dataChange);
            } else {
                notifyItemChanged(highlightPos);
            }
        }

        public int indexOfItem(MusicItem item) {
            // Looks the item up in the first folder regardless of which group is shown.
            return folders.get(0).getItems().indexOf(item);
        }

        public int indexInFolder(MusicItem item) {
            // Relies on the folder index that assignFolderIndexes stored on the item when the
            // folders were loaded.
            return folders.get(item.getFolderIndex()).getItems().indexOf(item);
        }

        class EmptyMusicViewHolder extends RecyclerView.ViewHolder {
            public EmptyMusicViewHolder(View itemView) {
                super(itemView);
                // An inner class, so it reads the adapter's click listener, which in this fragment
                // opens the system picker.
                itemView.setOnClickListener(itemClickListener);
            }
        }
    }

}
