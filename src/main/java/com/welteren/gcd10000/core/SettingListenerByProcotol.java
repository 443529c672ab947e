/*
 * Receives device-protocol results and reshapes each one into an Intent that sendPackageBroadcast
 * limits to this app's package, with raw numbers and timestamps turned into the strings receivers
 * expect. Every callback sends through the static mcontext, which only the first getInstance call
 * sets. getInstance with a non-null context must therefore run before any result arrives, or the
 * broadcast fails with a NullPointerException. Day record lists are sorted and reformatted in
 * place, so the caller's list and its entries are changed too. The overload of
 * retGetRecordinfoByDay that takes a listener hands its outcome to that listener instead.
 */
package com.welteren.gcd10000.core;

import android.content.Context;
import android.content.Intent;

import com.welteren.gcd10000.core.P2PInterface.ISettingListenerByProtocol;
import com.welteren.gcd10000.core.entity.DeviceInfoVO;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.entity.NetcfcVO;
import com.welteren.gcd10000.core.entity.NetworkVO;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Turns protocol callbacks into in-app broadcasts whose actions start with com.welteren.gcd10000.
 * Receivers match on these action strings and extra keys, so renaming either one stops delivery
 * without an error.
 */
public class SettingListenerByProcotol implements ISettingListenerByProtocol {
    static final String TAG = "SettingListenerByProcotol";
    /**
     * Shared by every instance, including ones built with the public constructor, since all sends
     * read this static field.
     */
    public static Context mcontext;
    private static SettingListenerByProcotol manager = null;

    public SettingListenerByProcotol() {

    }

    /**
     * Both locks use the same class monitor, so the inner block just re-enters it. The first
     * caller's context is kept, and later context arguments are dropped.
     */
    public static SettingListenerByProcotol getInstance(Context context) {
        synchronized (SettingListenerByProcotol.class) {
            if (manager == null) {
                synchronized (SettingListenerByProcotol.class) {
                    mcontext = context;
                    manager = new SettingListenerByProcotol();
                }
            }
        }
        return manager;
    }

    /**
     * setPackage keeps the broadcast inside this app, so only receivers registered in the same
     * package get it.
     */
    private static void sendPackageBroadcast(Intent intent) {
        intent.setPackage(mcontext.getPackageName());
        mcontext.sendBroadcast(intent);
    }

    @Override
    public void vRetGetDeviceStatus(String DID, int status) {
        // 0 maps to 1, every other status maps to 2
        int mstatus = 2;
        // mstatus starts at 2, so case 1 and default end the same way; for example, a device
        // status of 0 is broadcast as status 1.
        switch (status) {
            case 0:
                mstatus = 1;
                break;
            case 1:
                mstatus = 2;
                break;
            default:
                break;
        }
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        intent.putExtra("status", mstatus);
        intent.putExtra("DID", DID);
        sendPackageBroadcast(intent);
    }

    /**
     * The result string is always sent. The code is added only when it is non-zero, so a missing
     * "resultCode" extra stands for 0.
     */
    @Override
    public void retAuth(String in_strDID, int resultCode, String in_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_AUTH");
        intent.putExtra("DID", in_strDID);
        intent.putExtra("result", in_strResult);
        if (0 != resultCode) {
            intent.putExtra("resultCode", resultCode);
        }
        sendPackageBroadcast(intent);
    }

    /**
     * Only model, channel count, software version and DID come from the VO. The other keys,
     * including the one spelled "verdor", are always empty strings. deviceInfoVO must not be null.
     */
    @Override
    public void retDeviceInfo(String in_strDID, DeviceInfoVO deviceInfoVO) {

        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_DEVICEINFO");
        intent.putExtra("model", deviceInfoVO.szTypeName);
        intent.putExtra("verdor", "");
        intent.putExtra("serial_no", "");
        intent.putExtra("channel", deviceInfoVO.channelSize);
        intent.putExtra("version", deviceInfoVO.szSoftwareVersion);
        intent.putExtra("limit", "");
        intent.putExtra("dev_type", "");
        intent.putExtra("DID", in_strDID);
        sendPackageBroadcast(intent);

    }

