// Stands in for the Facebook SDK's ShareDialog (the Facebook SDK is not on the class path): there
// is no Facebook app or web dialog here, so show() starts a plain ACTION_SEND for the content
// (request code 64207): a link as subject/text, photos as bitmaps in EXTRA_PHOTOS.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public static final int SHARE_REQUEST_CODE = 64207;
    public static final String EXTRA_PHOTOS = "com.facebook.share.PHOTOS";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Decided by content type alone; the SDK's answer also depends on the device, and photo
     * content needs the Facebook app installed.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            Object url = link.getContentUrl() != null ? link.getContentUrl() : link.getImageUrl();
            String description = link.getContentDescription();
            intent.setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, link.getContentTitle())
                    .putExtra(Intent.EXTRA_TEXT, (TextUtils.isEmpty(description) ? "" : description + "\n") + url);
        } else if (content instanceof SharePhotoContent) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                bitmaps.add(photo.getBitmap());
            }
            intent.setType("image/*").putParcelableArrayListExtra(EXTRA_PHOTOS, bitmaps);
        } else {
            throw new FacebookException("Cannot share " + content);
        }
        activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
    }
}
