/*
 * One Robolectric test feeds getLorveraWebRequestActionType a sample of each kind of link and
 * checks the action type it picks. It then checks that cropInternalPrefix strips the "internal:"
 * prefix.
 */
package com.lorvera.sdk.utilities;

import static com.lorvera.sdk.utilities.LorveraConstant.LorveraWebRequestActionType.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LorveraClickHandlerTest {

    @Test
    public void eachKindOfLinkGetsItsActionType() {
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_MRAID_ACCTION, LorveraClickHandler.getLorveraWebRequestActionType("mraid://close"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_LORVERA_ACTION, LorveraClickHandler.getLorveraWebRequestActionType("lorvera:close"));
        // An http link whose path is the ad server's click path counts as a banner action link,
        // not as a plain http link.
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_BANNER_ACTION_LINK, LorveraClickHandler.getLorveraWebRequestActionType("http://ads.example/hmapi/api/click"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_INTERNAL_LINK, LorveraClickHandler.getLorveraWebRequestActionType("internal:page2"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK, LorveraClickHandler.getLorveraWebRequestActionType("external:http://example.com"));
        // With a #external fragment an .mp4 link is external, while an .mp4 link with a query and
        // a different fragment is still a video link.
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_EXTERNAL_LINK, LorveraClickHandler.getLorveraWebRequestActionType("http://example.com/clip.mp4#external"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_VIDEO_LINK, LorveraClickHandler.getLorveraWebRequestActionType("http://example.com/clip.mp4?x=1#t"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_TELL_LINK, LorveraClickHandler.getLorveraWebRequestActionType("tel:123"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_SMS_LINK, LorveraClickHandler.getLorveraWebRequestActionType("sms:123"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_MARKET_LINK, LorveraClickHandler.getLorveraWebRequestActionType("market://details?id=a"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_NORMAL_HTTP_LINK, LorveraClickHandler.getLorveraWebRequestActionType("https://example.com/"));
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_EMAIL_LINK, LorveraClickHandler.getLorveraWebRequestActionType("email:a@b.c"));
        // Only the "email:" prefix makes an email link; "mailto:" is not recognized and gives the
        // error type.
        assertEquals(LORVERA_WEB_REQUEST_ACTION_TYPE_ERROR, LorveraClickHandler.getLorveraWebRequestActionType("mailto:a@b.c"));
        assertEquals("page2", LorveraClickHandler.cropInternalPrefix("internal:page2"));
    }
}
