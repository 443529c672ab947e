// Stand-in for the event-push cloud library (a native library and its cloud, which can't be had
// here): the functions AiPN_3CS and the struct proxies call, over memory.
package com.cs2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud holds the events that devices pushed (push), by device id; Sync copies a device's new
 * ones into the local repository, which the queries, loads and deletes use. An event is known by
 * its time (UTCT, which is also its files' EventID). Structs live at addresses of a heap: an array
 * of n structs takes n addresses in a row, so element i of an array at p is at p + i, as in C. Calls
 * return AiPN_3CSConstants statuses; every call but GetAPIVersion and Initialize needs Initialize
 * first.
 */
public class AiPN_3CSJNI implements AiPN_3CSConstants {
    /** An event as the cloud and the repository keep it. */
    private static final class Stored {
        final long utct;
        final String content, fileExt;
        final byte[][] files;

        Stored(long utct, String content, String fileExt, byte[][] files) {
            this.utct = utct;
            this.content = content;
            this.fileExt = fileExt;
            this.files = files;
        }
    }

    static final class Event {
        long utct, files, numFiles, contentSize;
        String pushContent;
    }

    static final class EventList {
        String did;
        long events, numEvents;
    }

    static final class File {
        long eventId, fileSize, downloaded;
        String fileExt;
        int fileIndex;
    }

    /**
     * The cloud and the repository here are maps in memory that only push and Sync fill, so both
     * start empty in every process; nothing goes over a network, where the library syncs with its
     * cloud.
     */
    private static final Map<String, List<Stored>> cloud = new HashMap<>();
    private static final Map<String, List<Stored>> repository = new HashMap<>();
    /**
     * Addresses here are keys of this map, counted up from 1 and never reused, so element i of an
     * array is at p + i. A native library gives memory addresses, where elements lie a struct's
     * size apart in bytes.
     */
    private static final Map<Long, Object> heap = new HashMap<>();
    private static long next = 1;
    private static boolean initialized;

    /** A device pushes an event to the cloud: its time, its text and its files (all of one extension). */
    public static synchronized void push(String did, long utct, String content, String fileExt, byte[]... files) {
        cloud.computeIfAbsent(did, k -> new ArrayList<>()).add(new Stored(utct, content, fileExt, files));
    }

    private static synchronized long alloc(Object... structs) {
        long at = next;
        for (Object struct : structs) heap.put(next++, struct);
        return at;
    }

    private static synchronized <T> T at(long ptr, Class<T> type) {
        Object struct = heap.get(ptr);
        // An address that is wrong, freed or of another struct type throws
        // IllegalArgumentException here, while native code given such a pointer makes no check at
        // all.
        if (!type.isInstance(struct)) throw new IllegalArgumentException("no " + type.getSimpleName() + " at " + ptr);
        return type.cast(struct);
    }

    private static int check(String did) {
        if (!initialized) return AiPN_3CS_NOT_INITIALIZED;
        return did == null || did.isEmpty() ? AiPN_3CS_INVALID_PARAMETER : AiPN_3CS_OK;
    }

    private static Stored find(String did, long utct) {
        for (Stored s : repository.getOrDefault(did, new ArrayList<>())) if (s.utct == utct) return s;
        return null;
    }

    // ---- the library

    public static String AiPN_3CS_GetAPIVersion(long[] version) {
        // The version is fixed here, whatever the caller runs, where the library reports its own
        // build's version.
        if (version != null && version.length > 0) version[0] = 0x01000000L;
        return "1.0.0.0";
    }

    /** The info names the cloud and the auth word admits the app: neither may be empty. */
    public static synchronized int AiPN_3CS_Initialize(String info, String authWord, String repositoryFolder, int[] sqliteReturnCode) {
        // repositoryFolder is never used and the SQLite code is always 0 here: no database is
        // opened, and the repository lives only in memory until the process ends.
        if (sqliteReturnCode != null && sqliteReturnCode.length > 0) sqliteReturnCode[0] = 0;
        if (initialized) return AiPN_3CS_ALREADY_INITIALIZED;
        if (info == null || info.isEmpty() || authWord == null || authWord.isEmpty()) return AiPN_3CS_INVALID_PARAMETER;
        initialized = true;
        return AiPN_3CS_OK;
    }

    public static synchronized int AiPN_3CS_DeInitialize() {
        if (!initialized) return AiPN_3CS_NOT_INITIALIZED;
        initialized = false;
        return AiPN_3CS_OK;
    }

    /** Copies the device's cloud events that the repository lacks; the count copied, or a status below 0. */
    public static synchronized int AiPN_3CS_Sync(String did, String subscribeKey, int syncOption, int[] sktErrno) {
        int status = check(did);
        if (status == AiPN_3CS_OK && (subscribeKey == null || subscribeKey.isEmpty())) status = AiPN_3CS_INVALID_PARAMETER;
        if (status != AiPN_3CS_OK) return status;
        // syncOption is ignored and the socket error is always 0 here, since nothing goes over a
        // network.
        if (sktErrno != null && sktErrno.length > 0) sktErrno[0] = 0;
        int copied = 0;
        for (Stored s : cloud.getOrDefault(did, new ArrayList<>())) {
            if (find(did, s.utct) == null) {
                repository.computeIfAbsent(did, k -> new ArrayList<>()).add(s);
                copied++;
            }
        }
        return copied;
    }

    /** Lists the repository's events of the device from fromUTCT to toUTCT (at most nLimit when above 0). */
    public static synchronized int AiPN_3CS_QueryEventList(long listPtr, st_AiPN_3CS_EventList pEL, String did, long fromUTCT, long toUTCT, int nLimit, int flagDESC, int flagAutoLoad) {
        int status = check(did);
        if (status == AiPN_3CS_OK && listPtr == 0) status = AiPN_3CS_INVALID_PARAMETER;
        if (status != AiPN_3CS_OK) return status;
        List<Stored> found = new ArrayList<>();
        for (Stored s : repository.getOrDefault(did, new ArrayList<>())) if (s.utct >= fromUTCT && s.utct <= toUTCT) found.add(s);
        found.sort((a, b) -> flagDESC != 0 ? Long.compare(b.utct, a.utct) : Long.compare(a.utct, b.utct));
        if (nLimit > 0 && found.size() > nLimit) found = found.subList(0, nLimit);
        Event[] events = new Event[found.size()];
        for (int i = 0; i < events.length; i++) {
            events[i] = new Event();
            events[i].utct = found.get(i).utct;
            if (flagAutoLoad != 0) load(events[i], found.get(i));
        }
        EventList list = at(listPtr, EventList.class);
        list.did = did;
        list.events = events.length == 0 ? 0 : alloc((Object[]) events);
        list.numEvents = events.length;
        return AiPN_3CS_OK;
    }

    private static void load(Event event, Stored s) {
        event.pushContent = s.content;
        event.contentSize = s.content.length();
        File[] files = new File[s.files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File();
            files[i].eventId = s.utct;
            files[i].fileExt = s.fileExt;
            files[i].fileIndex = i;
            files[i].fileSize = s.files[i].length;
        }
        event.files = files.length == 0 ? 0 : alloc((Object[]) files);
        event.numFiles = files.length;
    }

    /** Frees the list's events and their files. */
    public static synchronized int AiPN_3CS_ReleaseEventList(long listPtr, st_AiPN_3CS_EventList pEL) {
        if (!initialized) return AiPN_3CS_NOT_INITIALIZED;
        if (listPtr == 0) return AiPN_3CS_INVALID_PARAMETER;
        EventList list = at(listPtr, EventList.class);
        for (long i = 0; i < list.numEvents; i++) {
            Event event = at(list.events + i, Event.class);
            for (long f = 0; f < event.numFiles; f++) heap.remove(event.files + f);
            heap.remove(list.events + i);
        }
        list.events = 0;
        list.numEvents = 0;
        return AiPN_3CS_OK;
    }

    /** Deletes the list's events from the repository. */
    public static synchronized int AiPN_3CS_DeleteEvents(long listPtr, st_AiPN_3CS_EventList pEL) {
        if (!initialized) return AiPN_3CS_NOT_INITIALIZED;
        if (listPtr == 0) return AiPN_3CS_INVALID_PARAMETER;
        EventList list = at(listPtr, EventList.class);
        for (long i = 0; i < list.numEvents; i++) repository.getOrDefault(list.did, new ArrayList<>()).remove(find(list.did, at(list.events + i, Event.class).utct));
        return AiPN_3CS_OK;
    }

    /** Deletes the list's events from the cloud too. */
    public static synchronized int AiPN_3CS_DeleteEventsCloud(long listPtr, st_AiPN_3CS_EventList pEL, int[] sktErrno) {
        if (listPtr != 0 && initialized) {
            EventList list = at(listPtr, EventList.class);
            for (long i = 0; i < list.numEvents; i++) {
                long utct = at(list.events + i, Event.class).utct;
                cloud.getOrDefault(list.did, new ArrayList<>()).removeIf(s -> s.utct == utct);
            }
        }
        if (sktErrno != null && sktErrno.length > 0) sktErrno[0] = 0;
        return AiPN_3CS_DeleteEvents(listPtr, pEL);
    }

    private static int loadEvent(long eventPtr, String did) {
        int status = check(did);
        if (status == AiPN_3CS_OK && eventPtr == 0) status = AiPN_3CS_INVALID_PARAMETER;
        if (status != AiPN_3CS_OK) return status;
        Event event = at(eventPtr, Event.class);
        Stored s = find(did, event.utct);
        if (s == null) return AiPN_3CS_NO_SUCH_DATA;
        load(event, s);
        return AiPN_3CS_OK;
    }

    public static synchronized int AiPN_3CS_LoadEventPushContent(long eventPtr, st_AiPN_3CS_Event pE, String did, int[] sktErrno) {
        return loadEvent(eventPtr, did);
    }

    public static synchronized int AiPN_3CS_LoadEventFileList(long eventPtr, st_AiPN_3CS_Event pE, String did, int[] sktErrno) {
        return loadEvent(eventPtr, did);
    }

    /** Writes the file to saveTo: the file's path, or with flagSaveToMode 1 its folder (named EventID_FileIndex.FileExt). */
    public static synchronized int AiPN_3CS_DownloadFile(long filePtr, st_AiPN_3CS_File pF, String did, String saveTo, int flagSaveToMode, int[] sktErrno) {
        int status = check(did);
        if (status == AiPN_3CS_OK && (filePtr == 0 || saveTo == null)) status = AiPN_3CS_INVALID_PARAMETER;
        if (status != AiPN_3CS_OK) return status;
        File file = at(filePtr, File.class);
        Stored s = find(did, file.eventId);
        if (s == null || file.fileIndex < 0 || file.fileIndex >= s.files.length) return AiPN_3CS_NO_SUCH_DATA;
        String path = flagSaveToMode == 1 ? saveTo + "/" + file.eventId + "_" + file.fileIndex + "." + file.fileExt : saveTo;
        // Unlike a download over a network, the whole file is written in one step here.
        // GetFileDownloadStatus therefore sees 0 bytes before the call and the full size after it,
        // never a part.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(s.files[file.fileIndex]);
        } catch (IOException e) {
            return AiPN_3CS_FILE_ERROR;
        }
        file.downloaded = s.files[file.fileIndex].length;
        return AiPN_3CS_OK;
    }

    /** Nothing here runs long enough to be broken off. */
    public static int AiPN_3CS_APIBreak() {
        return initialized ? AiPN_3CS_OK : AiPN_3CS_NOT_INITIALIZED;
    }

    /** The bytes downloaded and the file's size. */
    public static synchronized int AiPN_3CS_GetFileDownloadStatus(long filePtr, st_AiPN_3CS_File pF, String did, String downloadStatus, long[] downloadSize, long[] totalFileSize) {
        int status = check(did);
        if (status == AiPN_3CS_OK && filePtr == 0) status = AiPN_3CS_INVALID_PARAMETER;
        if (status != AiPN_3CS_OK) return status;
        File file = at(filePtr, File.class);
        if (downloadSize != null && downloadSize.length > 0) downloadSize[0] = file.downloaded;
        if (totalFileSize != null && totalFileSize.length > 0) totalFileSize[0] = file.fileSize;
        return AiPN_3CS_OK;
    }

    // ---- the structs

    public static long new_st_AiPN_3CS_Event() {
        return alloc(new Event());
    }

    public static long new_st_AiPN_3CS_EventList() {
        return alloc(new EventList());
    }

    public static long new_st_AiPN_3CS_File() {
        return alloc(new File());
    }

    public static synchronized void delete_st_AiPN_3CS_Event(long ptr) {
        heap.remove(ptr);
    }

    public static synchronized void delete_st_AiPN_3CS_EventList(long ptr) {
        heap.remove(ptr);
    }

    public static synchronized void delete_st_AiPN_3CS_File(long ptr) {
        heap.remove(ptr);
    }

    public static void st_AiPN_3CS_Event_UTCT_set(long ptr, st_AiPN_3CS_Event self, long value) {
        at(ptr, Event.class).utct = value;
    }

    public static long st_AiPN_3CS_Event_UTCT_get(long ptr, st_AiPN_3CS_Event self) {
        return at(ptr, Event.class).utct;
    }

    public static void st_AiPN_3CS_Event_Files_set(long ptr, st_AiPN_3CS_Event self, long files, st_AiPN_3CS_File value) {
        at(ptr, Event.class).files = files;
    }

    public static long st_AiPN_3CS_Event_Files_get(long ptr, st_AiPN_3CS_Event self) {
        return at(ptr, Event.class).files;
    }

    public static void st_AiPN_3CS_Event_numFiles_set(long ptr, st_AiPN_3CS_Event self, long value) {
        at(ptr, Event.class).numFiles = value;
    }

    public static long st_AiPN_3CS_Event_numFiles_get(long ptr, st_AiPN_3CS_Event self) {
        return at(ptr, Event.class).numFiles;
    }

    public static void st_AiPN_3CS_Event_pPushContent_set(long ptr, st_AiPN_3CS_Event self, String value) {
        at(ptr, Event.class).pushContent = value;
    }

    public static String st_AiPN_3CS_Event_pPushContent_get(long ptr, st_AiPN_3CS_Event self) {
        return at(ptr, Event.class).pushContent;
    }

    public static void st_AiPN_3CS_Event_ContentSize_set(long ptr, st_AiPN_3CS_Event self, long value) {
        at(ptr, Event.class).contentSize = value;
    }

    public static long st_AiPN_3CS_Event_ContentSize_get(long ptr, st_AiPN_3CS_Event self) {
        return at(ptr, Event.class).contentSize;
    }

    /** The address of the event's file i, or 0 past its files. */
    public static long st_AiPN_3CS_Event_get_File_element(long ptr, st_AiPN_3CS_Event self, int i) {
        Event event = at(ptr, Event.class);
        return i >= 0 && i < event.numFiles ? event.files + i : 0;
    }

    public static void st_AiPN_3CS_EventList_DID_set(long ptr, st_AiPN_3CS_EventList self, String value) {
        at(ptr, EventList.class).did = value;
    }

    public static String st_AiPN_3CS_EventList_DID_get(long ptr, st_AiPN_3CS_EventList self) {
        return at(ptr, EventList.class).did;
    }

    public static void st_AiPN_3CS_EventList_Events_set(long ptr, st_AiPN_3CS_EventList self, long events, st_AiPN_3CS_Event value) {
        at(ptr, EventList.class).events = events;
    }

    public static long st_AiPN_3CS_EventList_Events_get(long ptr, st_AiPN_3CS_EventList self) {
        return at(ptr, EventList.class).events;
    }

    public static void st_AiPN_3CS_EventList_numEvents_set(long ptr, st_AiPN_3CS_EventList self, long value) {
        at(ptr, EventList.class).numEvents = value;
    }

    public static long st_AiPN_3CS_EventList_numEvents_get(long ptr, st_AiPN_3CS_EventList self) {
        return at(ptr, EventList.class).numEvents;
    }

    /** The address of the list's event i, or 0 past its events. */
    public static long st_AiPN_3CS_EventList_get_Event_element(long ptr, st_AiPN_3CS_EventList self, int i) {
        EventList list = at(ptr, EventList.class);
        return i >= 0 && i < list.numEvents ? list.events + i : 0;
    }

    public static void st_AiPN_3CS_File_EventID_set(long ptr, st_AiPN_3CS_File self, long value) {
        at(ptr, File.class).eventId = value;
    }

    public static long st_AiPN_3CS_File_EventID_get(long ptr, st_AiPN_3CS_File self) {
        return at(ptr, File.class).eventId;
    }

    public static void st_AiPN_3CS_File_FileExt_set(long ptr, st_AiPN_3CS_File self, String value) {
        at(ptr, File.class).fileExt = value;
    }

    public static String st_AiPN_3CS_File_FileExt_get(long ptr, st_AiPN_3CS_File self) {
        return at(ptr, File.class).fileExt;
    }

    public static void st_AiPN_3CS_File_FileIndex_set(long ptr, st_AiPN_3CS_File self, int value) {
        at(ptr, File.class).fileIndex = value;
    }

    public static int st_AiPN_3CS_File_FileIndex_get(long ptr, st_AiPN_3CS_File self) {
        return at(ptr, File.class).fileIndex;
    }

    public static void st_AiPN_3CS_File_FileSize_set(long ptr, st_AiPN_3CS_File self, long value) {
        at(ptr, File.class).fileSize = value;
    }

    public static long st_AiPN_3CS_File_FileSize_get(long ptr, st_AiPN_3CS_File self) {
        return at(ptr, File.class).fileSize;
    }
}
