/*
 * Exposes the native event library as static Java methods, each passing its arguments unchanged to
 * the method of the same name in AiPN_3CSJNI and returning that method's int or String result.
 * Wrapper objects are turned into raw native addresses with their getCPtr, and the wrapper itself
 * is passed alongside. Array parameters are handed over as the same array objects, so the native
 * side can write values back into them for the caller to read.
 */
package com.cs2;

public class AiPN_3CS implements AiPN_3CSConstants {
  public static String AiPN_3CS_GetAPIVersion(long[] Version) {
    return AiPN_3CSJNI.AiPN_3CS_GetAPIVersion(Version);
  }

  public static int AiPN_3CS_Initialize(String AiPN_3CSInfo, String AuthWord, String RepositoryFolder, int[] SqliteReturnCode) {
    return AiPN_3CSJNI.AiPN_3CS_Initialize(AiPN_3CSInfo, AuthWord, RepositoryFolder, SqliteReturnCode);
  }

  public static int AiPN_3CS_DeInitialize() {
    return AiPN_3CSJNI.AiPN_3CS_DeInitialize();
  }

  public static int AiPN_3CS_Sync(String DID, String SubscribeKey, int SyncOption, int[] SktErrno) {
    return AiPN_3CSJNI.AiPN_3CS_Sync(DID, SubscribeKey, SyncOption, SktErrno);
  }

  /**
   * A null pEL reaches the native call as address 0. The time range, nLimit and the two flag ints
   * are not checked on the Java side.
   */
  public static int AiPN_3CS_QueryEventList(st_AiPN_3CS_EventList pEL, String DID, long fromUTCT, long toUTCT, int nLimit, int FlagDESC, int FlagAutoLoad) {
    return AiPN_3CSJNI.AiPN_3CS_QueryEventList(st_AiPN_3CS_EventList.getCPtr(pEL), pEL, DID, fromUTCT, toUTCT, nLimit, FlagDESC, FlagAutoLoad);
  }

  /**
   * Only the address is passed, so the Java wrapper pEL keeps its own swigCPtr and ownership flag
   * after this call.
   */
  public static int AiPN_3CS_ReleaseEventList(st_AiPN_3CS_EventList pEL) {
    return AiPN_3CSJNI.AiPN_3CS_ReleaseEventList(st_AiPN_3CS_EventList.getCPtr(pEL), pEL);
  }

  public static int AiPN_3CS_DeleteEvents(st_AiPN_3CS_EventList pEL) {
    return AiPN_3CSJNI.AiPN_3CS_DeleteEvents(st_AiPN_3CS_EventList.getCPtr(pEL), pEL);
  }

  public static int AiPN_3CS_DeleteEventsCloud(st_AiPN_3CS_EventList pEL, int[] SktErrno) {
    return AiPN_3CSJNI.AiPN_3CS_DeleteEventsCloud(st_AiPN_3CS_EventList.getCPtr(pEL), pEL, SktErrno);
  }

  public static int AiPN_3CS_LoadEventPushContent(st_AiPN_3CS_Event pE, String DID, int[] SktErrno) {
    return AiPN_3CSJNI.AiPN_3CS_LoadEventPushContent(st_AiPN_3CS_Event.getCPtr(pE), pE, DID, SktErrno);
  }

  public static int AiPN_3CS_LoadEventFileList(st_AiPN_3CS_Event pE, String DID, int[] SktErrno) {
    return AiPN_3CSJNI.AiPN_3CS_LoadEventFileList(st_AiPN_3CS_Event.getCPtr(pE), pE, DID, SktErrno);
  }

  /**
   * SaveTo and FlagSaveToMode go through unchanged; any meaning of the flag is decided natively.
   */
  public static int AiPN_3CS_DownloadFile(st_AiPN_3CS_File pF, String DID, String SaveTo, int FlagSaveToMode, int[] SktErrno) {
    return AiPN_3CSJNI.AiPN_3CS_DownloadFile(st_AiPN_3CS_File.getCPtr(pF), pF, DID, SaveTo, FlagSaveToMode, SktErrno);
  }

  public static int AiPN_3CS_APIBreak() {
    return AiPN_3CSJNI.AiPN_3CS_APIBreak();
  }

  /**
   * DownloadSize and TotalFileSize are arrays, so the native side can write into them.
   */
  public static int AiPN_3CS_GetFileDownloadStatus(st_AiPN_3CS_File pF, String DID, String DownloadStatus, long[] DownloadSize, long[] TotalFileSize) {
    return AiPN_3CSJNI.AiPN_3CS_GetFileDownloadStatus(st_AiPN_3CS_File.getCPtr(pF), pF, DID, DownloadStatus, DownloadSize, TotalFileSize);
  }

}
