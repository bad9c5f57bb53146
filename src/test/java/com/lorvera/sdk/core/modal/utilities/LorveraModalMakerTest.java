/*
 * Checks how LorveraModalMaker turns a server's XML answer into a LorveraModal. parse serves one
 * XML body from a fresh loopback HttpServer and points the static LorveraConstant.serverUrl at its
 * port. It then requests a modal for ad code "code" and blocks until the listener's onCreated
 * hands one back. Each test asserts which elements end up in which modal fields, and the After
 * method stops the server.
 */
package com.lorvera.sdk.core.modal.utilities;

import static com.lorvera.sdk.testing.StandInServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.LorveraConstant;
import com.lorvera.sdk.testing.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The parser's rules, on answers from the test's own loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class LorveraModalMakerTest {

    /**
     * Set only by parse, so stop relies on every test calling parse before it ends.
     */
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    private LorveraModal parse(String xml) throws Exception {
        server = StandInServer.answering(xml);
        // serverUrl is static, so this overwrites whatever address an earlier test left there.
        LorveraConstant.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A copy-on-write list lets the callback add to it and waitFor poll it without any
        // locking.
        List<LorveraModal> created = new CopyOnWriteArrayList<>();
        LorveraModalMaker.getLorveraModal(activity, "code", 320, "device", "ident", true, new LorveraModalMaker.LorveraModalMakerListener() {
            public void onCreated(LorveraModal modal) { created.add(modal); }
            public void onError() { }
        });
        // onError adds nothing, so a failed request or parse never satisfies this wait and no
        // modal is returned.
        waitFor(() -> !created.isEmpty());
        return created.get(0);
    }

    @Test
    public void blankMessageClearsTheDialogAndOptionsNeedAnOptionElement() throws Exception {
        LorveraModal modal = parse("<ad><id>5</id><type>1</type><message> </message><content>Open?</content>"
                + "<confirm>Yes</confirm><cancel>No</cancel><playbutton>1</playbutton><globalpopuptimer>4</globalpopuptimer></ad>");
        assertEquals("5", modal.id);
        assertEquals("code", modal.adCode);
        // The message holds only a space, yet the test expects content to be emptied and confirm
        // and cancel to be cleared, even though the XML supplies them.
        assertEquals("", modal.content);
        assertNull(modal.confirm);
        assertNull(modal.cancel);
        // A playbutton outside an option element is not read. With no globaltimer, countdowntimer
        // is "0", while globalpopuptimer's 4 becomes popuptimer.
        assertNull(modal.optionPlayButtonSetting);
        assertEquals("0", modal.countdowntimer);
        assertEquals("4", modal.popuptimer);
    }

    @Test
    public void optionElementCarriesThePlayerSettingsAndThePopupTimer() throws Exception {
        LorveraModal modal = parse("<ad><id>5</id><type>3</type><content>Open?</content><confirm>Yes</confirm><cancel>No</cancel>"
                + "<option><playbutton>1</playbutton><popuptimer>2</popuptimer></option><globaltimer>3</globaltimer></ad>");
        assertEquals("Open?", modal.content);
        assertEquals("Yes", modal.confirm);
        assertEquals("1", modal.optionPlayButtonSetting);
        // Inside option, popuptimer fills optionPopUpCloseButtonDisplaySetting, not popuptimer.
        // popuptimer stays "0" because there is no globalpopuptimer, and globaltimer's 3 becomes
        // countdowntimer.
        assertEquals("2", modal.optionPopUpCloseButtonDisplaySetting);
        assertEquals("3", modal.countdowntimer);
        assertEquals("0", modal.popuptimer);
    }
}