    /**
     * "sd" is always "no", and the raw result string is passed on unparsed under the realstream
     * mask key.
     */
    @Override
    public void retDeviceCap(String in_strDID, String in_strResult) {

        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_DEVICECAP");
        intent.putExtra("sd", "no");
        intent.putExtra("support_mask_for_realstream", in_strResult);
        intent.putExtra("DID", in_strDID);
        sendPackageBroadcast(intent);

    }

    @Override
    public void retSetDeviceQuality(String in_strDID, String channel,
                                    String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        intent.putExtra("result", tmp_strResult);
        intent.putExtra("DID", in_strDID);
        intent.putExtra("channel", channel);
        sendPackageBroadcast(intent);
    }

    /**
     * "result" is always "ok" whatever the device did. mediaType 1 is sent as video quality "6"
     * and every other value as "5", wrapped in a new ImageQualityVO.
     */
    @Override
    public void retGetDeviceQuality(String in_strDID, String in_channel, int mediaType) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        intent.putExtra("result", "ok");
        intent.putExtra("DID", in_strDID);
        intent.putExtra("channel", in_channel);

        ImageQualityVO imageQualityVO = new ImageQualityVO();
        if (mediaType == 1) {
            imageQualityVO.getVideo().setQuality(String.valueOf(6));
        } else {
            imageQualityVO.getVideo().setQuality(String.valueOf(5));
        }
        intent.putExtra("imageQuality", imageQualityVO);

