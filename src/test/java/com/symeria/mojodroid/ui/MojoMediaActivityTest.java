/*
 * Walks a photo from capture into the media library, then attaches it to a new post, using real
 * image decoding. The test takes a photo from the library's add dialog and reads the stored path
 * from the media table. It sets the photo's EXIF orientation to rotate 270 so the editor's
 * thumbnail must come out portrait. It then attaches the photo through the editor's action arc and
 * the "attach from Mojo" picker. It checks the attachment row against the media row. Last, it
 * deletes the file and expects the export to leave the media row unchanged.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.ui.dialog.AddNewMediaDialog;
import com.symeria.mojocorelib.ui.dialog.AttachMediaDialog;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.extended.PostExtActivity;
import com.symeria.fabarcmenu.FabArcMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * J14: a photo taken into the media library from the drawer, then attached to a post from the
 * editor's "attach from Mojo", where it shows upright as its EXIF orientation says.
 */
@RunWith(RobolectricTestRunner.class)
// images decoded for real, as on a device: the thumbnails of local images are read through a
// file descriptor
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MojoMediaActivityTest {

  @Test
  public void photoTakenIntoTheLibraryIsAttachedToAPost() throws Exception {
    AppHost host = new AppHost();
    // Camera and storage permissions are granted up front, so taking and reading the photo is not
    // stopped by a permission request.
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE);
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
    ((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().performIdentifierAction(R.id.menu_mojo_media, 0);
    host.settle();
    MojoMediaActivity library = (MojoMediaActivity) host.current();

    library.findViewById(R.id.fab_add_media).performClick();
    host.settle();
    DialogFragment add = (DialogFragment) library.getSupportFragmentManager().findFragmentByTag(AddNewMediaDialog.class.getSimpleName());
    // The image button of the add dialog takes one photo, so the grid must then hold a single
    // item.
    add.getView().findViewById(R.id.btn_media_add_image).performClick();
    host.settle();
    RecyclerView grid = (RecyclerView) library.findViewById(R.id.recycler_view_mojo_media);
    assertEquals(1, grid.getAdapter().getItemCount());
    // the phone was held turned: the 640x480 photo says rotate 270
    Cursor taken = MojoDatabase.getInstance(host.app).getReadableDatabase().rawQuery("SELECT uri FROM media", null);
    taken.moveToFirst();
    ExifInterface exif = new ExifInterface(taken.getString(0));
    taken.close();
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
    // saveAttributes rewrites the file itself, so every later decode of the photo sees the new
    // orientation.
    exif.saveAttributes();
    library.onBackPressed();
    host.settle();

    PostExtActivity editor = (PostExtActivity) host.start(new Intent(host.app, PostExtActivity.class));
    FabArcMenu actions = (FabArcMenu) editor.findViewById(R.id.fab_menu_attach_media);
    // a new post opens its action arc by itself
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Children from index 2 on are long-clicked one by one until the toast they show reads "Attach
    // media", and that child is then clicked. The loop runs until such a child is found.
    for (int i = 2; !"Attach media".equals(ShadowToast.getTextOfLatestToast()); i++) {
      actions.getChildAt(i).performLongClick();
      if ("Attach media".equals(ShadowToast.getTextOfLatestToast())) {
        actions.getChildAt(i).performClick();
      }
    }
    host.settle();
    DialogFragment attach = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(AttachMediaDialog.class.getSimpleName());
    // "Attach from Mojo" opens the media library as a picker, and clicking the first cell picks
    // that photo.
    attach.getView().findViewById(R.id.btn_media_attach_mojo).performClick();
    host.settle();
    library = (MojoMediaActivity) host.current();
    grid = (RecyclerView) library.findViewById(R.id.recycler_view_mojo_media);
    grid.findViewHolderForAdapterPosition(0).itemView.performClick();
    host.settle();

    // Picking returns to the same editor instance, not a new one.
    assertSame(editor, host.current());
    RecyclerView postMedia = (RecyclerView) editor.findViewById(R.id.recycler_view_post_media);
    assertEquals(1, postMedia.getAdapter().getItemCount());
    ImageView thumb = (ImageView) postMedia.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_media_thumb);
    Bitmap upright = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    // The photo is 640x480, and rotating it by 270 degrees swaps its sides to 480x640. An upright
    // thumbnail must therefore be taller than it is wide.
    assertTrue(upright.getHeight() > upright.getWidth());
    // The join counts attachments whose origin matches a media row by both id and uri, so exactly
    // one row means the attachment points at the library photo.
    Cursor attached = MojoDatabase.getInstance(host.app).getReadableDatabase().rawQuery(
        "SELECT a.origin_uri FROM attachments a, media m WHERE a.origin_id=m._id AND a.origin_uri=m.uri", null);
    assertEquals(1, attached.getCount());
    attached.close();

    // back in the library, the photo's file has gone (another app removed it): exporting it fails
    // and leaves its row as it was
    ((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().performIdentifierAction(R.id.menu_mojo_media, 0);
    host.settle();
    library = (MojoMediaActivity) host.current();
    ((RecyclerView) library.findViewById(R.id.recycler_view_mojo_media)).findViewHolderForAdapterPosition(0).itemView.performClick();
    host.settle();
    Cursor row = MojoDatabase.getInstance(host.app).getReadableDatabase().rawQuery("SELECT uri, exported FROM media", null);
    row.moveToFirst();
    String uri = row.getString(0);
    row.close();
    // Asserting on the delete result makes sure the file is really gone before the export runs.
    assertTrue(new File(uri).delete());
    shadowOf(library).clickMenuItem(R.id.menu_mojo_media_export);
    host.settle();
    row = MojoDatabase.getInstance(host.app).getReadableDatabase().rawQuery("SELECT uri, exported FROM media", null);
    row.moveToFirst();
    // After the failed export, the row keeps the same uri and an exported value of 0.
    assertEquals(uri + " 0", row.getString(0) + " " + row.getInt(1));
    row.close();
  }
}
