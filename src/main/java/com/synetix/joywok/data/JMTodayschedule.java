package com.synetix.joywok.data;

import java.io.Serializable;

/**
 * 首页/应用 Todays' Schedule显示
 */
public class JMTodayschedule extends JMData {
    /**
     * The time fields default to 0 when they are missing.
     */
    public String id = null ;//sting
    public String app_id = null ;//(string, optional),  关联app_id
    public String app_type = null ;// (string, optional): 关联app type
    public Content content = null ;//Schedule内容
    public long started_at = 0 ;// 开始时间
    public long end_at = 0 ;// 结束时间
    public long updated_at = 0 ;// 更新时间
    public JMUser user_info = null ;//object, optional) 关联user_id

    /**
     * Content is Serializable on its own, so it can travel with the outer object.
     */
    public static class Content implements Serializable {
        public String name = null ;// (string, optional): 日程名称
        public String color = null ;//  (string, optional),日程颜色
        public String day_flag = null ;// 日期
    }
}
