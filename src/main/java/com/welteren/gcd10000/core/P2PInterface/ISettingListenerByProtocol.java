/*
 * Callbacks for devices on the direct protocol, with one method per kind of reply. Each method
 * gets the device ID, and most also get the reply text. The replies cover sign-in, device info and
 * capabilities, stream quality, opening and closing the live stream and audio, record lookups by
 * month and by day, playback control, and network settings.
 */
package com.welteren.gcd10000.core.P2PInterface;

import com.welteren.gcd10000.core.DevRetCallback;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;

/**
 * Receives the results for "p6s---" devices, which use the direct protocol.
 */
public interface ISettingListenerByProtocol {

    void vRetGetDeviceStatus(String DID, int status);
    void retAuth(String in_strDID, int resultCode, String in_strResult);
    void retDeviceInfo(String in_strDID, DeviceInfoVO deviceInfoVO);
    void retDeviceCap(String in_strDID, String in_strResult);
    void retSetDeviceQuality(String in_strDID, String channel, String tmp_strResult);
    void retGetDeviceQuality(String in_strDID, String in_channel, int mediaType);
    void retOpenStream(String in_strDID, String channel, String in_strResult);
    void retCloseStream(String in_strDID, String channel, String in_strResult);
    void retAudioStart(String in_strDID, String channel, String in_strResult);
    void retAudioStop(String in_strDID, String channel, String in_strResult);
    void retGetRecordInfoByMonth(String in_strDID, int recordInfo, String tmp_strResult);
    void retGetRecordinfoByDay(String in_strDID, ArrayList<RecordListVO> recordListVOs, String tmp_strResult);
    /**
     * Gives the same reply as the overload above, and adds the caller's
     * GetRecordInfoByDayListener, so an implementation can answer that caller directly instead of
     * broadcasting.
     */
    void retGetRecordinfoByDay(String in_strDID, ArrayList<RecordListVO> recordListVOs, String tmp_strResult, DevRetCallback.GetRecordInfoByDayListener listener);
    void retPlaybackStart(String in_strDID, String tmp_strResult);
    void retPlaybackClose(String in_strDID, String tmp_strResult);
    void retPlaybackSeek(String in_strDID, String tmp_strResult);
    /**
     * This method lacks the ret prefix of the others, but it is a reply all the same: it gets the
     * parsed NetcfcVO and the reply text.
     */
    void getNetcfg(String in_strDID, NetcfcVO netcfcVO, String tmp_strResult);
    void getNetcardInfo(String in_strDID, int bValid, String tmp_strResult);
}