        sendPackageBroadcast(intent);
    }

    @Override
    public void retOpenStream(String in_strDID, String channel,
                              String in_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_OPENSTREAM");
        intent.putExtra("DID", in_strDID);
        intent.putExtra("channel", channel);
        intent.putExtra("result", in_strResult);
        sendPackageBroadcast(intent);

    }

    @Override
    public void retCloseStream(String in_strDID, String channel,
                               String in_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_CLOSESTREAM");
        intent.putExtra("DID", in_strDID);
        intent.putExtra("channel", channel);
        intent.putExtra("result", in_strResult);
        sendPackageBroadcast(intent);
    }

    /**
     * No DID extra is added here or in retAudioStop, so receivers can tell replies apart only by
     * action and channel.
     */
    @Override
    public void retAudioStart(String in_strDID, String channel,
                              String in_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_AUDIOSTART");
        intent.putExtra("channel", channel);
        intent.putExtra("result", in_strResult);
        sendPackageBroadcast(intent);
    }

    @Override
    public void retAudioStop(String in_strDID, String channel,
                             String in_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_AUDIOSTOP");
        intent.putExtra("channel", channel);
        intent.putExtra("result", in_strResult);
        sendPackageBroadcast(intent);
    }

    @Override
    public void retGetRecordInfoByMonth(String in_strDID, int recordInfo,
                                        String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_MONTH");
        intent.putExtra("result", tmp_strResult);
        // -1 goes out as an int extra while every other value goes out as a String, so receivers
        // must check the extra's type. A negative value other than -1 already gives 32 binary
        // digits, so no padding is added.
        if (recordInfo == -1) {
            intent.putExtra("queryResult", recordInfo);
        } else {
            // Bits are written least significant first: 6 gives "110", reversed to "011", so
            // character i is bit i, the day i+1; padded with "0" to 32 characters, as the
            // device's day strings are as long as the month.
            StringBuilder buf = new StringBuilder(Integer.toBinaryString(recordInfo)).reverse();
            while (buf.length() < 32) buf.append('0');
            intent.putExtra("queryResult", buf.toString());
        }
        sendPackageBroadcast(intent);
    }

    /**
     * 查询日录像信息并进行升序序列(无监听器回调)
     * @param in_strDID 设备ID
     * @param recordListVOs 录像列表
     * @param tmp_strResult 返回结果
     */
    @Override
    public void retGetRecordinfoByDay(String in_strDID, ArrayList<RecordListVO> recordListVOs,
                                      String tmp_strResult) {
        // A null list sends only "result", with no "count" or "recordList". Otherwise count is a
        // decimal String of the list size.
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        if (recordListVOs != null) {
            String count = String.valueOf(recordListVOs.size());
            intent.putExtra("result", tmp_strResult);
            intent.putExtra("count", count);
            // Sorting is skipped for zero or one entry, since there is nothing to order.
            if(!recordListVOs.isEmpty() && recordListVOs.size() > 1) {
                // Sorting must come before the formatting loop, because parseLong would throw once
                // spaces and colons are inserted. Every start_time must be all digits and fit in a
                // long. The explicit comparisons give ascending order without subtracting two
                // longs, which could overflow.
                Collections.sort(recordListVOs, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String ls = lhs.getStart_time(),
                                rs = rhs.getStart_time();
                        long longLs = Long.parseLong(ls),
                                longRs = Long.parseLong(rs);
                        if(longLs < longRs) {
                            return -1;
                        }
                        else if(longLs > longRs) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
            // One builder is reused, and setLength(0) clears it before each time string.
            StringBuilder stringBuilder = new StringBuilder(20);
            for (RecordListVO recordListVO : recordListVOs) {
                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getStart_time());
                // The inserts need at least 12 characters to start with. For example,
                // "12345678901234" becomes "12345678 901234", then "12345678 90:1234", then
                // "12345678 90:12:34".
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                recordListVO.setStart_time(stringBuilder.toString());

                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getEnd_time());
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                recordListVO.setEnd_time(stringBuilder.toString());
            }

            // The same list that was sorted and reformatted in place is attached, so the caller's
            // entries now hold formatted times.
            intent.putExtra("recordList", recordListVOs);
        } else {
            intent.putExtra("result", tmp_strResult);
        }

        sendPackageBroadcast(intent);
    }

    /**
     * 查询日录像信息并进行升序序列(带回调)
     * @param in_strDID 设备ID
     * @param recordListVOs 录像列表
     * @param tmp_strResult 返回结果
     * @param listener 操作监听器
     */
    @Override
    public void retGetRecordinfoByDay(String in_strDID, ArrayList<RecordListVO> recordListVOs,
                                      String tmp_strResult, DevRetCallback.GetRecordInfoByDayListener listener) {
        // The list is sorted and formatted the same way as in the overload above. Results reach
        // the caller through the listener rather than sendPackageBroadcast. listener must not be
        // null.
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_RECORDINFO_BY_DAY");
        if (recordListVOs != null) {
            String count = String.valueOf(recordListVOs.size());
            intent.putExtra("result", tmp_strResult);
            intent.putExtra("count", count);
            if(!recordListVOs.isEmpty() && recordListVOs.size() > 1) {
                Collections.sort(recordListVOs, new Comparator<RecordListVO>() {
                    @Override
                    public int compare(RecordListVO lhs, RecordListVO rhs) {
                        String ls = lhs.getStart_time(),
                                rs = rhs.getStart_time();
                        long longLs = Long.parseLong(ls),
                                longRs = Long.parseLong(rs);
                        if(longLs < longRs) {
                            return -1;
                        }
                        else if(longLs > longRs) {
                            return 1;
                        }
                        return 0;
                    }
                });
            }
            StringBuilder stringBuilder = new StringBuilder(20);
            for (RecordListVO recordListVO : recordListVOs) {
                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getStart_time());
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                recordListVO.setStart_time(stringBuilder.toString());

                stringBuilder.setLength(0);
                stringBuilder.append(recordListVO.getEnd_time());
                stringBuilder.insert(8, " ");
                stringBuilder.insert(11, ":");
                stringBuilder.insert(14, ":");
                recordListVO.setEnd_time(stringBuilder.toString());
            }

            intent.putExtra("recordList", recordListVOs);
            // onSuccess gets the sorted, formatted list; a null list leads to onFail with an empty
            // message instead.
            listener.onSuccess(recordListVOs);
        } else {
            intent.putExtra("result", tmp_strResult);

            listener.onFail("");
        }

    }

    /**
     * Playback start, close and seek replies carry only the result string, with no DID.
     */
    @Override
    public void retPlaybackStart(String in_strDID, String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_START");
        intent.putExtra("result", tmp_strResult);
        sendPackageBroadcast(intent);

    }

    @Override
    public void retPlaybackClose(String in_strDID, String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_CLOSE");
        intent.putExtra("result", tmp_strResult);
        sendPackageBroadcast(intent);
    }

    @Override
    public void retPlaybackSeek(String in_strDID, String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_PLAYBACK_SEEK");
        intent.putExtra("result", tmp_strResult);
        sendPackageBroadcast(intent);
    }

    /**
     * The "network" extra is a one-element list added only when netcfcVO is non-null, and DID is
     * set both before and after it.
     */
    @Override
    public void getNetcfg(String in_strDID, NetcfcVO netcfcVO,
                          String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_NETCFG");
        intent.putExtra("DID", in_strDID);
        intent.putExtra("result", tmp_strResult);
        if (netcfcVO != null) {
            ArrayList<NetworkVO> list = new ArrayList<NetworkVO>();
            // Type 1 takes the numeric ip, netmask, gw and dns fields and turns them into dotted
            // strings with longToIp2. Any other type uses the VO's ready-made s_ strings.
            if (netcfcVO.type == 1) {//有线
                String type = "wire";
                // Only dhcp == 1 gives "true"; any other value, including 0, gives "false".
                String dhcp = netcfcVO.dhcp == 1 ? "true" : "false";
                String ip = longToIp2(netcfcVO.ip);
                String netmask = longToIp2(netcfcVO.netmask);
                String gw = longToIp2(netcfcVO.gw);
                String mac = netcfcVO.mac;
                String dns1 = longToIp2(netcfcVO.dns1);
                String dns2 = longToIp2(netcfcVO.dns2);
                NetworkVO net = new NetworkVO(type, dhcp, ip, netmask, gw, mac,
                        dns1, dns2);
                list.add(net);
                intent.putExtra("network", list);
            } else {
                String type = "wireless";
                String dhcp = netcfcVO.dhcp == 1 ? "true" : "false";
                NetworkVO net = new NetworkVO(type, dhcp, netcfcVO.s_ip,
                        netcfcVO.s_netmask, netcfcVO.s_gw, netcfcVO.mac,
                        netcfcVO.s_dns1, netcfcVO.s_dns2);
                list.add(net);
                intent.putExtra("network", list);
            }
        }
        intent.putExtra("DID", in_strDID);
        sendPackageBroadcast(intent);

    }

    public String longToIp2(long ip) {
        return new StringBuilder().append(((ip) & 0xff)).append(".")
                .append(((ip >> 8) & 0xff)).append(".")
                .append(((ip >> 16) & 0xff)).append(".")
                .append(((ip >> 24) & 0xff)).toString();
    }

    @Override
    public void getNetcardInfo(String in_strDID, int bValid,
                               String tmp_strResult) {
        Intent intent = new Intent();
        intent.setAction("com.welteren.gcd10000.RET_GET_NETWORK_INFO");
        intent.putExtra("result", tmp_strResult);
        // Only bValid == 1 reports "wifi"; any other value sends an empty netcardType. apMode is
        // always empty.
        if (bValid == 1) {
            intent.putExtra("netcardType", "wifi");
        } else {
            intent.putExtra("netcardType", "");
        }

        intent.putExtra("apMode", "");
        intent.putExtra("DID", in_strDID);
        sendPackageBroadcast(intent);

    }


}
