/*
 * Builds a two-item picker dialog where the user chooses between the camera and the image library.
 * Either choice launches ImagePickerActivity for a result with request code 1000. The constructor
 * fills the items from string resources, showDialog creates and shows the dialog, and the click
 * listener sends the chosen index to one of two private launchers. The stored context must be an
 * Activity, because both launchers cast it to start the activity for result.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.widget.Toast;

import jp.ne.calmebex.twipple.tweet.ImagePickerActivity;

public class GetImageDialog extends AlertDialog.Builder {

    /**
     * Callers compare against this code in onActivityResult to recognise the picker's reply.
     */
    public static final int REQ_CODE_GET_IMAGE = 1000;
    private Context context = null;
    /**
     * Order matters: index 0 is the camera and index 1 the library, matching the cases in the
     * click listener.
     */
    private final int[] libMenu = new int[] {
            R.string.option_image_menu_camera, R.string.option_image_menu_library };

    public GetImageDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public void showDialog() {
        AlertDialog alert = create();
        alert.show();
    }

    private void init() {
        setTitle(R.string.tweet_post_picture_source_select_dialog_title);
        Resources res = context.getResources();
        String[] items = new String[libMenu.length];
        for (int i = 0; i < libMenu.length; i++) {
            items[i] = res.getString(libMenu[i]);
        }

        setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Any other index does nothing but still falls through to the dismiss.
                switch (item) {
                case 0:
                    takePicture();
                    break;
                case 1:
                    getPictureFromLibrary();
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }
        });
    }

    private void takePicture() {

        // Only the camera path checks storage; when external storage is not mounted it shows a
        // long toast and launches nothing.
        if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            // SDカードの存在異常
            Toast.makeText(context, R.string.tweet_post_photo_sdcard_unmount_error, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(context, ImagePickerActivity.class);
        ((Activity) context).startActivityForResult(intent, REQ_CODE_GET_IMAGE);
    }

    private void getPictureFromLibrary() {
        Intent intent = new Intent(context, ImagePickerActivity.class);
        // This extra is the only difference from the camera launch, telling ImagePickerActivity to
        // pick from the library.
        intent.putExtra("EXTRA_FROM_LIBRARY", true);
        ((Activity) context).startActivityForResult(intent, REQ_CODE_GET_IMAGE);

    }

}
