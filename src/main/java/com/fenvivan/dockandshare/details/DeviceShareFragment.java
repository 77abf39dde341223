/*
 * Dialog that checks Wi-Fi state when its view is built and again on each resume, then fills one
 * list with choices that match that state. With neither a Wi-Fi connection nor an enabled hotspot,
 * it offers to pick a network, open wireless settings for a hotspot, or cancel. Otherwise it asks
 * whether to share this device, and yes starts the ShareServer instance. refreshState needs the
 * views found in onCreateView, and each call replaces the list's adapter and click listener.
 */
package com.fenvivan.dockandshare.details;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvivan.dockandshare.R;
import com.fenvivan.dockandshare.ServerStatusActivity;
import com.fenvivan.dockandshare.adapters.IconListAdapter;
import com.fenvivan.dockandshare.adapters.IconListAdapter.IconItem;
import com.fenvivan.dockandshare.media.WifiUtils;
import com.fenvivan.dockandshare.server.ShareServer;

import java.util.ArrayList;
import java.util.List;

public class DeviceShareFragment extends DialogFragment {
    private ListView listView = null;
    private TextView headerView = null;
    private TextView titleView = null;

    public static DeviceShareFragment newInstance() {
        return new DeviceShareFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_Compat);

        // Back presses and outside taps don't close the dialog; it closes through the dismiss()
        // calls in the list choices.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device_share, container, false);

        titleView = (TextView)rootView.findViewById(R.id.selectDevice_tvTitle);
        headerView = (TextView)rootView.findViewById(R.id.selectDevice_tvHeader);
        listView = (ListView)rootView.findViewById(R.id.selectDevice_lv);

        // Must follow the findViewById calls, because refreshState writes to all three views.
        refreshState();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on resume, so after the user returns from the Wi-Fi or wireless settings
        // the list can switch to the share choices.
        refreshState();
    }

    private void refreshState() {
        boolean isNetworkConnected = WifiUtils.isWifiConnected(getActivity());
        boolean isAccessPointEnabled = WifiUtils.isWifiApEnabled(getActivity());
        // Either a Wi-Fi connection or an enabled hotspot is enough to offer sharing; the hotspot
        // flag then picks the description text.
        if (!isNetworkConnected && !isAccessPointEnabled) {
            showNoWifiOptions();
        }
        else {
            showShareOptions(isAccessPointEnabled);
        }
    }

    private void showNoWifiOptions() {
        // The title is hidden here, and the header shows the no-Wi-Fi message instead.
        titleView.setVisibility(View.GONE);
        showMessageResource(R.string.connect_no_wifi_msg);

        ArrayList<IconItem> items = new ArrayList<>(2);

        items.add(new IconItem("0", R.drawable.ic_wifi, getActivity().getResources().getString(R.string.connect_to_network)));
        items.add(new IconItem("1", R.drawable.ic_hotspot, getActivity().getResources().getString(R.string.connect_host_hotspot)));
        items.add(new IconItem("2", R.drawable.ic_clear, getActivity().getResources().getString(R.string.cancel)));

        IconListAdapter adapter = new IconListAdapter(getActivity(), R.layout.listview_row_conn_options, items);

        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order the items were added: 0 opens the network picker, 1
                // opens wireless settings, and any other position (the cancel row) dismisses.
                if (position == 0) {
                    startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                }
                else if (position == 1) {
                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    // Checked first because startActivity throws ActivityNotFoundException when
                    // nothing handles the intent; a cancelable alert is shown instead.
                    if (canHandleIntent(intent)) {
                        startActivity(intent);
                    }
                    else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.no_hotspot_activity_msg)
                                .setCancelable(true).show();
                    }
                }
                else {
                    dismiss();
                }
            }
        });
        listView.setVisibility(View.VISIBLE);
    }

    private boolean canHandleIntent(Intent intent) {
        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, which is what
        // startActivity resolves implicit intents to; an empty result gives false.
        return infos.size() > 0;
    }

    private void showShareOptions(boolean isAccessPointEnabled) {
        titleView.setText(R.string.share_this_device_question);
        titleView.setVisibility(View.VISIBLE);
        // null hides the header, which may still show the no-Wi-Fi message from an earlier
        // refresh.
        showMessage(null);

        ArrayList<IconItem> items = new ArrayList<>(2);

        // The yes row's second line describes sharing over the hotspot or over the network,
        // depending on isAccessPointEnabled.
        items.add(new IconItem("0", R.drawable.ic_done, getActivity().getResources().getString(R.string.yes),
                getActivity().getResources().getString(isAccessPointEnabled ? R.string.connect_share_desc_hotspot : R.string.connect_share_desc)
        ));
        items.add(new IconItem("1", R.drawable.ic_clear, getActivity().getResources().getString(R.string.no)));

        IconListAdapter adapter = new IconListAdapter(getActivity(), R.layout.listview_row_conn_options, items);

        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ShareServer server = ShareServer.getInstance(getActivity());
                    // A null server skips starting entirely. A start that returns false opens the
                    // server status screen. dismiss() runs in every case.
                    if (server != null) {
                        if (!server.start()) {
                            startActivity(new Intent(getActivity(), ServerStatusActivity.class));
                        }
                    }
                    dismiss();
                }
                else {
                    dismiss();
                }
            }
        });
        listView.setVisibility(View.VISIBLE);
    }

    private void showMessageResource(int messageRes) {
        showMessage(getActivity().getResources().getString(messageRes));
    }

    private void showMessage(String message) {
        showStatus(message, false);
    }

    /**
     * Null hides the header; otherwise the text is shown in red for errors or black if not, and
     * showMessage, its one caller, always passes false.
     */
    private void showStatus(String message, boolean isError) {
        if (message != null) {
            headerView.setText(message);
            headerView.setTextColor(isError ? Color.RED : Color.BLACK);
            headerView.setVisibility(View.VISIBLE);
        }
        else {
            headerView.setVisibility(View.GONE);
        }
    }
}
