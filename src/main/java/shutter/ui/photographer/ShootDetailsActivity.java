/*
 * Shows one photo shoot: a header with cover preview, model name and photo count above a gallery
 * of the shoot's materials, with download and share actions on the selected photo and a button to
 * start another video session. onCreate reads the access token and shoot id from the launching
 * intent, then builds the views; each onStart reloads shoot details and materials through
 * ShootRepository with the token and the shared Volley queue. Downloads and shares fetch the
 * original image through Glide with an Authorization header. Starting a session goes from a
 * materials dialog through the microphone permission check to startSession, which opens
 * VideoSessionActivity.
 */
package shutter.ui.photographer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chekhlataya.remotecam.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.subjects.PublishSubject;

import de.hdodenhof.circleimageview.CircleImageView;

import platform.api.ShootRepository;
import platform.auth.session.TokenStore;
import platform.common.permissions.PermissionResult;
import platform.device.PermissionRequester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import shutter.client.payloads.photographer.GetSessionMaterialsResponse;
import shutter.client.payloads.photographer.SessionMaterialData;
import shutter.client.payloads.photographer.ShootDetails;
import shutter.client.payloads.photographer.ShootPreview;
import shutter.client.payloads.photographer.StartSessionResponse;
import shutter.infrastructure.Environment2;
import shutter.infrastructure.ImageLoaderFactory;
import shutter.infrastructure.ImageSaver;
import shutter.infrastructure.network.NetworkSingleton;
import shutter.ui.gallery.GalleryLayoutManager;
import shutter.ui.gallery.ImageLoader;
import shutter.ui.gallery.PhotoPickerDialog;
import shutter.ui.utils.AutoDisposable;
import shutter.ui.utils.IntentBuilder;
import shutter.ui.utils.UiUtils;

public class ShootDetailsActivity extends FragmentActivity {

    private static final String TAG = ShootDetailsActivity.class.getSimpleName();

    /**
     * Owns the list of SessionMaterialData shown in the gallery; onMaterialsLoaded replaces its
     * contents, and download and share index into it by the selected position.
     */
    private GalleryAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * Holds the access token from the launching intent; repository calls, image loads and the
     * video session intent all read it from here.
     */
    private TokenStore tokenProvider;

    private AppCompatImageButton backButton;
    private AppCompatImageView previewImage;
    private RecyclerView materialsRecycler;
    private CircleImageView avatarImage;
    private TextView nameLabel;
    private AppCompatTextView photosCountLabel;
    private AppCompatButton startAnotherButton;
    private View photosContainer;

    /**
     * Taken from the intent extra of the same name; null when that extra is absent, and then
     * passed as is to each repository call.
     */
    private String shootId;

    private final AutoDisposable disposables = new AutoDisposable();
    /**
     * Carries the names granted in the system permission dialog from onRequestPermissionsResult to
     * the waiting subscription in requestMicPermissions.
     */
    private final PublishSubject<List<String>> permissionsSubject = PublishSubject.create();

    private PermissionRequester permissionRequester;
    private ShootRepository shootRepository;

    /**
     * Called with true from every onStart, so coming back to this screen, for example from a video
     * session, reloads both header and gallery; with false nothing is fetched.
     */
    private void refreshOnStart(boolean reloadData) {

        if (!reloadData) {
            return;
        }

        loadShootDetails();
        loadMaterials();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "Creating activity, savedInstanceState=" + (savedInstanceState != null ? savedInstanceState.toString() : "(null)"));
        super.onCreate(savedInstanceState);

