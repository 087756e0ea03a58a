/*
 * Picks a preview screen for one attachment and starts it, choosing by its file type and then by
 * its extension. Images open alone in the photo browser, and video and audio open in
 * PlayVideoActivity with a full url from the shared helper. PDFs go through
 * MuPDFActivity.newInstance, and anything else opens as the server's file page in WebViewActivity.
 * That last case needs a current domain; with none, nothing opens.
 */
package com.synetix.joywok.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;

import java.util.ArrayList;

/**
 * Opens the screen that previews one cloud file, chosen by its type: the photo browser for images,
 * the player for video and audio, the PDF viewer for PDFs and the server's file page in a web view
 * for documents and other files.
 */
public class PreviewHelper {

    public static void toPreviewFile(Context context, JMAttachment file) {
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        Intent intent = null;
        int type = file.getFile_type_enum();
        if (type == JMAttachment.JMFileTypeImage) {
            // The browser takes a list, so the single file is wrapped in a one-item list.
            ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
            fileList.add(file);
            intent = new Intent(context, PhotoBrowserActivity.class);
            intent.putExtra(PhotoBrowserActivity.ATTACHMENT_LIST, fileList);
            intent.putExtra(PhotoBrowserActivity.INTENT_EXTRA_NO_POERATION, true);
        } else if (type == JMAttachment.JMFileTypeVideo) {
            intent = new Intent(context, PlayVideoActivity.class);
            intent.putExtra(PlayVideoActivity.VIDEO_URL, helper.getFullUrl(file.url));
        } else if (type == JMAttachment.JMFileTypeAudio) {
            intent = new Intent(context, PlayVideoActivity.class);
            // Audio plays from the mp3 url when there is one, else from the file's own url.
            intent.putExtra(PlayVideoActivity.VIDEO_URL, helper.getFullUrl(file.mp3 != null ? file.mp3 : file.url));
        } else if ("pdf".equals(file.ext_name)) {
            // PDFs are recognised by extension only, and MuPDFActivity starts itself, so no intent
            // is left for the end.
            MuPDFActivity.newInstance(context, file.download, file);
        } else {
            // the server shows documents and other files on its file page
            JMDomain dom = helper.getCurrentDomain();
            if (dom != null) {
                String path = "/files/fileinfo?id=" + file.id + "&type=2";
                String host = Config.HOST_NAME;
                String url;
                if (dom.getType_enum() == 0) {
                    url = host.replace("www", dom.domain) + path;
                } else {
                    url = host.replace("www", dom.entdomain.domain) + "/" + dom.domain + path;
                }
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("JMAttachment", file);
                intent.putExtra(WebViewActivity.URL, url);
            }
        }
        if (intent != null) {
            context.startActivity(intent);
            // The fade transition is applied only when the context is an Activity; other contexts
            // get the default transition.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }
}
