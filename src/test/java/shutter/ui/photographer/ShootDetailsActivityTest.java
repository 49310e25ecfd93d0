/*
 * Exercises ShootDetailsActivity against the TestServer rule: a shoot's details and materials,
 * which preview endpoint the header cover uses for each kind of material, starting another session
 * behind a microphone permission check, and downloading and sharing a material from the overlay.
 * Photos are put on the server through upload before an activity opens. open then waits until
 * details and the expected number of materials have loaded, so later assertions see filled
 * screens. Server traffic is checked with printed, given text such as a request line with its
 * status.
 */
package shutter.ui.photographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static shutter.testing.TestServer.idleUntil;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chekhlataya.remotecam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import shutter.testing.TestServer;

@RunWith(RobolectricTestRunner.class)
public class ShootDetailsActivityTest {
    /**
     * These are the permissions the session flow asks for, in the order passed to
     * onRequestPermissionsResult and granted to the application.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Puts the retouched-1.png fixture bytes as photo photoId, with the X-SHOOTING-SESSION header,
     * adding one material to shoot 7. In these tests shoot 7 has 1 material, 2 after p1, and 3
     * after p2.
     */
    private void upload(String photoId) throws Exception {
        server.call("PUT", "/api/v1/shooting/photos/" + photoId, "X-SHOOTING-SESSION", "session-7",
                Files.readAllBytes(Paths.get("src/test/resources/server/retouched-1.png")));
    }

    private ShootDetailsActivity open(String shootId, int items) throws Exception {
        // The access token is derived from the shoot id, for example shoot 7 gives access-7, which
        // the session test later expects to be forwarded.
        Intent intent = new Intent().putExtra("accessToken", "access-" + shootId).putExtra("shootId", shootId);
        ShootDetailsActivity activity = Robolectric.buildActivity(ShootDetailsActivity.class, intent).setup().get();
        // Both conditions are needed: a visible name label means the details have loaded, and the
        // item count means the materials list is complete. Waiting on only one could let
        // assertions run against a half-filled screen.
        idleUntil(() -> activity.findViewById(R.id.lbl_name).getVisibility() == View.VISIBLE
                && ((RecyclerView) activity.findViewById(R.id.ph_shoot_materials_container)).getAdapter().getItemCount() == items);
        return activity;
    }

    @Test
    public void opensWithDetailsPreviewAndMaterials() throws Exception {
        upload("p1");
        ShootDetailsActivity activity = open("7", 2);

        assertEquals("Anna Model", ((TextView) activity.findViewById(R.id.lbl_name)).getText().toString());
        // Two materials but a count of one, so the count covers only the uploaded photo, not the
        // retouched item shoot 7 starts with.
        assertEquals("1 photo", ((TextView) activity.findViewById(R.id.gallery_photos_count)).getText().toString());
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.gallery_header_cover)).getDrawable() != null);

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewFollowsItsType() throws Exception {
        // Shoot 8's single material gets no preview. Once its materials request is logged, the
        // cover is still empty and no request mentioning preview was made.
        ShootDetailsActivity unknown = open("8", 1);
        idleUntil(() -> server.printed("GET /api/v1/platform/shoots/8/materials"));
        assertNull(((ImageView) unknown.findViewById(R.id.gallery_header_cover)).getDrawable());
        assertFalse(server.printed("preview"));

        // With only its retouched item, shoot 7's cover comes from the retouched r1 preview. After
        // p2 is uploaded, the cover uses the photo preview endpoint for p2; matching the 200
        // status also requires the fetch to succeed.
        open("7", 1);
        idleUntil(() -> server.printed("GET /api/v1/platform/retouched-photos/r1/preview HTTP/1.1\" 200"));

        upload("p2");
        open("7", 2);
        idleUntil(() -> server.printed("GET /api/v1/platform/photos/p2/preview HTTP/1.1\" 200"));
    }

    /**
     * Each idle runs the work posted to the main looper: the first lets the confirmation dialog
     * appear before it is fetched, and the second lets the positive button's action run.
     */
    private void startAnotherSession(ShootDetailsActivity activity) {
        activity.findViewById(R.id.ph_start_another_session).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void startAnotherSessionAsksForTheMicrophone() throws Exception {
        ShootDetailsActivity activity = open("7", 1);

        startAnotherSession(activity);
        // Request code 50 links the request to the result passed in below; with one of the two
        // permissions denied, the session does not start and the toast is shown.
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(50, MIC, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("The session needs access to the microphone", ShadowToast.getTextOfLatestToast());

        // With both permissions granted to the application, the second attempt goes on to start
        // VideoSessionActivity, carrying the shoot's access token and session id 7-1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        startAnotherSession(activity);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent session = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("access-7", session.getStringExtra("accessToken"));
        assertEquals("7-1", session.getStringExtra("shootSessId"));
    }

    @Test
    public void overlayDownloadsAndSharesTheSelectedMaterial() throws Exception {
        upload("p1");
        upload("p2");
        ShootDetailsActivity activity = open("7", 3);
        RecyclerView materials = activity.findViewById(R.id.ph_shoot_materials_container);
        // Child index 2 is the third row; the original fetched afterwards is p2's, which ties that
        // row to the second uploaded photo.
        materials.getChildAt(2).performClick();

        activity.findViewById(R.id.gallery_overlay_download).performClick();
        idleUntil(() -> "Photo saved to your pictures".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.printed("GET /api/v1/platform/photos/p2/original HTTP/1.1\" 200"));

        activity.findViewById(R.id.gallery_overlay_share).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share starts a chooser whose wrapped intent carries the file as EXTRA_STREAM, and
        // its authority shows the file is served through the app's file provider rather than as a
        // raw path.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.shutter.fileprovider", uri.getAuthority());
    }
}
