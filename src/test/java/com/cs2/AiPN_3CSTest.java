/*
 * Runs one camera's whole event cycle through the static AiPN_3CS API in a single test:
 * initialization checks, two events pushed with AiPN_3CSJNI.push, then sync, query, loading of
 * content and file lists, download of one file to disk, its download status, and finally deletion
 * and deinitialization. Every step relies on the initialized state and the events for CAM that
 * earlier calls left behind, so the order of the steps cannot change.
 */
package com.cs2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** The event-push API over the library's stand-in. */
public class AiPN_3CSTest implements AiPN_3CSConstants {
    private static final String CAM = "CAM-TEST-1";

    @Test
    public void eventsArePushedSyncedQueriedLoadedDownloadedAndDeleted() throws Exception {
        // One-element out-array that the API calls take; this test never checks what is written
        // into it.
        int[] errno = new int[1];
        // Deinitializing first means the not-initialized check below holds whatever state the API
        // was in before.
        AiPN_3CS.AiPN_3CS_DeInitialize();
        assertEquals(AiPN_3CS_NOT_INITIALIZED, AiPN_3CS.AiPN_3CS_Sync(CAM, "key", 0, errno));
        // An empty second argument is refused with INVALID_PARAMETER before a valid call
        // initializes the API.
        assertEquals(AiPN_3CS_INVALID_PARAMETER, AiPN_3CS.AiPN_3CS_Initialize("cloud", "", "repo", errno));
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_Initialize("cloud", "word", "repo", errno));
        long[] version = new long[1];
        assertEquals("1.0.0.0", AiPN_3CS.AiPN_3CS_GetAPIVersion(version));

        AiPN_3CSJNI.push(CAM, 100, "motion", "jpg", new byte[]{1, 2, 3});
        // This event carries two payloads, {4, 5} and {6}, which is why it later lists 2 files and
        // file 1 downloads as the single byte 6.
        AiPN_3CSJNI.push(CAM, 200, "person", "jpg", new byte[]{4, 5}, new byte[]{6});
        assertEquals(AiPN_3CS_INVALID_PARAMETER, AiPN_3CS.AiPN_3CS_Sync("", "key", 0, errno));
        // Sync returns the number of events for the camera, not a status: 2 here, and 0 after the
        // cloud delete further down.
        assertEquals(2, AiPN_3CS.AiPN_3CS_Sync(CAM, "key", 0, errno));

        st_AiPN_3CS_EventList list = new st_AiPN_3CS_EventList();
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_QueryEventList(list, CAM, 0, 1000, 10, 1, 0));
        assertEquals(2, list.getNumEvents());
        assertNull(list.get_Event_element(2));
        // Element 0 is the event at time 200, so the list puts the newest event first; an index
        // past the count gives null instead of throwing.
        st_AiPN_3CS_Event latest = list.get_Event_element(0);
        assertEquals(200, latest.getUTCT());
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_LoadEventPushContent(latest, CAM, errno));
        assertEquals("person", latest.getPPushContent());
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_LoadEventFileList(latest, CAM, errno));
        assertEquals(2, latest.getNumFiles());
        st_AiPN_3CS_File file = latest.get_File_element(1);
        assertNull(latest.get_File_element(2));

        File saved = File.createTempFile("event", ".jpg");
        // A null target path is refused; the real temp path below then receives the bytes.
        assertEquals(AiPN_3CS_INVALID_PARAMETER, AiPN_3CS.AiPN_3CS_DownloadFile(file, CAM, null, 0, errno));
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_DownloadFile(file, CAM, saved.getPath(), 0, errno));
        assertArrayEquals(new byte[]{6}, Files.readAllBytes(saved.toPath()));
        long[] done = new long[1], total = new long[1];
        // Both counters read 1 because the downloaded file holds exactly one byte.
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_GetFileDownloadStatus(file, CAM, "", done, total));
        assertEquals(1, done[0]);
        assertEquals(1, total[0]);

        // Deleting the queried events in the cloud is what makes the next Sync report 0 and the
        // later query come back empty.
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_DeleteEventsCloud(list, errno));
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_ReleaseEventList(list));
        assertEquals(0, AiPN_3CS.AiPN_3CS_Sync(CAM, "key", 0, errno));
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_QueryEventList(list, CAM, 0, 1000, 0, 0, 1));
        assertEquals(0, list.getNumEvents());
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_DeleteEvents(list));
        list.delete();
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_APIBreak());
        assertEquals(AiPN_3CS_OK, AiPN_3CS.AiPN_3CS_DeInitialize());
        // Once the API is deinitialized, APIBreak also reports NOT_INITIALIZED.
        assertEquals(AiPN_3CS_NOT_INITIALIZED, AiPN_3CS.AiPN_3CS_APIBreak());
        saved.delete();
    }
}
