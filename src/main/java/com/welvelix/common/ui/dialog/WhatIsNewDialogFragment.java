/*
 * Shows a "what's new" dialog that lists release notes under an image title and a heading carrying
 * the app's version name. newInstance stores the image resource and the note strings in the
 * fragment arguments, and onCreateDialog reads them back to build the view, so the dialog is meant
 * to be created through newInstance. Each note becomes a one-entry map that a SimpleAdapter binds
 * into one list row. When the dialog closes, the hosting activity is told if it implements
 * WhatIsNewDialogCallback.
 */
package com.welvelix.common.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.welvelix.common.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

public class WhatIsNewDialogFragment extends ThinkDialogFragment {

    /**
     * Keeping the inputs in the arguments bundle rather than in fields lets onCreateDialog read
     * them again after the system recreates the fragment.
     */
    public static WhatIsNewDialogFragment newInstance(@DrawableRes int imageTitleResId, String[] content) {
        Bundle args = new Bundle();
        WhatIsNewDialogFragment fragment = new WhatIsNewDialogFragment();
        args.putInt("imageTitleResId", imageTitleResId);
        args.putStringArray("content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // If the package lookup fails, the version name keeps this initial value and the title is
        // still built.
        String versionName = "";
        try {
            Context context = getContext().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        View customView = View.inflate(getActivity(), R.layout.th_dialog_what_is_new, null);

        TextView textViewTitle = customView.findViewById(R.id.tv_title);
        textViewTitle.setText(getContext().getString(R.string.th_dialog_what_is_new_title, versionName));

        ListView listViewContent = customView.findViewById(R.id.th_lv_what_is_new);
        // This key pairs with the view id below by position, so each map's text lands in the row's
        // content TextView.
        String[] params = {"ItemMessage"};
        int[] views = {R.id.th_tv_list_item_what_is_new_content};
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        String[] content = getArguments().getStringArray("content");
        HashMap<String, String> item;
        // One map per note, kept in array order; an empty array gives an empty list.
        for (String aContent : content) {
            item = new HashMap<>();
            item.put(params[0], aContent);
            items.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), items,
                R.layout.th_list_item_what_is_new, params, views);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Returning false lets SimpleAdapter apply its default binding when a value is
                // missing, while true tells it this binder handled the view.
                if (data == null) {
                    return false;
                }
                if (view.getId() == R.id.th_tv_list_item_what_is_new_content) {
                    ((TextView) view).setText((String) data);
                }
                return true;
            }
        });
        listViewContent.setAdapter(adapter);

        return new Builder(getActivity())
                .setImageTitle(getArguments().getInt("imageTitleResId"))
                .setView(customView)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // A detached fragment has a null activity, which fails this check, so no callback is made.
        if (activity instanceof WhatIsNewDialogCallback) {
            ((WhatIsNewDialogCallback) activity).onWhatIsNewDialogDismiss();
        }
    }

    public interface WhatIsNewDialogCallback {
        void onWhatIsNewDialogDismiss();
    }
}
