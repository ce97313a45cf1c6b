/*
 * Marks the selected recorder M0001 as past its pairing limit through the application's notices,
 * then asks a PlayerFragment hosted in an activity to play one of its recordings. The fragment
 * must show the string error_pairing_expired_for_play in the second child of its root view. The
 * stream must never become ready.
 */
package com.zennolor.ap.hebd.ford.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.ap.hebd.ford.activity.PlayerFragment;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.MachineInfo;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A recorder whose pairing has expired: its recordings are not streamed, and the player screen tells why. */
@RunWith(RobolectricTestRunner.class)
public class PairingExpiredPlayTest {

    @Test
    public void aRecordingOfARecorderPastItsPairingLimitIsNotStreamed() throws Exception {
        RecordingStreamTest.selectRecorder();
        // The key matches the recording's deviceId16, M0001, which ties this notice to the
        // recorder being played.
        MachineInfo expired = new MachineInfo(); // as the login keeps a recorder past its pairing limit
        expired.key = "M0001";
        expired.value = "1";
        expired.hidden = "0";
        ArrayList<MachineInfo> notices = new ArrayList<MachineInfo>();
        notices.add(expired);
        // selectRecorder stored an expiry of 20301231, so only this notice marks the recorder as
        // expired.
        ForDigaApplication.getInstance().setNotices(notices);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlayerFragment player = new PlayerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, player, "mediaPlayer").commitNow();

        player.play(RecordingStreamTest.recording(), null, 0);
        // The message view is taken by position, as the second child of the fragment's root
        // ViewGroup.
        TextView message = (TextView) ((ViewGroup) player.getView()).getChildAt(1);
        String expected = activity.getString(R.string.error_pairing_expired_for_play);
        // runUntil stops as soon as the text matches or after 30 s of app time; the assertion
        // after it catches the timeout case.
        RecordingStreamTest.runUntil(() -> expected.equals(message.getText().toString()));
        assertEquals(expected, message.getText().toString());
        assertFalse(DlnaManager.getInstance().isStreamReady());
    }
}
