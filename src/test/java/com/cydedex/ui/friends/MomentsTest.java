/*
 * Checks moments on the friends screen: posting with a photo, liking, commenting and deleting,
 * each confirmed against the moments stored by CloudServer. Setup adds a second account, logs in
 * the first and makes the two friends. Posting is driven by hand: started takes the next request
 * made for a result, and answer passes the finished screen's result back to the screen that asked.
 * LoginSteps.until waits for each asynchronous outcome before it is asserted.
 */
package com.cydedex.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.widget.photopicker.PhotoPickerActivity;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.cloud.CloudServer;

/** Me → friends; its menu posts a moment with a photo, which opens in the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class MomentsTest {

    /** The screen the activity started for a result (taken off both of its started lists). */
    private static IntentForResult started(Activity from) {
        // Without this poll, a later getNextStartedActivity, such as the follow that reaches the
        // detail screen, could return this older request.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Sends the result the started screen set back to the screen that started it. */
    private static void answer(Activity from, IntentForResult started, Activity done) {
        // Uses the result code and intent the finished screen set as it closed.
        shadowOf(from).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void aMomentWithAPhotoIsPostedLikedCommentedAndDeleted() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        String bob = cloud.addAccount("bob@example.com", "secret12");
        MainActivity main = AppRunner.loginAndOpenHome("amy@example.com", "secret12");
        String amy = LoginManager2.getUserId();
        // The friendship is added after login, so the friends list must fetch it from the cloud
        // when opened.
        cloud.addFriends(amy, bob);
        AppRunner.tap(main, R.id.riv_me);
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.item_contacts).getVisibility());
        Activity friends = AppRunner.tap(main, R.id.item_contacts);
        assertEquals(FriendsActivity.class, friends.getClass());
        // Waits until the friend's row has loaded.
        LoginSteps.until(() -> AppRunner.visibleTexts(friends).contains("bob@example.com"));
        assertTrue(AppRunner.visibleTexts(friends).contains("bob@example.com"));

        // Post: the picker (the system's gallery answers with a photo), then the post screen.
        shadowOf(friends).clickMenuItem(1);
        IntentForResult pick = started(friends);
        // setup() brings the picker through create, start and resume before its own request is
        // answered.
        Activity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick.intent).setup().get();
        File photo = File.createTempFile("sunset", ".jpg");
        // ImageIO writes a 64x48 black RGB JPEG to a temporary file on the JVM side.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The picker's own request, made to the system's gallery, is answered with the file URI of
        // the photo.
        shadowOf(picker).receiveResult(started(picker).intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        answer(friends, pick, picker);
        IntentForResult post = started(friends);
        Activity poster = AppRunner.start(PostMomentActivity.class, post.intent);
        ((EditText) poster.findViewById(R.id.ev_moment_text)).setText("Sunset");
        poster.findViewById(R.id.btn_submit).performClick();
        // Posting uploads in the background, so the test waits for the post screen to finish
        // before passing its result back.
        LoginSteps.until(poster::isFinishing);
        answer(friends, post, poster);
        Activity detail = AppRunner.follow(friends);
        assertEquals(MomentDetailActivity.class, detail.getClass());

        List<JsonObject> stored = cloud.moments(amy);
        assertEquals(1, stored.size());
        assertEquals("Sunset", stored.get(0).get("describe").getAsString());
        // The first resource id of the stored moment maps to non-empty photo bytes on the cloud.
        assertTrue(cloud.momentPhoto(stored.get(0).getAsJsonArray("resourceid").get(0).getAsString()).length > 0);
        assertTrue(AppRunner.visibleTexts(detail).contains("Sunset"));

        // Like, then comment.
        detail.findViewById(R.id.tv_moment_like).performClick();
        // Waits for both the selected like button and the like stored on the cloud, then checks
        // that the like is Amy's.
        LoginSteps.until(() -> detail.findViewById(R.id.tv_moment_like).isSelected()
                && cloud.moments(amy).get(0).getAsJsonArray("like").size() > 0);
        assertEquals(amy, cloud.moments(amy).get(0).getAsJsonArray("like").get(0).getAsJsonObject().get("userid").getAsString());
        EditText input = detail.findViewById(R.id.et_foot_post_content);
        input.setText("Nice light");
        detail.findViewById(R.id.btn_foot_post_send).performClick();
        // An emptied input shows the comment was sent.
        LoginSteps.until(() -> input.getText().length() == 0);
        assertTrue(AppRunner.visibleTexts(detail).contains("Nice light"));
        assertEquals("Nice light", cloud.moments(amy).get(0).getAsJsonArray("comment").get(0).getAsJsonObject().get("content").getAsString());

        // Delete, confirmed: gone at the cloud and the detail closes.
        shadowOf(detail).clickMenuItem(3);
        LoginSteps.tapInDialog(detail.getString(R.string.delete));
        LoginSteps.until(detail::isFinishing);
        assertTrue(detail.isFinishing());
        assertTrue(cloud.moments(amy).isEmpty());
    }
}
