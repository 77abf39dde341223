/*
 * Dialog that loads the playlists of one device and lets the user pick an existing playlist or
 * enter a name for a new one. onCreate resolves the device from the id stored by newInstance;
 * onCreateView binds the views, shows a progress bar and requests up to 200 playlists under the
 * tag "SelectPlayListLoader". When the load finishes, the dialog shows either the playlist list,
 * which starts with a new-playlist row, or the name form. The choice goes to the host through
 * onPrimaryAction with a playlist id or onSecondaryAction with a name, and then the dialog closes.
 * currentView is saved so that a recreated dialog keeps showing the form.
 */
package com.fenvivan.dockandshare.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvivan.dockandshare.CustomViews.BrowseFragmentListener;
import com.fenvivan.dockandshare.DockShareManager;
import com.fenvivan.dockandshare.Models.MediaSource.Container.PlayList;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.adapters.IconListAdapter;
import com.fenvivan.dockandshare.device.MediaSourceDevice;
import com.fenvivan.dockandshare.media.QueuedTask;

import java.util.ArrayList;

public class SelectPlaylistFragment extends DialogFragment implements View.OnClickListener {

    private BrowseFragmentListener listener;

    /**
     * Resolved in onCreate from the id argument; onCreateView calls getPlaylists on it without a
     * null check.
     */
    private MediaSourceDevice library = null;

    /**
     * -1 before any content is shown, 1 while the playlist list is showing, 2 while the create
     * form is showing.
     */
    private int currentView = -1;

    // UI Stuff
    private TextView titleView;
    private ListView listView;
    private EditText nameInput;
    private ProgressBar progressBar;
    private Button cancelButton;
    private Button createButton;

    public static SelectPlaylistFragment newInstance(MediaSourceDevice library) {
        SelectPlaylistFragment fragment = new SelectPlaylistFragment();
        Bundle args = new Bundle();
        // Only the device id goes into the arguments, so the dialog can be recreated from its
        // arguments alone.
        args.putString("library", library.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public SelectPlaylistFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Without arguments the id is null, and that null is what gets passed to findDevice.
        String id = getArguments() != null ? getArguments().getString("library") : null;
        this.library = DockShareManager.findDevice(id);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Compat);
    }

    @SuppressLint("InlinedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Restored before the load starts because onPlaylistsLoaded checks it to decide
            // between the list and the form.
            currentView = savedInstanceState.getInt("CurrentView");
        } else {
            currentView = -1;
        }
        View view = bindViews(inflater, container, savedInstanceState);
        // bindViews has to run first because showLoading uses the views it assigns.
        showLoading();

        // cancel old loading
        endLoader();

        // then load playlists
        library.getPlaylists(0, 200, new QueuedTask.ResponseCallback() {
            @Override
            public void onComplete(ServerResponse response) {
                // A null response becomes a null list, which onPlaylistsLoaded treats as having no
                // playlists.
                ArrayList<PlayList> result = response == null ? null : response.availablePlayLists;
                onPlaylistsLoaded(result);
            }

            @Override
            public String getSourceId() {
                return "SelectPlayListLoader";
            }
        }).startAsync();

        return view;
    }

    private void endLoader() {
        QueuedTask.cancelQueuedTasks("SelectPlayListLoader", true);
    }

    private void showLoading() {
        titleView.setText(R.string.new_playlist);
        listView.setVisibility(View.GONE);
        setControlsVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void onPlaylistsLoaded(ArrayList<PlayList> result) {
        progressBar.setVisibility(View.GONE);

        // The saved form state wins over loaded data. Example: restored with currentView 2 and
        // five playlists, the dialog still shows the form; with currentView -1 and an empty list,
        // it also shows the form.
        if (currentView == 2 || result == null || result.size() == 0) {
            // if there are no playlists show only the create playlist form
            showCreateForm();
        } else {
            // show playlists
            showPlaylists(result);
        }
    }

    private View bindViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_playlist, container, false);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        progressBar = (ProgressBar) view.findViewById(R.id.pbProgBar);
        listView = (ListView) view.findViewById(R.id.lvPlaylists);
        nameInput = (EditText) view.findViewById(R.id.et_playListName);
        cancelButton = (Button)view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        createButton = (Button)view.findViewById(R.id.btnCreatePlaylist);
        createButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("CurrentView", currentView);
        super.onSaveInstanceState(bundle);
    }

    private void showCreateForm() {
        currentView = 2;
        titleView.setText(R.string.new_playlist);
        listView.setVisibility(View.GONE);
        setControlsVisibility(View.VISIBLE);
        nameInput.requestFocus();
    }

    private void setControlsVisibility(int visibility) {
        nameInput.setVisibility(visibility);
        createButton.setVisibility(visibility);
        cancelButton.setVisibility(visibility);
    }

    private void showPlaylists(ArrayList<PlayList> result) {
        currentView = 1;
        setControlsVisibility(View.GONE);

        titleView.setText(R.string.add_to_playlist);
        ArrayList<IconListAdapter.IconItem> items = new ArrayList<>(2);
        // The first row uses key "-1" with an add icon and opens the create form; the playlists
        // follow in the order they were returned.
        items.add(new IconListAdapter.IconItem("-1", R.drawable.ic_add, this.getActivity().getResources().getString(R.string.new_playlist), null));
        for (PlayList playList : result) {
            items.add(new IconListAdapter.IconItem(playList.getId(), playList.getTitle()));
        }

        IconListAdapter adapter = new IconListAdapter(this.getActivity(), R.layout.listview_row_conn_options, items);
        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IconListAdapter.IconItem item = (IconListAdapter.IconItem) SelectPlaylistFragment.this.listView.getItemAtPosition(position);
                String playListId = item.key;
                // A null key is handled like the "-1" row and opens the form instead of reporting
                // a playlist.
                if (playListId == null || playListId.equals("-1")) {
                    showCreateForm();
                } else {
                    // Reports the chosen id to the host before closing the dialog.
                    listener.onPrimaryAction(playListId);
                    dismiss();
                }
            }
        });
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnCreatePlaylist:
                // Passes the name text exactly as entered to the host, then closes the dialog.
                listener.onSecondaryAction(nameInput.getText().toString());
                dismiss();
                break;
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (BrowseFragmentListener) context;
        } catch (ClassCastException e) {
            // Rethrows with the context's description so the failure shows which host does not
            // implement BrowseFragmentListener.
            throw new ClassCastException(context.toString()
                    + " must implement FragmentActivityCallback");
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a load that is still pending so its callback does not update views that are
        // being torn down.
        endLoader();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached dialog holds no reference to the host.
        listener = null;
    }
}
