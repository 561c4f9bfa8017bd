/*
 * Keeps the app's login state and per-user settings in one shared-preferences file, opened once
 * through a lazily created singleton so every caller reads and writes the same store. Each setter
 * opens an editor, writes one or more keys and commits before returning. Each getter reads one key
 * with a default that stands for "never set". Several boolean flags are read and then reset, so a
 * change is reported once and then cleared. removeAll wipes the file except the keys listed in
 * retains, so account, version, coordinate and the server config survive it.
 */
package org.galdarix.common.util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galdarix.bean.Message;
import org.galdarix.bean.UserInfo;

/**
 * 描述：用户首选项工具类. <br>
 *
 */
public class SharePreferenceUtil
{

    /**
     * Created on the first getInstance call and reused afterwards; the Application passed on any
     * later call is ignored.
     */
    private static SharePreferenceUtil instance;
	private SharedPreferences sp;
    /**
     * Keys that removeAll leaves in place; the static block below fills this list when the class
     * loads, before any instance exists.
     */
    private static List<String> retains = new ArrayList<String>();
    static
    {
        retains.add("account");
        retains.add("version");
        retains.add("coordinate");
        retains.add("server.config");
        retains.add("server.config.version");
    }

    public static SharePreferenceUtil getInstance(Application application)
    {
    	if (instance == null)
    	{
    		instance = new SharePreferenceUtil(application);
    	}
    	return instance;
    }

    @SuppressLint("InlinedApi")
    private SharePreferenceUtil(Application application)
    {
		// MODE_MULTI_PROCESS asks the platform to reload the file when another process has written
		// it, so separate processes can see each other's writes.
		sp = application.getSharedPreferences("user_info_file",
				android.content.Context.MODE_MULTI_PROCESS);
    }

	private SharedPreferences getSp()
	{
		return sp;
	}
    /**
     * 当前登录用户账号
     *
     */
    public String getAccount()
    {
        // null when no account has been stored.
        return getSp().getString("account", null);
    }

    public void setAccount(String accounts)
    {
        Editor editor = getSp().edit();
        editor.putString("account", accounts);
        // commit writes synchronously before returning; every setter in this class follows the
        // same edit, put, commit sequence.
        editor.commit();
    }

    /**
     * 获取当前用户关联的token
     */
    public String getUserToken()
    {
    	return getSp().getString("userToken", null);
    }

    public void setUserToken(String userToken)
    {
        Editor editor = getSp().edit();
        editor.putString("userToken", userToken);
        editor.commit();
    }

    /**
     * 当前版本
     *
     */
    public String getVersion()
    {
        return getSp().getString("version", null);
    }

    public void setVersion(String version)
    {
        Editor editor = getSp().edit();
        editor.putString("version", version);
        editor.commit();
    }

    /**
     * 获取坐标。经度在前，纬度在后，用逗号分割
     *
     */
    public String[] getCoordinate()
    {
        String coordinate = getSp().getString("coordinate", null);
        // Stored as "lng,lat", so index 0 is longitude and index 1 latitude; null when no
        // coordinate has been saved.
        return coordinate != null ? coordinate.split(",") : null;
    }

    /**
     * 取当前城市坐标(用来作为定位所在城市的中心坐标)
     *
     */
    public String[] getLngLat()
    {
        // Same array as getCoordinate, longitude first.
        return getCoordinate();
    }

    /**
     * 取当前城市坐标(作为地图中心点，绘制地图中心点覆盖物)
     *
     */
    public String[] getLatLng()
    {
        // getCoordinate builds a fresh array from split on each call, so swapping in place leaves
        // the stored string untouched; "116.4,39.9" comes back as {"39.9", "116.4"}.
        String[] coordinates = getCoordinate();
        if(coordinates != null){
            String temp = coordinates[0];
            coordinates[0] = coordinates[1];
            coordinates[1] = temp;
        }
        return coordinates;
    }

    /**
     * Alias of setCoordinate; arguments are longitude first.
     */
    public void setLngLat(double lng, double lat)
    {
        setCoordinate(lng, lat);
    }

    public void setCoordinate(double lng, double lat)
    {
        Editor editor = getSp().edit();
        // Each double is appended in its default string form, so setCoordinate(116.4, 39.9) stores
        // "116.4,39.9".
        editor.putString("coordinate", new StringBuilder().append(lng).append(",").append(lat).toString());
        // Timestamp read by getLatestLocateTime; it is not in retains, so removeAll clears it
        // while the coordinate itself stays.
        editor.putLong("setCoordinateAt", System.currentTimeMillis());
        editor.commit();
    }

