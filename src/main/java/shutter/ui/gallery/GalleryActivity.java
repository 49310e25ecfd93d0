/*
 * Shows one shoot's photos as a scrolling gallery with a header (cover, photographer, photo count)
 * and a footer. onCreate reads the shoot id and cover URL from the launching intent, builds a
 * Picasso whose OkHttp client adds the session token, builds the views, then asks PhotoUploader
 * for the cover details and the photo list. The results come back through method-reference
 * callbacks that reveal header views and refill the adapter's photo list. An overlay built for the
 * adapter offers download and share; both read the adapter's selected index and load the full
 * image with Glide before saving it or passing it to a share chooser. A dialog collects an email
 * for a server-sent archive link.
 */
package shutter.ui.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chekhlataya.remotecam.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import backend.api.PhotoUploader;
import backend.auth.session.AppSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import shutter.client.payloads.PhotoWithPreview;
import shutter.client.payloads.PhotographerSummary;
import shutter.client.payloads.ShootCover;
import shutter.client.payloads.ShootPhotos;
import shutter.infrastructure.ActivityCallbacks;
import shutter.infrastructure.ImageSaver;
import shutter.infrastructure.network.NetworkSingleton;
import shutter.ui.utils.UiUtils;

public class GalleryActivity extends FragmentActivity {
    private static final String TAG = GalleryActivity.class.getSimpleName();

    private RecyclerView previewsRecycler;
    private CircleImageView avatarView;
    private TextView nameLabel;
    private AppCompatTextView photosCountView;
    private AppCompatImageButton backButton;
    private View getPhotosContainer;
    private AppCompatImageView coverView;
    /**
     * Built in onCreate with the token-adding client and used for the header cover; onDestroy
     * shuts it down, while the avatar in showCover goes through the default Picasso.get() instance
     * instead.
     */
    private Picasso picasso;
    /**
     * Its photo list is the one that download and share index into, so it holds whatever the last
     * successful showPhotos put there.
     */
    private PhotoPreviewAdapter adapter;
    /**
     * Read from the intent extra "shootId" and passed with every cover, photo-list and
     * archive-link request.
     */
    private String shootId;
    /**
     * May be null when the extra is absent, in which case no cover load starts and the cover keeps
     * its layout default.
     */
    private String shootCoverUrl;
    private PhotoUploader photoService;

    /**
     * Needs picasso and shootCoverUrl set before it runs, because the cover load below uses both;
     * onCreate keeps that order. Header views start INVISIBLE and are only shown by showPhotos and
     * showCover.
     */
    private void setupViews() {
        setContentView(R.layout.gallery_activity);

        backButton = findViewById(R.id.btnBack);
        backButton.setEnabled(true);
        backButton.setOnClickListener(this::onBackClick);
        UiUtils.setupButton(backButton);

        // Inflated without a parent; the adapter receives it and places it in the list itself.
        View header = this.getLayoutInflater().inflate(R.layout.gallery_header, null);
        getPhotosContainer = header.findViewById(R.id.gallery_get_photos_container);
        getPhotosContainer.setOnClickListener(this::onGetPhotosClick);
        // Stays hidden until showPhotos finds at least one photo, so the archive-link dialog
        // cannot be opened for an empty or unloaded shoot.
        getPhotosContainer.setVisibility(View.INVISIBLE);

        coverView = header.findViewById(R.id.gallery_header_cover);
        if (shootCoverUrl != null) {
            picasso
                    .load(shootCoverUrl)
                    .into(coverView, new Callback.EmptyCallback() {
                        @Override
                        public void onError(Exception e) {
                            // On a failed cover load the view shows the black overlay colour
                            // rather than staying blank.
                            coverView.setImageResource(R.color.black_overlay);
                        }
                    });
        }

        avatarView = header.findViewById(R.id.img_avatar);
        avatarView.setVisibility(View.INVISIBLE);

        nameLabel = header.findViewById(R.id.lbl_name);
        nameLabel.setVisibility(View.INVISIBLE);

        photosCountView = header.findViewById(R.id.gallery_photos_count);
        photosCountView.setVisibility(View.INVISIBLE);

        View footer = this.getLayoutInflater().inflate(R.layout.gallery_footer, null);

        // createOverlay is passed as a factory that the adapter calls with itself, so the overlay
        // buttons can ask it for the current selection.
        adapter = new PhotoPreviewAdapter(this, new ActivityCallbacks(this), header, footer, this::createOverlay);

        previewsRecycler = findViewById(R.id.gallery_previews_container);
        GalleryLayoutManager layoutManager = new GalleryLayoutManager(this, this.adapter);
        previewsRecycler.setLayoutManager(layoutManager);
        previewsRecycler.setAdapter(this.adapter);
    }

