package com.belrito.android.common.activity;

import static org.belrito.android.SignedInUser.first;
import static org.belrito.android.SignedInUser.waitFor;
import static org.belrito.android.SignedInUser.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.cropping.CropImageActivity;

import org.belrito.android.R;
import org.belrito.android.SignedInUser;
import org.belrito.common.application.ClientCommonApplication;
import org.belrito.stubs.host.AppStart;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 7: own presence, from the drawer's header: status, status text, avatar, custom presence rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceJobTest {

    /**
     * Each test starts signed in as alice through this rule.
     */
    @Rule
    public final SignedInUser user = new SignedInUser();

    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /** The next activity that the app started of a type (or for an action). */
    private Intent next(String typeOrAction) {
        // Started activities are popped, so ones skipped here are gone for later calls. An empty
        // queue with no match fails.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Explicit intents are matched by class name, implicit ones (no component) by action.
            if (typeOrAction.equals(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(typeOrAction + " not started");
    }

    private Intent next(Class<? extends Activity> type) {
        return next(type.getName());
    }

    /** Starts the activity an intent names, clicks a button (text typed first) and hands its result back. */
    private static void resultOf(Activity caller, Intent intent, Class<? extends Activity> type, int button, String text) {
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        // Text goes only into R.id.im_message, so text is for EditIMMessageActivity alone.
        if (text != null) {
            ((EditText) started.findViewById(R.id.im_message)).setText(text);
        }
        // 0 means no button is clicked.
        if (button != 0) {
            started.findViewById(button).performClick();
        }
        // Robolectric returns no result by itself, so the started activity's code and data are
        // handed to the caller.
        shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The avatar dialog's choice; a chosen picture is handed back as the gallery would. */
    private void choosePhoto(Activity edit, int choice, Uri picture) {
        edit.findViewById(R.id.avatar).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor("the photo choices", () -> withText(dialog, edit.getString(choice)) != null);
        ListView choices = first(dialog, ListView.class);
        View row = withText(choices, edit.getString(choice));
        // The position is taken from the row view. The id is not used.
        choices.performItemClick(row, choices.getPositionForView(row), 0);
        if (picture != null) {
            // The gallery is reached through a chooser and answered with the picture's URI as
            // data.
            Intent gallery = next(Intent.ACTION_CHOOSER);
            shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
            // The crop screen follows the gallery and is saved without changes.
            resultOf(edit, next(CropImageActivity.class), CropImageActivity.class, R.id.crop_save, null);
        }
    }

    /** Alice's vCard as bob loads it, null when it can't be loaded. */
    private static VCard card(XMPPConnection bob) {
        VCard card = new VCard();
        try {
            card.load(bob, "alice@belrito.test");
        } catch (XMPPException e) {
            return null;
        }
        return card;
    }

    /** Alice's photo as bob loads her vCard (none: empty), null when it can't be loaded. */
    private static byte[] photo(XMPPConnection bob) {
        VCard card = card(bob);
        // Three outcomes: null for a failed load, an empty array for no avatar, otherwise the
        // picture's bytes.
        return card == null ? null : card.getAvatar() == null ? new byte[0] : card.getAvatar();
    }

    /** The items of alice's status-text node as bob reads them (or why he can't). */
    private static String statusText(XMPPConnection bob) {
        // Smack's own parser; the app puts its status-text parser in its place for a while at sign-in
        ProviderManager.getInstance().addIQProvider("pubsub", "http://jabber.org/protocol/pubsub", new PubSubProvider());
        // A node that is no LeafNode ends in ClassCastException, caught below.
        try {
            return ((LeafNode) new PubSubManager(bob, "pubsub.belrito.test")
                    .getNode("presence-status-text-alice-belrito.test")).getItems().toString();
        } catch (XMPPException | ClassCastException e) {
            // Returned, not thrown, so waitFor keeps polling and the text says why the read
            // failed.
            return e.toString();
        }
    }

    /** Opens the rules (configure) for a presence, as the user does from the presence screen. */
    private PresenceRulesActivity rulesOf(Activity edit, int presence) {
        edit.findViewById(R.id.configure).performClick();
        PresenceRulesActivity rules = Robolectric.buildActivity(PresenceRulesActivity.class,
                next(PresenceRulesActivity.class)).setup().get();
        waitFor("the presences", () -> rules.findViewById(presence) != null);
        // All three presences must be listed before one is chosen.
        assertTrue(AppStart.visibleTexts(rules).containsAll(Arrays.asList("Away", "Busy", "Offline")));
        rules.findViewById(presence).performClick();
        waitFor("the rules from the server", () -> rules.findViewById(R.id.presence_configure) != null
                && rules.findViewById(R.id.presence_configure).isShown());
        return rules;
    }

    /** Chooses the rule's action (a number typed, after once trying without) and waits until it is saved. */
    private void chooseRule(Activity edit, int presence, int action, String number) {
        PresenceRulesActivity rules = rulesOf(edit, presence);
        rules.findViewById(action).performClick();
        // An OK with no number must be refused with the number reminder before a number is typed.
        if (number != null) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            withText(dialog, rules.getString(R.string.ok)).performClick();
            assertEquals(rules.getString(R.string.numberremind), ShadowToast.getTextOfLatestToast());
            first(dialog, EditText.class).setText(number);
            withText(dialog, rules.getString(R.string.ok)).performClick();
        }
        // Saved means the rules are shown again with the chosen action checked.
        waitFor("the rule saved", () -> rules.findViewById(R.id.presence_configure).isShown()
                && ((Checkable) rules.findViewById(action)).isChecked());
        // Finished before the next rules screen is built.
        rules.finish();
    }

    @Test
    public void statusTextAvatarAndRulesAreSetFromTheDrawer() throws Exception {
        SignedInUser.befriend();
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888); // red sides, a green middle
        // 400x200, red, with x 100 to 300 green, so the middle 200x200 square is all green.
        picture.eraseColor(Color.RED);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(picture).drawRect(100, 0, 300, 200, green);
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] png = Files.readAllBytes(file.toPath());
        XMPPConnection other = SignedInUser.xmpp("alice", "other"); // her card: the picture, chosen on another device
        VCard card = new VCard();
        card.setAvatar(png, "image/png");
        // The card is saved before alice signs in on the app, as from another device.
        card.save(other);
        other.disconnect();
        MainActivity main = user.mainScreen();
        XMPPConnection bob = SignedInUser.xmpp("bob", "test");
        try {
            waitFor("alice online for bob", 10000, () -> bob.getRoster().getPresence("alice@belrito.test").isAvailable());
            // the app saves her card with her SIP URI at sign-in, her photo kept
            waitFor("her SIP URI saved", 10000, () -> card(bob) != null && card(bob).getField("SIPURI") != null);
            // Her photo must survive that save byte for byte.
            assertTrue(Arrays.equals(png, photo(bob)));
            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
            // The drawer header's own presence opens the presence screen.
            main.findViewById(R.id.left_drawer_own_presence_view).performClick();
            Activity edit = Robolectric.buildActivity(PresenceEditActivity.class, next(PresenceEditActivity.class))
                    .setup().get();

            // status and status text: bob sees them, the drawer's header shows them
            edit.findViewById(R.id.away).performClick();
            // A longer wait, since the presence has to reach bob through the server.
            waitFor("bob sees alice away", 10000, () -> bob.getRoster().getPresence("alice@belrito.test").getMode()
                    == Presence.Mode.away);
            edit.findViewById(R.id.busy).performClick();
            edit.findViewById(R.id.message).performClick();
            // The spaces around the text are trimmed, so bob sees "Back at 3".
            resultOf(edit, next(EditIMMessageActivity.class), EditIMMessageActivity.class, R.id.im_message_ok,
                    "  Back at 3  ");
            // "Busy" reaches XMPP as the dnd mode.
            waitFor("bob sees alice busy, back at 3", 10000, () -> {
                Presence seen = bob.getRoster().getPresence("alice@belrito.test");
                return seen.getMode() == Presence.Mode.dnd && "Back at 3".equals(seen.getStatus());
            });
            drawer.openDrawer(GravityCompat.START);
            assertTrue(AppStart.visibleTexts(main).containsAll(Arrays.asList("Busy", "Back at 3")));
            waitFor("the status text on the server", 10000, () -> statusText(bob).contains("Back at 3"));

            // avatar: cleared, a file that is no picture refused, a picture cropped to its middle square
            choosePhoto(edit, R.string.avatar_menu_clear_profile_photo, null);
            // Cleared means an empty array, not a failed load.
            waitFor("bob sees no photo", 10000, () -> Arrays.equals(new byte[0], photo(bob)));
            choosePhoto(edit, R.string.avatar_menu_choose_existing_photo, Uri.fromFile(new File("pom.xml")));
            assertEquals(edit.getString(R.string.avatar_update_failed), ShadowToast.getTextOfLatestToast());
            choosePhoto(edit, R.string.avatar_menu_choose_existing_photo, Uri.fromFile(file));
            waitFor("bob sees the photo", 10000, () -> photo(bob) != null && photo(bob).length > 0);
            byte[] photo = photo(bob);
            Bitmap seen = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            // A square crop of the middle. Corners (0,0) and (199,199) come from x 100 and 299 of
            // the original, both green.
            assertEquals(200, seen.getWidth());
            assertEquals(200, seen.getHeight());
            for (int corner : new int[] {seen.getPixel(0, 0), seen.getPixel(199, 199)}) {
                // Thresholds instead of equality allow for colour shift in encoding. A red corner
                // would mean the crop is off-centre.
                assertTrue(Integer.toHexString(corner), Color.green(corner) > 200 && Color.red(corner) < 60);
            }

            // custom presence rules: kept on the server per presence, read back when the presence is opened again
            chooseRule(edit, R.id.busy, R.id.none, null);
            // The number goes through the reminder dialog first.
            chooseRule(edit, R.id.busy, R.id.forward_to_number, "2025550102");
            // A different presence, so busy's rule must stay as it was.
            chooseRule(edit, R.id.away, R.id.forward_to_voicemail, null);
            // Opened again, busy must read back forward-to-number with its number from the server.
            PresenceRulesActivity rules = rulesOf(edit, R.id.busy);
            assertTrue(((Checkable) rules.findViewById(R.id.forward_to_number)).isChecked());
            assertTrue(AppStart.visibleTexts(rules).contains("2025550102"));
        } finally {
            // Bob's connection is closed even when an assertion fails.
            bob.disconnect();
        }
    }
}