    public long getLatestLocateTime()
    {
        // 0 means no coordinate has been saved since the file was created or last cleared.
        return getSp().getLong("setCoordinateAt", 0L);
    }

    /**
     * 城市名称
     *
     */
    public String getCity()
    {
        return getSp().getString("city", null);
    }

    public void setCity(String city)
    {
        Editor editor = getSp().edit();
        editor.putString("city", city);
        editor.commit();
    }

    /* 用户登录信息开始 */
    public static final String USER_ID = "id";

    public static final String OF_PASSWORD = "ofPassword";

    public static final String USER_NAME = "name";

    public static final String ICON_ID = "iconId";
    /**
     * 设置当前登录用户信息
     *
     */
    public void setUser(UserInfo userInfo)
    {
        Editor editor = getSp().edit();

        // Individual fields go to their own keys for the single-value getters below, and the whole
        // object also goes in as JSON for getCurrentUser.
        editor.putLong(USER_ID, userInfo.getId());
        editor.putString(USER_NAME, userInfo.getUserName());
        editor.putString(ICON_ID, userInfo.getIconId());
        editor.putInt("flag", userInfo.getFlag());
        editor.putFloat("freeCredits", userInfo.getFreeCredits());
        editor.putString(OF_PASSWORD, userInfo.getOfPwd());
        String s = GsonUtils.toJson(userInfo);
        editor.putString("loginUser.info", s);
        editor.commit();
    }

    /**
     * 获得当前登录用户信息
     *
     */
    public UserInfo getCurrentUser()
    {
        UserInfo u;
        // The empty default lets StringUtil.isEmpty treat a missing entry as no logged-in user,
        // giving null.
        String s = getSp().getString("loginUser.info", "");
        if (StringUtil.isEmpty(s))
            u = null;
        else
        {
            u = GsonUtils.fromJson(s, UserInfo.class);
            // setUserFreeCredits updates only the "freeCredits" key and not the JSON copy, so the
            // separate value replaces whatever the JSON held.
            u.setFreeCredits(getUserFreeCredits());
        }
        return u;
    }

    public int getFlag()
    {
        return getSp().getInt("flag", 0);
    }

    public Long getUserId()
    {
        // Returns 0 rather than null when no user has been stored.
        return Long.valueOf(getSp().getLong(USER_ID, 0L));
    }

    public String getUserName()
    {
        return getSp().getString(USER_NAME, "");
    }

    public String getIconId()
    {
        return getSp().getString(ICON_ID, "");
    }

    public float getUserFreeCredits()
    {
        // 0.0 when no value has been stored.
        return getSp().getFloat("freeCredits", 0.0F);
    }

    public String getOfPassword()
    {
        return getSp().getString(OF_PASSWORD, "");
    }

    public void setUserFreeCredits(float freeCredits)
    {
        Editor editor = getSp().edit();
        editor.putFloat("freeCredits", freeCredits);
        editor.commit();
    }

    public boolean isCurrentUser(Long userid)
    {
        boolean flag = false;
        if (userid != null)
        {
            // getUserId never returns null, so with no stored user the comparison is made against
            // 0.
            Long currentuserid = getUserId();
            if (currentuserid != null)
                flag = currentuserid.equals(userid);
        }
        return flag;
    }

    public boolean getAndClearGroupModifiedFlag()
    {
        boolean groupChanged = getSp().getBoolean("xmpp.action.group.changed", false);
        // Writes only when the flag was set: a reader sees true once, and later calls see false
        // until setGroupModifiedFlag(true) runs again.
        if (groupChanged)
        {
            Editor editor = getSp().edit();
            editor.putBoolean("xmpp.action.group.changed", false);
            editor.commit();
        }
        return groupChanged;
    }

    public void setGroupModifiedFlag(boolean modify)
    {
        Editor editor = getSp().edit();
        editor.putBoolean("xmpp.action.group.changed", modify);
        editor.commit();
    }

    public boolean getAndClearMyInfoModifiedFlag()
    {

        boolean myInfoChanged = getSp().getBoolean("xmpp.action.myinfo.changed", false);
        if (myInfoChanged)
        {
            Editor editor = getSp().edit();
            editor.putBoolean("xmpp.action.myinfo.changed", false);
            editor.commit();
        }
        return myInfoChanged;
    }

    public void setMyInfoModifiedFlag(boolean modify)
    {
        Editor editor = getSp().edit();
        editor.putBoolean("xmpp.action.myinfo.changed", modify);
        editor.commit();
    }

    /**
     * Generic form of the named flag pairs: any key set here can be read back once through
     * getAndClearModifiedFlag.
     */
    public void setModifiedFlag(String key, boolean modify)
    {
        Editor editor = getSp().edit();
        editor.putBoolean(key, modify);
        editor.commit();
    }