    private void onBackClick(View view) {
        this.closeGallery();
    }

    private RequestQueue getRequestQueue() {
        return NetworkSingleton
                .getInstance(this.getApplicationContext())
                .getRequestQueue();
    }

    private void onGetPhotosClick(View view) {
        this.openSendLinkDialog();
    }

    /**
     * The click handlers capture the adapter and read the selected index when clicked, not when
     * the overlay is built.
     */
    private View createOverlay(PhotoPreviewAdapter adapter) {
        View inflated = this.getLayoutInflater().inflate(R.layout.gallery_overlay, null);

        inflated
                .findViewById(R.id.gallery_overlay_download)
                .setOnClickListener(view -> this.onOverlayDownload(adapter, view));

        inflated
                .findViewById(R.id.gallery_overlay_share)
                .setOnClickListener(view -> this.onOverlayShare(adapter, view));

        return inflated;
    }

    private void onOverlayDownload(PhotoPreviewAdapter adapter, View view) {
        // downloadPhoto passes this value to List.get, so it must lie within the adapter's current
        // photo list.
        int selectedIndex = adapter.getSelectedIndex();
        this.downloadPhoto(selectedIndex);
    }

    private void onOverlayShare(PhotoPreviewAdapter adapter, View view) {
        int selectedIndex = adapter.getSelectedIndex();
        this.sharePhoto(selectedIndex);
    }

    private void onSendLinkEmail(String email) {
        // A null or empty email is dropped without a request or any message.
        if (email != null && !"".equals(email)) {
            this.sendArchiveLink(email);
        }
    }

