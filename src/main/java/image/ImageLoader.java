/*
 * Chooses by file name alone: a path ending in lower-case .jpg is decoded as a picture, and any
 * other path gets a mini video thumbnail; both run on the calling thread.
 */
package image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

/** Shows a saved picture, or the first frame of a saved clip, in an ImageView. */
public class ImageLoader {
    public static void load(Context context, ImageView view, String path) {
        view.setImageBitmap(path.endsWith(".jpg") ? BitmapFactory.decodeFile(path)
                : ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
    }
}