    public boolean getAndClearModifiedFlag(String key)
    {
        // A missing key reads as false, so a flag never set and one already cleared look the same.
        boolean modified = getSp().getBoolean(key, false);
        if (modified)
        {
            Editor editor = getSp().edit();
            editor.putBoolean(key, false);
            editor.commit();
        }
        return modified;
    }

    //最近一次"帮"刷新时间
    public void putMyHelpUpdateDate(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myHelpUpdateDate", date);
        editor.commit();
    }

    public Long getMyHelpUpdateDate()
    {
        // A missing entry yields 0, boxed into the Long return value.
        return getSp().getLong("myHelpUpdateDate", 0);
    }

    //最近一次浏览"帮"页面时间
    public void putMyHelpLastPageTime(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myHelpLastPageTime", date);
        editor.commit();
    }

    public Long getMyHelpLastPageTime()
    {
        return getSp().getLong("myHelpLastPageTime", 0);
    }

    /**
     * 最近一次"援"刷新时间
     */
    public void putMyAidUpdateDate(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myAidUpdateDate", date);
        editor.commit();
    }

    public Long getMyAidUpdateDate()
    {
        return getSp().getLong("myAidUpdateDate", 0);
    }

    /**
     * 最近一次浏览"援"页面时间
     */
    public void putMyAidLastPageTime(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myAidLastPageTime", date);
        editor.commit();
    }

    public Long getMyAidLastPageTime()
    {
        return getSp().getLong("myAidLastPageTime", 0);
    }


    /**
     * pending中的"援"最后浏览页时间
     */
    public void putMyPendingAidLastPageTime(long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myPendingAidLastPageTime", date);
        editor.commit();
    }

    public long getMyPendingAidLastPageTime()
    {
        return getSp().getLong("myPendingAidLastPageTime", 0);
    }

    public Long getSquareLoadTime(LoadDataTypeDescription dataTypeDescription){
    	// Keyed by the enum constant's name, so each LoadDataTypeDescription value keeps its own
    	// timestamp; -1 marks an entry never written.
    	long time = getSp().getLong(dataTypeDescription.name(), -1);
    	// -1 is turned into null so callers can tell "never loaded" from a real time; a stored -1
    	// would also come back as null.
    	if(time == -1)
    		return null;
    	else
    		return time;
    }

    public void setSquareLoadTime(LoadDataTypeDescription dataTypeDescription, long date)
    {
        Editor editor = getSp().edit();
        editor.putLong(dataTypeDescription.name(), date);
        editor.commit();
    }

    /**
     * 首页-广场 当前tab
     */
    public int getSquareTab()
    {
        // Defaults to index 0 when no tab has been saved.
        return getSp().getInt("home_square_tab_index", 0);
    }

    public void setSquareTab(int index)
    {
        Editor editor = getSp().edit();
        editor.putInt("home_square_tab_index", index);
        editor.commit();
    }


    /**
     * 首页-我的关注ids
     *
     * 默认Ids: 1
     *
     */
    public Integer[] getMyCareIds()
    {
        // The default "1" means a fresh file yields {1}; each comma-separated part goes through
        // Integer.parseInt, so "3,5" gives {3, 5}.
        String ids = getSp().getString("home_my_care_ids", "1");
        String[] idArray = ids.split(",");
        Integer[] result = new Integer[idArray.length];
        for(int i=0; i<idArray.length; i++)
        {
            result[i] = Integer.parseInt(idArray[i]);
        }
        return result;
    }

    public void setMyCareIds(Integer[] ids)
    {
        StringBuilder result = new StringBuilder();
        if (ids != null && ids.length > 0)
        {
            for (Integer i : ids)
            {
                result.append(i).append(",");
            }
            // Drops the trailing comma, so {3, 5} is built as "3,5," and stored as "3,5".
            result.deleteCharAt(result.length() - 1);
        } else {
            // A null or empty array stores the same "1" that getMyCareIds falls back to.
            result.append("1");
        }
        setMyCareIds(result.toString());
    }

    /**
     * 保存的形式为id+","..
     * @param ids 逗号分隔的id
     */
    public void setMyCareIds(String ids)
    {
        Editor editor = getSp().edit();
        editor.putString("home_my_care_ids", ids);
        editor.commit();
    }

    public void removeAll()
	{
        // Snapshot of every stored key; all removals go into one editor and are applied together
        // by a single commit.
        Map<String,?> keys = getSp().getAll();
        Editor editor = getSp().edit();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            // Keys outside retains are dropped, including userToken, city, the login user entries
            // and every flag and timestamp.
            if (!retains.contains(entry.getKey()))
            {
                editor.remove(entry.getKey());
            }
        }