        // initState must run first: initViews hands imageLoader to the gallery adapter, and
        // imageLoader is only created in initState.
        initState();
        initViews();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "Starting activity");
        super.onStart();
        refreshOnStart(true);
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "Stopping activity");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Destroying activity");
        super.onDestroy();
    }

    /**
     * Built fresh for each request, so each call reads the token currently stored in
     * tokenProvider.
     */
    private ShootRepository.Params createRepositoryParams() {
        return new ShootRepository.Params(
                tokenProvider.getToken(),
                requestQueue()
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is reapplied each time the window regains focus, for example after a dialog
        // or the share chooser closes.
        if (hasFocus)
            UiUtils.applyFullscreen(this);
    }

    private void onBackClick(View view) {
        closeActivity();
    }

    private void initViews() {
        setContentView(R.layout.ph_shoot_details_activity);

        backButton = findViewById(R.id.btnBack);
        backButton.setEnabled(true);
        backButton.setOnClickListener(this::onBackClick);
        UiUtils.setupButton(backButton);

        // Inflated without a parent and given to GalleryAdapter, so its child views are looked up
        // on header rather than through the activity's findViewById.
        View header = getLayoutInflater().inflate(R.layout.ph_shoot_details_header, null);

        startAnotherButton = header.findViewById(R.id.ph_start_another_session);
        UiUtils.setupButton(startAnotherButton);
        startAnotherButton.setOnClickListener(this::onStartAnotherClick);

        photosContainer = header.findViewById(R.id.gallery_get_photos_container);
        photosContainer.setOnClickListener(this::onGalleryClick);
        photosContainer.setVisibility(View.INVISIBLE);

        previewImage = header.findViewById(R.id.gallery_header_cover);
        avatarImage = header.findViewById(R.id.img_avatar);
        // Avatar, name and photo count stay invisible, still keeping their space, until
        // showShootDetails fills them in.
        avatarImage.setVisibility(View.INVISIBLE);
        nameLabel = header.findViewById(R.id.lbl_name);
        nameLabel.setVisibility(View.INVISIBLE);
        photosCountLabel = header.findViewById(R.id.gallery_photos_count);
        photosCountLabel.setVisibility(View.INVISIBLE);

        adapter = new GalleryAdapter(this, imageLoader, header, this::createOverlay);

        materialsRecycler = findViewById(R.id.ph_shoot_materials_container);
        materialsRecycler.setLayoutManager(new GalleryLayoutManager(this, adapter));
        materialsRecycler.setAdapter(adapter);
    }

    private String getSessionToken() {
        return tokenProvider.getToken();
    }

    private void loadMaterials() {
        // Failures are only logged; the gallery keeps whatever it showed before.
        shootRepository.getMaterials(createRepositoryParams(),
                shootId,
                this::onMaterialsLoaded,
                error -> {
                    Log.e(TAG, "Unable to load materials", error);
                });
    }

    private void loadShootDetails() {
        // As with materials, an error only logs and leaves the header hidden or as last shown.
        shootRepository.getShootDetails(createRepositoryParams(),
                shootId,
                this::onShootDetails,
                err -> {
                    Log.e(TAG, "Unable to load shoot details", err);
                });
    }

    private void onRecordPermissionResult(String shootId, List<String> permissions) {
        // Compares the count of granted names with the required set: if RECORD_PERMISSIONS held
        // two entries and the dialog granted only one, 1 differs from 2 and a toast asks for
        // microphone access instead of starting.
        if (permissions.size() == Environment2.RECORD_PERMISSIONS.length) {
            startSession(shootId);
        } else {
            Toast.makeText(this, getResources().getText(R.string.need_mic_permissions), Toast.LENGTH_SHORT).show();
        }
    }

    private void showShootDetails(ShootDetails shootDetails) {
        nameLabel.setText(shootDetails.getModelName());
        nameLabel.setVisibility(View.VISIBLE);

        avatarImage.setVisibility(View.VISIBLE);

        // The photo count is passed twice, once to choose the plural form and once as the format
        // argument, so counts such as 1 and 5 can pick different wordings.
        String photosCount = getResources().getQuantityString(
                R.plurals.photos_count,
                shootDetails.getPhotos(),
                shootDetails.getPhotos());

        photosCountLabel.setText(photosCount);
        photosCountLabel.setVisibility(View.VISIBLE);
    }

    private void onShootDetails(ShootDetails shootDetails) {
        // A null response is ignored and the header stays as it was.
        if (shootDetails == null) {
            return;
        }

        if (shootDetails.getPreview() != null) {
            String previewUrl = buildPreviewUrl(shootDetails.getPreview());
            // buildPreviewUrl gives null for an unknown preview type, and then no cover is loaded.
            if (previewUrl != null) {
                imageLoader.load(previewUrl, previewImage);
            }
        }

        // Labels are changed through runOnUiThread so this works whichever thread the repository
        // calls back on.
        runOnUiThread(() -> showShootDetails(shootDetails));
    }

    private void onSessionUrlReceived(String sessionUrl) {
        // Null or empty URLs from the photo picker are dropped.
        if (sessionUrl != null && !"".equals(sessionUrl)) {
            onSessionReady(sessionUrl);
        }
    }

    private void showDownloadProgress() {
        Toast.makeText(this, getResources().getString(R.string.gallery_download_progress), Toast.LENGTH_SHORT).show();
    }

    private void showShareProgress() {
        Toast.makeText(this, getResources().getString(R.string.gallery_share_progress), Toast.LENGTH_SHORT).show();
    }

    /**
     * Emits the requester's result once and completes, so each subscription to the stream built in
     * requestMicPermissions sees exactly one value.
     */
    private void emitPermissionResult(ObservableEmitter<PermissionResult> emitter) {
        emitter.onNext(permissionRequester.request(this));
        emitter.onComplete();
    }

    private void onRecordPermissionGranted(String shootId, PermissionResult permission) {
        startSession(shootId);
    }

    private void onStartSessionError(VolleyError error) {
        Log.e(TAG, "Unable to start session", error);
    }

    private void openVideoSession(StartSessionResponse response) {
        IntentBuilder builder = UiUtils.intentBuilder(this, VideoSessionActivity.class);

        // The session screen receives the same access token plus the session id from the server
        // response.
        builder.putExtra("accessToken", tokenProvider.getToken());
        builder.putExtra("shootSessId", response.getSessionId());

        builder.start();
    }

    private void onSessionReady(String sessionUrl) {
    }

    private void startSession(String shootId) {

        // On success openVideoSession starts the video screen; errors are only logged.
        shootRepository.startSession(createRepositoryParams(), shootId,
                this::openVideoSession,
                this::onStartSessionError);
    }

    private void onStartSessionClick() {
        // Serves as MaterialsDialog's callback; the session only starts after the microphone check
        // in requestMicPermissions.
        requestMicPermissions(shootId);
    }

    private void onStartAnotherClick(View view) {
        startAnotherSession();
    }

    private void onGalleryClick(View view) {
        showPhotoPicker();
    }

    private void downloadPhoto(int position) {
        Log.i(TAG, "Download photo with index " + position);
        runOnUiThread(this::showDownloadProgress);

        // position is the gallery's selected index taken when the overlay button was tapped; it
        // indexes straight into the adapter's list.
        SessionMaterialData material = adapter.getItems().get(position);

        String url = buildOriginalUrl(material.getId());

        LazyHeaders.Builder b = new LazyHeaders.Builder();
        // The token travels as a Bearer Authorization header on the Glide request.
        b.addHeader("Authorization", String.format("Bearer %s", tokenProvider.getToken()));

        LazyHeaders glideHeaders = b.build();

        GlideUrl model = new GlideUrl(url, glideHeaders);

        // Glide.with(this) ties the load to this activity's lifecycle.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(model);

        requestBuilder.listener(new RequestListener<Drawable>() {

            private void showSaveSuccess() {
                Toast.makeText(ShootDetailsActivity.this,
                        getResources().getString(R.string.gallery_download_success),
                        Toast.LENGTH_SHORT).show();
            }

            private void showSaveError() {
                Toast.makeText(ShootDetailsActivity.this,
                        "Unable to save photo",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (resource == null)
                    return true;
                // Only bitmap drawables are saved; any other drawable type is dropped without a
                // toast.
                if (resource instanceof BitmapDrawable) {
                    try {
                        // The file name comes from the material id, for example id abc gives
                        // lensdrop-raw-abc.jpg.
                        String filename = "lensdrop-raw-" + material.getId() + ".jpg";

                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        new ImageSaver().save(ShootDetailsActivity.this,
                                filename, bitmap);

                        runOnUiThread(this::showSaveSuccess);

                    } catch (IOException e) {
                        Log.e(TAG, "Unable to save photo", e);
                        runOnUiThread(this::showSaveError);
                    }
                }
                // Returning true marks the result as handled by this listener.
                return true;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.e(TAG, "Unable to save photo", e);
                runOnUiThread(this::showSaveError);
                return true;
            }
        });

        // submit() starts the load without a view target; the listener above does all the work.
        requestBuilder.submit();
    }

    private String buildOriginalUrl(String photoId) {
        return String.format("%s/api/v1/platform/photos/%s/original",
                Environment2.apiBaseUrl, photoId);
    }

    private void sharePhoto(int position) {
        Log.i(TAG, "Share photo with index " + position);
        runOnUiThread(this::showShareProgress);

        SessionMaterialData material = adapter.getItems().get(position);

        String url = buildOriginalUrl(material.getId());

        LazyHeaders.Builder b = new LazyHeaders.Builder();
        b.addHeader("Authorization", String.format("Bearer %s", tokenProvider.getToken()));

        LazyHeaders glideHeaders = b.build();

        GlideUrl model = new GlideUrl(url, glideHeaders);

        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(model);

        requestBuilder.listener(new RequestListener<Drawable>() {

            private void startShare(Uri pathUri) {
                ShootDetailsActivity.this.startActivity(
                        createShareIntent(ShootDetailsActivity.this, pathUri));
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (resource == null)
                    return true;
                if (resource instanceof BitmapDrawable) {

                    final Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();

                    Uri bmpUri = null;
                    try {
                        // The JPEG is written at full quality into the app's external Pictures
                        // directory, named by the current time in milliseconds so each share
                        // writes a new file.
                        File file = new File(ShootDetailsActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                                "Lensdrop_" + System.currentTimeMillis() + ".jpg");

                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();

                        // FileProvider turns the file into a content URI the receiving app can
                        // read; the authority string has to match a provider declared for this
                        // app, or getUriForFile throws.
                        bmpUri = FileProvider.getUriForFile(ShootDetailsActivity.this, "app.shutter.fileprovider", file);

                    } catch (IOException e) {
                        Log.e(TAG, "Unable to share image", e);
                    }

                    // If writing the file failed, bmpUri stays null and no share sheet appears;
                    // the failure is only logged.
                    if (bmpUri != null) {
                        final Uri finalBmpUri = bmpUri;
                        runOnUiThread(() -> startShare(finalBmpUri));
                    }
                }
                return true;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Unlike download, a failed load here only logs and shows no message.
                Log.e(TAG, "Unable to share image", e);
                return true;
            }
        });

        requestBuilder.submit();
    }

    private Intent createShareIntent(Context context, Uri uri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");

        // Wraps the ACTION_SEND intent in a chooser so the user picks the target app each time.
        return Intent.createChooser(shareIntent, getResources().getString(R.string.gallery_share_photo));
    }

    private String buildPreviewUrl(ShootPreview preview) {
        // Needs both an id and a type; missing either yields null.
        if (preview == null ||
                preview.getId() == null ||
                preview.getType() == null) {
            return null;
        }

        // For type session and id p1 this gives apiBaseUrl followed by
        // /api/v1/platform/photos/p1/preview, while retouched uses the retouched-photos path; any
        // other type returns null.
        if (preview.getType().equals("session")) {
            return String.format("%s/api/v1/platform/photos/%s/preview",
                    Environment2.apiBaseUrl,
                    preview.getId());
        }

        if (preview.getType().equals("retouched")) {
            return String.format("%s/api/v1/platform/retouched-photos/%s/preview",
                    Environment2.apiBaseUrl,
                    preview.getId());
        }

        return null;
    }

    /**
     * Passed to GalleryAdapter as a factory; its two buttons act on whichever photo the gallery
     * reports as selected at the moment they are tapped.
     */
    private View createOverlay(GalleryAdapter gallery) {
        View overlay = getLayoutInflater().inflate(R.layout.gallery_overlay, null);

        overlay.findViewById(R.id.gallery_overlay_download)
                .setOnClickListener(v -> onDownloadClick(gallery, v));

        overlay.findViewById(R.id.gallery_overlay_share)
                .setOnClickListener(v -> onShareClick(gallery, v));

        return overlay;
    }

    private void onDownloadClick(GalleryAdapter gallery, View view) {
        downloadPhoto(gallery.getSelectedPosition());
    }

    private void onShareClick(GalleryAdapter gallery, View view) {
        sharePhoto(gallery.getSelectedPosition());
    }

    private void onMaterialsLoaded(GetSessionMaterialsResponse materials) {
        if (materials == null) {
            return;
        }

        // Both branches clear the list first, so each load replaces the gallery rather than
        // appending; an empty response leaves it empty.
        if (materials.size() == 0) {
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
        } else {
            adapter.getItems().clear();
            adapter.getItems().addAll(materials);
            adapter.notifyDataSetChanged();
        }
    }

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_right,
                R.anim.anim_slide_out_right);
    }

    private void startAnotherSession() {
        // MaterialsDialog receives onStartSessionClick as its callback, which leads into the
        // microphone check and then startSession.
        MaterialsDialog dialog = new MaterialsDialog(this::onStartSessionClick);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    private com.android.volley.RequestQueue requestQueue() {
        // All repository requests share the app-wide Volley queue from NetworkSingleton, built
        // from the application context rather than this activity.
        return NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
    }

    private void showPhotoPicker() {
        // Session URLs picked in the dialog come back through onSessionUrlReceived.
        PhotoPickerDialog dialog = new PhotoPickerDialog(this::onSessionUrlReceived);

        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the result for request code 50 is handled; other codes go to super alone.
        if (requestCode == 50 /*REQUEST_CODE*/) {

            ArrayList<String> ps = new ArrayList<>();

            // Collects the granted names in order: permissions A and B with results GRANTED and
            // DENIED give [A]; the list is published even when empty.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    ps.add(permissions[i]);
            }

            permissionsSubject.onNext(ps);
        }
    }

    private void requestMicPermissions(String shootId) {
        // share() multicasts the requester result to the two subscriptions below: a granted result
        // starts the session at once, and a denied one is paired by zip with the next list from
        // permissionsSubject.
        Observable<PermissionResult> results = Observable
                .<PermissionResult>create(this::emitPermissionResult)
                .share();

        // firstElement limits each branch to one outcome, so a later dialog result cannot start a
        // second session through the same subscription.
        disposables.addAll(
                results
                        .firstElement()
                        .filter(PermissionResult::isGranted)
                        .subscribe(p -> onRecordPermissionGranted(shootId, p)),

                // once the request is denied, wait for the system dialog result
                Observable.zip(
                        results.filter(p -> !p.isGranted()),
                        permissionsSubject,
                        (permission, granted) -> granted
                )
                        .firstElement()
                        .subscribe(r -> onRecordPermissionResult(shootId, r))
        );
    }

    private void initState() {
        // Bound before any subscription is made, so everything added later is disposed with the
        // activity's lifecycle.
        disposables.bind(getLifecycle());

        // The requester comes from Environment2, so the permission check itself is configured
        // outside this activity.
        permissionRequester = Environment2.permissionRequester();

        Intent intent = getIntent();

        String accessToken = intent.getStringExtra("accessToken");
        tokenProvider = new TokenStore();
        tokenProvider.setToken(accessToken);

        shootId = intent.getStringExtra("shootId");

        shootRepository = new ShootRepository();

        // The loader gets a method reference, so each image load reads the token current at that
        // moment.
        imageLoader = new ImageLoaderFactory(this, this::getSessionToken);
    }
}
