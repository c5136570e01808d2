/*
 * Reports app sessions and game events to the TeaAgent analytics SDK, on top of the AgentLogic
 * base behaviour. It adds the phone-state permission to the base class's list and starts TeaAgent
 * only once the permission request has finished. It then forwards resume and pause of the
 * inherited mActivity. Game events are matched by name and mapped to register, login,
 * role-creation, level-up and purchase reports; other names are handled only by the base class.
 */
package com.lorretec.ddxy.sdk;

import android.Manifest;

import com.alibaba.fastjson.JSONObject;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.EventUtils;

import org.json.JSONException;

public class SDKTTLog extends AgentLogic {
    private static final String APP_NAME="dadaxiyou";
    private static final int APP_ID=0;
    //今日头条渠道号
    private static final String CHANNEL="tt_mailiang";
    @Override
    public String[] necessaryPermissions() {
        // READ_PHONE_STATE is appended to whatever the base class already requires.
        return mergePermissions(super.necessaryPermissions(), new String[]{Manifest.permission.READ_PHONE_STATE});
    }

    @Override
    public void onPermissionReqFinish() {
        // Start-up waits for the permission step, so the phone-state permission has been settled
        // before the SDK starts. It uses the fixed name, channel and id constants above.
        TeaAgent.init(TeaConfigBuilder.create(mActivity)
                .setAppName(APP_NAME)
                .setChannel(CHANNEL)
                .setAid(APP_ID)
                .createTeaConfig());
    }

    @Override
    public void onResume() {
        // In both onResume and onPause the base class runs first, then TeaAgent is told about the
        // same activity.
        super.onResume();
        TeaAgent.onResume(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        TeaAgent.onPause(mActivity);
    }

    @Override
    public void onGameEvent(String eventName, JSONObject eventData) {
        super.onGameEvent(eventName, eventData);
        // eventName must not be null, because switching on a null String throws
        // NullPointerException. Names that match no case do nothing here.
        switch (eventName) {
            case "EVENT_REGIST":
                // fastjson's getBooleanValue returns false when succ is missing, so the user id is
                // set only on an explicit true. The register report below is sent either way.
                if (eventData.getBooleanValue("succ")) {
                    //注册时使用
                    TeaAgent.setUserUniqueID(eventData.getString("userId"));
                }
                EventUtils.setRegister(eventData.getString("type"), eventData.getBooleanValue("succ"));

                //激活前向接口传递数据
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "tt");
                jsonObject.put("androidID", Util.getAndroidId(mActivity));
                jsonObject.put("imei", Util.getIMEI(mActivity));
                jsonObject.put("mac", Util.getMac(mActivity));
                sendToJS("ttactive", jsonObject);
                break;
            case "EVENT_LOGIN_SERVER":
                if (eventData.getBooleanValue("succ")) {
                    //登陆时使用
                    TeaAgent.setUserUniqueID(eventData.getString("userId"));
                }
                EventUtils.setLogin(eventData.getString("type"), eventData.getBooleanValue("succ"));
                break;
            case "EVENT_CREATE_ROLE":
                uploadEventCreateRole(eventData.getString("name"), eventData.getString("job"), eventData.getString("sex"), eventData.getBooleanValue("succ"));
                break;
            case "EVENT_LEVEL_UP":
                EventUtils.setUpdateLevel(eventData.getIntValue("level"));
                break;
            case "EVENT_PAY":
                if (eventData.getBooleanValue("succ")) {
                    // A successful payment is reported as a count of 1 at the int price; a missing
                    // price reads as 0.
                    EventUtils.setPurchase(eventData.getString("type"), eventData.getString("name"), eventData.getString("id"), 1, eventData.getString("payType"), null, true, eventData.getIntValue("price"));
                } else {
                    // Failures are sent as a custom pay_failed event built with org.json rather
                    // than fastjson. If a put throws, the event is still sent with the fields
                    // added before it.
                    org.json.JSONObject message = new org.json.JSONObject();
                    try {
                        message.put("productId", eventData.getString("id"));
                        message.put("price", eventData.getIntValue("price"));
                        message.put("error", eventData.getString("error"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppLogNewUtils.onEventV3("pay_failed", message);
                }
                break;
        }
    }

    /**
     * 角色创建事件
     */
    private void uploadEventCreateRole(String name, String job, String sex, boolean succ) {
        org.json.JSONObject message=new org.json.JSONObject();
        try {
            // succ is written first, so even if a later put throws, create_gamerole still carries
            // the success flag.
            message.put("succ",succ);
            message.put("name",name);
            message.put("job",job);
            message.put("sex",sex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLogNewUtils.onEventV3("create_gamerole",message);
    }

}
