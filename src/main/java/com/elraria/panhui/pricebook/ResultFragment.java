/*
 * Shows one search result page: the text from its arguments and, if present, the item's image from
 * the local images folder; otherwise it starts a download of that image.
 */
package com.elraria.panhui.pricebook;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.swipe_layout, container, false);
        Bundle args = getArguments();
        ((TextView) rootView.findViewById(R.id.textViewFragment)).setText(args.getString("page_text"));
        // check if image exists in local
        String itemId = args.getString("item_name");
        // The local path mirrors the server layout; for example, item "ABC-DEF123" maps to
        // images/ABC/DEF/ABC-DEF123.jpg under the app root.
        String localFilename = DownloadHelper.getPathFromItem(itemId) + DownloadHelper.getFilenameFromItem(itemId);
        String localFullFilename = ContextBean.getAppRootPath() + "images/" + localFilename;
        File imageFile = new File(localFullFilename);
        if (imageFile.exists()) {
            Uri imageUri = Uri.fromFile(imageFile);
            ((ImageView) rootView.findViewById(R.id.imageViewItem)).setImageURI(imageUri);
        } else {
            // This view is not refreshed when the download finishes; the image appears once the
            // page is created again.
            DownloadHelper.downloadImageFromServer(itemId);
        }

        return rootView;
    }
}