        editor.commit();
    }

    /**
     * 最近一次"活动"刷新时间
     */
    public void putMyActivityUpdateDate(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myActivityUpdateDate", date);
        editor.commit();
    }

    public Long getMyActivityUpdateDate()
    {
        return getSp().getLong("myActivityUpdateDate", 0);
    }

    /**
     * 最近一次浏览"活动"页面时间
     */
    public void putMyActivityLastPageTime(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("myActivityLastPageTime", date);
        editor.commit();
    }

    public Long getMyActivityLastPageTime()
    {
        return getSp().getLong("myActivityLastPageTime", 0);
    }

    /**NewsMessage的最后浏览页时间 */
    public void putViewNewsMessagePageTime(Long date)
    {
        Editor editor = getSp().edit();
        editor.putLong("viewNewsMessagePageTime", date);
        editor.commit();
    }

    public Long getViewNewsMessagePageTime()
    {
        return getSp().getLong("viewNewsMessagePageTime", 0);
    }

    public static final String SERVER_CONFIG = "server.config";
    public static final String SERVER_CONFIG_VERSION = "server.config.version";

    public void putServerConfig(String serverConfig)
    {
        Editor editor = getSp().edit();
        editor.putString(SERVER_CONFIG, serverConfig);
        editor.commit();
    }

    public String getServerConfigVersion()
    {
        // Empty string when no config version has been stored.
        return getSp().getString(SERVER_CONFIG_VERSION, "");
    }

    public void setServerConfigVersion(String version)
    {
        Editor editor = getSp().edit();
        editor.putString(SERVER_CONFIG_VERSION, version);
        editor.commit();
    }

    public String getServerConfig()
    {
        return getSp().getString(SERVER_CONFIG, "");
    }

    public boolean getAndClearActivityVolunteerStatusChangedFlag()
    {
        boolean v = getSp().getBoolean("act.volunteer.status.changed", false);
        if (v)
        {
            Editor editor = getSp().edit();
            editor.putBoolean("act.volunteer.status.changed", false);
            editor.commit();
        }
        return v;
    }


    public void setActivityVolunteerStatusChangedFlag(boolean modify)
    {
        Editor editor = getSp().edit();
        editor.putBoolean("act.volunteer.status.changed", modify);
        editor.commit();
    }

    /**
     * 获取并设置状态为已经查看为了能让用户查看创建活动提示的状态
     * @return 已经查看为true,未查看并设置状态为true返回false
     */
    public boolean getAndSetCreateActivityTipFlag()
    {
        // The first call stores true and returns false; each later call returns true, so the tip
        // is reported unseen once until removeAll clears the key.
        boolean v = getSp().getBoolean("act.pub.tip.show", false);
        if (!v)
        {
            Editor editor = getSp().edit();
            editor.putBoolean("act.pub.tip.show", true);
            editor.commit();
        }
        return v;
    }

    public Pair<Message.MessageFromType, Long> getChatTarget()
    {
        // -1 marks that no chat target is stored; setChatTarget saves the type beside the id.
        Long targetId = getSp().getLong("chatTargetId", -1L);
        Pair target;
        if (targetId == -1)
        {
            target = null;
        } else {
            // Falls back to CHAT when no type string is stored; valueOf needs the stored text to
            // match a MessageFromType constant name exactly.
            String targetType = getSp().getString("chatTargetType", Message.MessageFromType.CHAT.name());
            target = new Pair(Message.MessageFromType.valueOf(targetType), targetId);
        }
        return target;
    }

    public void setChatTarget(Message.MessageFromType msgFromType, Long targetId)
    {
        Editor editor = getSp().edit();
        editor.putLong("chatTargetId", targetId);
        // Passing null to putString removes the entry, so getChatTarget later reads the type as
        // CHAT.
        editor.putString("chatTargetType",
             msgFromType == null ? null : msgFromType.name());
        editor.commit();
    }

    public boolean isChatTarget(Message.MessageFromType msgFromType, Long targetId)
    {
        Pair<Message.MessageFromType, Long> target = getChatTarget();
        // Enum constants are single instances, so == compares the type; the ids are boxed Longs
        // and are compared with equals.
        return target != null && target.first == msgFromType && target.second.equals(targetId);
    }

    public String getCameraUri()
    {
        // null when no camera URI has been saved.
        return getSp().getString("cameraUri", null);
    }

    public void setCameraUri(String cameraUri)
    {
        Editor editor = getSp().edit();
        editor.putString("cameraUri", cameraUri);
        editor.commit();
    }

}