    private void showDownloadProgress() {
        Toast.makeText(
                this,
                this.getResources().getString(R.string.gallery_download_progress),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void showShareProgress() {
        Toast.makeText(
                this,
                this.getResources().getString(R.string.gallery_share_progress),
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * The Void response carries nothing; the email shown comes from the lambda in sendArchiveLink.
     */
    private void onSendLinkSuccess(String email, Void aVoid) {
        Toast.makeText(
                this,
                this.getResources().getString(R.string.gallery_send_link_success, email),
                Toast.LENGTH_SHORT)
                .show();
    }

    private void onSendLinkFailed(VolleyError error) {
        Toast.makeText(
                this,
                R.string.gallery_send_link_failed,
                Toast.LENGTH_SHORT)
                .show();
    }


    /**
     * The transition is overridden after finish so the slide-out-right animation replaces the
     * default exit.
     */
    private void closeGallery() {
        this.finish();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    private void openSendLinkDialog() {
        PhotoPickerDialog dialogFragment = new PhotoPickerDialog(this::onSendLinkEmail);
        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getTag());
    }

    /**
     * On Android 10 and later nothing is requested. Below that, the loop stops at the first
     * permission not yet granted and asks for both in one request.
     */
    private void requestStoragePermissions() {
        //Runtime permissions needed for API Level before 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            for (String p : permissions) {
                int result = ContextCompat.checkSelfPermission(this, p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissions, 50);
                    return;
                }
            }
        }
    }

    /**
     * The key carries the current token and the shared queue; a result goes to showPhotos, an
     * error to onLoadPhotosFailed.
     */
    private void loadPhotos() {
        PhotoUploader.UploadKey key = this.createRequestParams();
        photoService.fetchPhotos(
                key,
                this.shootId,
                this::showPhotos,
                this::onLoadPhotosFailed
        );
    }

    /**
     * A new key is made per request, so each one reads the session token current at call time.
     */
    private PhotoUploader.UploadKey createRequestParams() {
        return new PhotoUploader.UploadKey(AppSession.getInstance().token, this.getRequestQueue());
    }

    /**
     * A null result leaves the screen as it was. For 3 photos, getQuantityString picks the plural
     * form for 3 and formats 3 into it.
     */
    private void showPhotos(ShootPhotos shootPhotos) {
        if (shootPhotos == null)
            return;

        List<PhotoWithPreview> photos = shootPhotos.getPhotos();

        if (photos == null || photos.size() == 0) {
            this.photosCountView.setVisibility(View.INVISIBLE);
            this.getPhotosContainer.setVisibility(View.INVISIBLE);
            // The adapter's own list is changed in place and then notified; clearing before addAll
            // makes a reload replace the old photos instead of appending to them.
            this.adapter.getPhotos().clear();
            this.adapter.notifyDataSetChanged();
        } else {
            String formattedCount = this.getResources().getQuantityString(R.plurals.photos_count, photos.size(), photos.size());

            this.photosCountView.setText(formattedCount);
            this.photosCountView.setVisibility(View.VISIBLE);
            this.getPhotosContainer.setVisibility(View.VISIBLE);

            this.adapter.getPhotos().clear();
            this.adapter.getPhotos().addAll(photos);
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * On failure the count and get-photos button stay hidden, since only showPhotos reveals them.
     */
    private void onLoadPhotosFailed(VolleyError error) {
        //not implemented
    }

    private void sendArchiveLink(String email) {
        Log.i(TAG, "Will send link to photos archive to " + email);

        PhotoUploader.UploadKey key = this.createRequestParams();

        photoService.sendArchiveLink(
                key,
                this.shootId,
                email,
                (response) -> this.onSendLinkSuccess(email, response),
                this::onSendLinkFailed
        );
    }

    /**
     * Fetches the photographer shown in the header; the cover image itself comes from the intent
     * URL in setupViews.
     */
    private void loadCover() {
        PhotoUploader.UploadKey uploadKey = this.createRequestParams();
        photoService.fetchCover(
                uploadKey,
                shootId,
                this::showCover,
                this::onLoadCoverFailed
        );
    }

    private void onLoadCoverFailed(VolleyError error) {
    }

    /**
     * The progress toast appears before loading starts. Glide.with(this) ties the request to this
     * activity's lifecycle, and the full-size URL is loaded rather than the preview.
     */
    private void downloadPhoto(int index) {
        Log.i(TAG, "Download photo with index " + index);
        this.runOnUiThread(() -> showDownloadProgress());
        PhotoWithPreview photoWithPreview = this.adapter.getPhotos().get(index);

        RequestBuilder<Drawable> builder = Glide
                .with(this)
                .load(photoWithPreview.getUrl());

        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Returning true marks the failure handled; no failure message is shown for a load
                // error.
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Drawables that are not BitmapDrawable are skipped without any message.
                if (resource != null && resource instanceof BitmapDrawable) {

                    try {
                        // The name is built from the photo id, so photo id 42 becomes
                        // shutterapp-retouched-42.jpg.
                        String filename = "shutterapp-retouched-" + photoWithPreview.getId() + ".jpg";
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        new ImageSaver().save(GalleryActivity.this, filename, bitmap);
                        // Toasts go through runOnUiThread so they show on the main thread
                        // whichever thread delivers this callback.
                        GalleryActivity.this.runOnUiThread(() -> this.showSuccess());
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to save photo", e);
                        GalleryActivity.this.runOnUiThread(() -> this.showFailure());
                    }
                }

                // Returning true marks the event handled, so the target created by submit is not
                // notified; the returned future is not kept.
                return true;
            }

            private void showSuccess() {
                Toast.makeText(GalleryActivity.this, GalleryActivity.this.getResources().getString(R.string.gallery_download_success), Toast.LENGTH_SHORT).show();
            }

            private void showFailure() {
                // This message is a literal string, unlike the success text, which comes from
                // resources.
                Toast.makeText(GalleryActivity.this, "Unable to save photo", Toast.LENGTH_SHORT).show();
            }
        });

        builder.submit();
    }

