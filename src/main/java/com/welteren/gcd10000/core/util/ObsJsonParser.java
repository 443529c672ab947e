/*
 * Turns JSON server replies into OBS_AUTH, OBS_FILE and MULTI_OBS objects, and turns parsed files
 * or merge spans into RecordListVO rows. Each parse method reads the top-level "code" and goes on
 * only when it equals the string "200". It then re-parses the "data" member as JSON text and
 * copies fields with opt getters, so absent keys become defaults. Failure handling differs: some
 * methods return null on another code, others return an empty or partly filled result, and every
 * JSONException is printed and swallowed.
 */
package com.welteren.gcd10000.core.util;

import com.welteren.gcd10000.core.entity.MULTI_OBS;
import com.welteren.gcd10000.core.entity.OBS_AUTH;
import com.welteren.gcd10000.core.entity.OBS_FILE;
import com.welteren.gcd10000.core.entity.RecordListVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObsJsonParser {

    /**
     * Returns null on a non-200 code or on any JSONException, so callers never get a partly filled
     * OBS_AUTH; the four optString reads cannot throw.
     */
    public static OBS_AUTH parseAuth(String json) {
        OBS_AUTH auth = new OBS_AUTH();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                // The data member is read as a string and parsed again, which accepts both a
                // nested object and a JSON-encoded string; a missing data gives an empty string,
                // the constructor throws and the method returns null.
                JSONObject dataObject = new JSONObject(data);
                auth.endpoint = dataObject.optString("endpoint");
                auth.bucket = dataObject.optString("bucket");
                auth.accesskey = dataObject.optString("accesskey");
                auth.secretkey = dataObject.optString("secretkey");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return auth;
    }

    /**
     * Returns null only on a non-200 code. On a JSONException it returns the entries added before
     * the failure, which is an empty list when the envelope or entries array cannot be parsed.
     */
    public static List<OBS_FILE> parseFileList(String json) {
        List<OBS_FILE> list = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                JSONObject dataObject = new JSONObject(data);
                // entries is also read as text and reparsed as an array, so a missing key throws
                // here and the method returns the empty list.
                JSONArray array = new JSONArray(dataObject.optString("entries"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    OBS_FILE obs = new OBS_FILE();
                    // Absent numeric keys fall back to 0, except type, which defaults to 1.
                    obs.duration = o.optInt("duration", 0);
                    obs.size = o.optLong("size", 0);
                    obs.indexes = o.optString("indexes");
                    obs.endtime = o.optLong("endtime");
                    obs.fileUrl = o.optString("fileUrl");
                    obs.beginTime = o.optLong("beginTime");
                    obs.dueTime = o.optString("dueTime");
                    obs.type = o.optInt("type", 1);
                    obs.pos = o.optLong("pos", 0);
                    obs.i = o.optLong("i");
                    obs.time = o.optLong("time");
                    list.add(obs);
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Never returns null. A non-200 code or a parse failure returns a MULTI_OBS holding only what
     * was added before that point.
     */
    public static MULTI_OBS parseMultiObs(String json) {
        MULTI_OBS multi_obs = new MULTI_OBS();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                JSONObject dataObject = new JSONObject(data);
                // getJSONArray makes channelMerge required: if it is missing the exception is
                // caught and no spans or channels are added.
                JSONArray jsonArray = dataObject.getJSONArray("channelMerge");
                for (int i = 0; i < jsonArray.length(); i++) {
                    MULTI_OBS.OBS_MERGE obs_merge = new MULTI_OBS.OBS_MERGE();
                    JSONObject o = jsonArray.optJSONObject(i);
                    obs_merge.beginTime = o.optLong("beginTime");
                    // The lowercase key endtime fills the field endTime, the same key spelling the
                    // file records use.
                    obs_merge.endTime = o.optLong("endtime");
                    obs_merge.type = o.optInt("type");
                    multi_obs.listMerge.add(obs_merge);
                }
                jsonArray = dataObject.optJSONArray("channes");
                // Each channel entry carries its number and its own file array, which is parsed
                // into a new list per channel.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.optJSONObject(i);
                    int chennel = o.optInt("channel");
                    List<OBS_FILE> list = new ArrayList<>();
                    JSONArray array = o.optJSONArray("channelFiles");
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.optJSONObject(j);
                        OBS_FILE obs = new OBS_FILE();
                        obs.duration = obj.optInt("duration", 0);
                        obs.size = obj.optLong("size", 0);
                        obs.stream = obj.optInt("stream", 0);
                        obs.endtime = obj.optLong("endtime");
                        obs.fileUrl = obj.optString("fileUrl");
                        obs.beginTime = obj.optLong("beginTime");
                        obs.type = obj.optInt("type", 1);
                        obs.pos = obj.optInt("pos", 0);
                        list.add(obs);
                    }
                    // channel numbers are 1-based in the response, map keys are 0-based
                    multi_obs.recordMap.put(chennel - 1, list);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return multi_obs;
    }

    /**
     * Maps the zero-based channel index to that channel's iFrameObject, so channel 2 lands under
     * key 1. A later entry for the same channel replaces an earlier one. On a non-200 code or a
     * parse failure the map is empty or partial, never null.
     */
    public static Map<Integer, OBS_FILE> parseIFrameMap(String json) {
        Map<Integer, OBS_FILE> IFrameMap = new HashMap<>();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                JSONObject dataObject = new JSONObject(data);
                JSONArray jsonArray = dataObject.getJSONArray("entries");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject o = jsonArray.optJSONObject(i);
                    int chennel = o.optInt("channel");
                    // getJSONObject requires iFrameObject: an entry without it throws and ends the
                    // loop, keeping the entries read so far.
                    JSONObject obj = o.getJSONObject("iFrameObject");
                    OBS_FILE obs = new OBS_FILE();
                    obs.size = obj.optLong("size", 0);
                    obs.stream = obj.optInt("stream", 0);
                    obs.endtime = obj.optLong("endtime");
                    obs.fileUrl = obj.optString("fileUrl");
                    obs.beginTime = obj.optLong("beginTime");
                    obs.type = obj.optInt("type", 1);
                    obs.pos = obj.optLong("pos", 0);
                    IFrameMap.put(chennel - 1, obs);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return IFrameMap;
    }

    /**
     * Collects only each entry's time string, in array order. Returns null on a non-200 code;
     * otherwise it returns the times read before any parse failure.
     */
    public static List<String> parseEntryTimes(String json) {
        List<String> timeList = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                JSONObject dataObject = new JSONObject(data);
                JSONArray array = new JSONArray(dataObject.optString("entries"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    String time = o.optString("time");
                    timeList.add(time);
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return timeList;
    }

    /**
     * Uses the same field mapping as parseFileList, applied to data itself as one record. Only the
     * two constructors can throw, so a JSONException returns an OBS_FILE with no fields copied,
     * while a non-200 code returns null.
     */
    public static OBS_FILE parseFile(String json) {
        OBS_FILE obs = new OBS_FILE();
        try {
            JSONObject result = new JSONObject(json);
            String code = result.optString("code");
            if ("200".equals(code)) {
                String data = result.optString("data");
                JSONObject dataObject = new JSONObject(data);
                obs.duration = dataObject.optInt("duration", 0);
                obs.size = dataObject.optLong("size", 0);
                obs.indexes = dataObject.optString("indexes");
                obs.endtime = dataObject.optLong("endtime");
                obs.fileUrl = dataObject.optString("fileUrl");
                obs.beginTime = dataObject.optLong("beginTime");
                obs.dueTime = dataObject.optString("dueTime");
                obs.type = dataObject.optInt("type", 1);
                obs.pos = dataObject.optLong("pos", 0);
                obs.i = dataObject.optLong("i");
                obs.time = dataObject.optLong("time");
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obs;
    }

    /**
     * Each file becomes a row with an empty first argument, its type and times as decimal strings,
     * and its URL; type 1 and beginTime 1500 become "1" and "1500". The source OBS_FILE is
     * attached to the row. Null or empty input gives an empty list.
     */
    public static List<RecordListVO> toRecordList(List<OBS_FILE> listOBS) {
        List<RecordListVO> remoteList = new ArrayList<>();
        if (listOBS != null && listOBS.size() > 0) {
            for (int i = 0; i < listOBS.size(); i++) {
                OBS_FILE obs = listOBS.get(i);
                RecordListVO recordListVO = new RecordListVO("", obs.type + "", String.valueOf(obs.beginTime),
                        String.valueOf(obs.endtime), obs.fileUrl);
                recordListVO.setObs_file(obs);
                remoteList.add(recordListVO);
            }
        }
        return remoteList;
    }

    /**
     * Converts merged spans the same way, but the first argument is "1", the URL is empty and no
     * OBS_FILE is attached.
     */
    public static List<RecordListVO> toMergeRecordList(List<MULTI_OBS.OBS_MERGE> listOBS) {
        List<RecordListVO> remoteList = new ArrayList<>();
        if (listOBS != null && listOBS.size() > 0) {
            for (int i = 0; i < listOBS.size(); i++) {
                MULTI_OBS.OBS_MERGE obs = listOBS.get(i);
                RecordListVO recordListVO = new RecordListVO("1", obs.type + "",
                        String.valueOf(obs.beginTime), String.valueOf(obs.endTime), "");
                remoteList.add(recordListVO);
            }
        }
        return remoteList;
    }
}