    /**
     * Same load path as downloadPhoto, but the bitmap is written to a JPEG file and offered
     * through a content URI for other apps.
     */
    private void sharePhoto(int index) {
        Log.i(TAG, "Share photo with index " + index);
        this.runOnUiThread(() -> showShareProgress());
        PhotoWithPreview photoWithPreview = this.adapter.getPhotos().get(index);

        RequestBuilder<Drawable> builder = Glide
                .with(this)
                .load(photoWithPreview.getUrl());

        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                    dataSource, boolean isFirstResource) {
                if (resource != null && resource instanceof BitmapDrawable) {
                    Uri imageUri = null;
                    Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

                    try {
                        // The millisecond timestamp gives each share a new file in the
                        // app-specific external pictures directory; nothing here deletes these
                        // files.
                        File f = new File(GalleryActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ShutterApp_" + System.currentTimeMillis() + ".jpg");
                        FileOutputStream stream = new FileOutputStream(f);
                        // Quality 100 writes the JPEG at maximum quality.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.close();

                        // The authority must match a FileProvider declared for the app whose paths
                        // cover this directory; otherwise getUriForFile throws
                        // IllegalArgumentException.
                        imageUri = FileProvider.getUriForFile(
                                GalleryActivity.this,
                                "app.shutter.fileprovider",
                                f);
                    } catch (IOException e) {
                        Log.e(TAG, "Unable to share image", e);
                    }

                    // imageUri stays null when writing failed, so in that case nothing is shared
                    // and only the log entry remains.
                    if (imageUri != null) {
                        Uri finalImageUri = imageUri;
                        GalleryActivity.this.runOnUiThread(() -> this.shareUri(finalImageUri));
                    }
                }

                return true;
            }

            private void shareUri(Uri finalImageUri) {
                GalleryActivity.this.startActivity(
                        GalleryActivity.this.createShareIntent(
                                GalleryActivity.this,
                                finalImageUri)
                );
            }
        });

        builder.submit();
    }

    public Intent createShareIntent(Context context, Uri uri) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.setType("image/*");

        return Intent.createChooser(
                share,
                this.getResources().getString(R.string.gallery_share_photo)
        );
    }

    /**
     * Reveals the name and avatar only when the cover has a photographer; a missing avatar URL
     * leaves the image view as it is.
     */
    private void showCover(ShootCover cover) {
        if (cover == null || cover.getPhotographer() == null)
            return;

        PhotographerSummary photographer = cover.getPhotographer();
        nameLabel.setVisibility(View.VISIBLE);
        avatarView.setVisibility(View.VISIBLE);

        nameLabel.setText(photographer.getFullName());
        if (photographer.getAvatarUrl() != null) {
            // Uses the default Picasso instance, not the one built in onCreate, so the avatar
            // request does not carry the session header.
            Picasso
                    .get()
                    .load(photographer.getAvatarUrl())
                    .into(avatarView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        // Both extras are read before setupViews, which needs the cover URL for the header.
        this.shootId = intent.getStringExtra("shootId");
        this.shootCoverUrl = intent.getStringExtra("shootCoverUrl");
        this.photoService = new PhotoUploader();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The interceptor reads the token for each request, so a token changed after onCreate is
        // still sent.
        builder.addInterceptor(chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();
            requestBuilder.addHeader("X-SHOOTING-SESSION", AppSession.getInstance().token);
            return chain.proceed(requestBuilder.build());
        });
        OkHttpClient client = builder.build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        picassoBuilder.downloader(new OkHttp3Downloader(client));
        this.picasso = picassoBuilder.build();

        this.setupViews();
        this.requestStoragePermissions();

        // Cover and photo requests start together; each callback fills its own part of the header,
        // so their order of arrival does not matter.
        this.loadCover();
        this.loadPhotos();
    }

    @Override
    protected void onDestroy() {
        // The Picasso built in onCreate belongs to this screen; its threads end with it.
        picasso.shutdown();
        super.onDestroy();
    }

    /**
     * Fullscreen is applied again each time the window regains focus, for example after the link
     * dialog or the share chooser closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            UiUtils.applyFullscreen(this);
        }
    }
}
