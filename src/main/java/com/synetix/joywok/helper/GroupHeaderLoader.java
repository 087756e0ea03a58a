/*
 * Builds a group chat's avatar and title for an ImageView and an optional TextView, first from
 * local caches and then from XMPP and HTTP lookups on a background thread. The caller's thread
 * builds a LoaderTask, whose constructor paints whatever is already cached. The task then runs on
 * a pooled thread, fetches the room name and owner jids, loads each member avatar and draws it
 * onto a composite header bitmap. Progress is posted back to the views, but only while the task is
 * still the one mapped to that ImageView. TempRoom state is shared per room through an LRU cache,
 * and each room is filled by one task at a time.
 */
package com.synetix.joywok.helper;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.annotation.MainThread;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;

public class GroupHeaderLoader {
    /**
     * Maps each ImageView to the latest task started for it, so that an older task that finishes
     * late cannot overwrite the view; it is a concurrent map because the main thread and worker
     * threads both read and change it.
     */
    private static Map<ImageView,LoaderTask> sViewLoaderMap = new ConcurrentHashMap<ImageView, LoaderTask>();
    /**
     * Holds up to 50 rooms keyed by room jid, so repeated loads for the same room reuse the name,
     * jid list, header and drawn-user progress already gathered.
     */
    private static LruCache<String,TempRoom> sJidRoomCache = new LruCache<String,TempRoom>(50);
    /**
     * Uses a cached pool, which starts a new thread whenever none is idle, so loads for many rows
     * can run at the same time.
     */
    private static ExecutorService sThreadExecutor = Executors.newCachedThreadPool();

    @MainThread
    public static void loadGroupChatHeader(String roomJid,ImageView headerIV,TextView nameTV,
                                            XMPPConnection connection,boolean syncDb){
        // Returns silently on an empty jid or a missing target view, leaving the view unchanged.
        if(roomJid == null || roomJid.length()==0 || headerIV == null){
            return;
        }
        if(connection == null || !connection.isConnected()){
            Lg.e("loadGroupChatHeader/XMPPConnection is null or not connected !");
            return;
        }

        // The constructor already runs onPreExecute on this thread, so cached name and header show
        // at once, before any previous task for this view is cancelled.
        LoaderTask loaderTask = new LoaderTask(roomJid, headerIV, nameTV, connection, syncDb);

        // Cancels the previous task before the new one is registered, so that task's later
        // progress fails the binding check in onProgressUpdate.
        if(sViewLoaderMap.get(headerIV) != null){
            LoaderTask preLoader = sViewLoaderMap.get(headerIV);
            preLoader.cancel();
            sViewLoaderMap.remove(headerIV);

        }
        sViewLoaderMap.put(headerIV,loaderTask);

        sThreadExecutor.execute(loaderTask);
    }

    private static class LoaderTask implements Runnable {

        /**
         * Codes passed to publishProgress to choose which view to refresh.
         */
        private static final int PROGRESS_UPDATE_ROOM_NAME = 10;
        private static final int PROGRESS_UPDATE_ROOM_HEADER = 11;

        /**
         * Shared by every task and decoded once, as a mutable ARGB_8888 copy of the default avatar
         * drawable.
         */
        private static Bitmap sDefaultUserHeader = null;
        private boolean syncDb = false;
        private ImageView mImageView = null;
        private TextView mTextView = null;
        private org.jivesoftware.smack.XMPPConnection xmppConn = null;
        private TempRoom  mTempRoom = null;
        private Canvas mCanvas = null;
        /**
         * Volatile because cancel() runs on the caller's thread while the flag is polled on the
         * worker thread.
         */
        private volatile boolean isCancelled = false;

        public LoaderTask(String roomJid,ImageView imageView,TextView textView,XMPPConnection connection,
                          boolean syncDb) {
            // Tasks for the same room share one TempRoom instance, so what one task learns is seen
            // by the next.
            mTempRoom = sJidRoomCache.get(roomJid);
            if(mTempRoom == null){
                mTempRoom =  new TempRoom(roomJid);
                sJidRoomCache.put(roomJid,mTempRoom);
            }
            mImageView = imageView;
            mTextView = textView;
            xmppConn = connection;
            this.syncDb = syncDb;

            onPreExecute();
        }

        @Override
        public void run() {
            // Locking on the shared TempRoom lets only one task per room fill it at a time; a
            // second task waits and then finds the finished flags already set.
            synchronized (mTempRoom) {
                mTempRoom.mThread = Thread.currentThread();
                doInBackground();
            }
            // Removes the binding only when it still points at this task, so a newer task
            // registered for the same view stays bound.
            if(equals(sViewLoaderMap.get(mImageView))){
                sViewLoaderMap.remove(mImageView);
            }
        }

        public void cancel(){
            isCancelled = true;
            // Removes whatever task is mapped to the view, not only this one; the loader calls it
            // before putting the new task.
            if(sViewLoaderMap.get(mImageView) != null){
                sViewLoaderMap.remove(mImageView);
            }
        }

        /**
         * Runs on the thread that built the task, so it must use only local caches and the
         * database, never the network.
         */
        protected void onPreExecute(){
            if(mTempRoom.userJidList == null || mTempRoom.userJidList.size()==0){
                // Reads member jids saved under the room jid plus "/group_uids" by an earlier
                // load.
                List<String> uids = getCachedGroupUjids(mTempRoom.roomJid);
                if(uids != null && uids.size() > 0){
                    mTempRoom.userJidList = uids;
                }
            }
            // With syncDb, the contact row wins: its ContactAvatar column holds the
            // space-separated member jids and replaces any list found above, even with null when
            // the column is blank.
            if(syncDb && (!mTempRoom.finishLoadName || !mTempRoom.finishLoadHeader)){
                //load name and uids from cached data
                String avatar;
                JWDBHelper jwdb = JWDBHelper.shareDBHelper();
                if(jwdb != null){
                    ContentValues roomValues = jwdb.getContact(mTempRoom.roomJid);
                    if(roomValues != null){
                        mTempRoom.roomName = roomValues.getAsString("ContactName");
                        mTempRoom.finishLoadName = !TextUtils.isEmpty(mTempRoom.roomName);
                        avatar = roomValues.getAsString("ContactAvatar");
                        mTempRoom.userJidList = getUserJidListFromGroupContactAvatar(avatar);
                    }
                }
            }
            if(mTempRoom.roomHeader == null && mTempRoom.userJidList != null && mTempRoom.userJidList.size() > 0){
                mTempRoom.roomHeader = getCachedGroupHeader_old(mTempRoom.userJidList);
                if(mTempRoom.roomHeader != null){
                    // Decoded bitmaps are immutable by default, so a mutable ARGB_8888 copy is
                    // kept for later drawing.
                    mTempRoom.roomHeader = mTempRoom.roomHeader.copy(Bitmap.Config.ARGB_8888,true);
                }
                // A header found in the cache counts as done, so doInBackground skips image
                // loading when the name is also done.
                mTempRoom.finishLoadHeader = mTempRoom.roomHeader != null;
            }

            if(!isCancelled){
                if(mTextView != null){
                    if(!TextUtils.isEmpty(mTempRoom.roomName)){
                        mTextView.setText(mTempRoom.roomName);
                    }else{
                        // Falls back to the localized generic group-chat label when no room name
                        // is known yet.
                        String gchat = mTextView.getResources().getString(R.string.chat_group_chat);
                        mTextView.setText(gchat);
                    }
                }

                if(mTempRoom.roomHeader != null){
                    mImageView.setImageBitmap(mTempRoom.roomHeader);
                }else{
                    mImageView.setImageResource(R.drawable.group_default_avatar);
                }
            }
        }

        /**
         * Runs on the worker thread and is called directly, not through AsyncTask; the return
         * value is always null.
         */
        protected Void doInBackground(){
            if(isCancelled){
                return null;
            }
            // Both name and header already loaded means there is nothing to fetch.
            if(  mTempRoom.finishLoadHeader && mTempRoom.finishLoadName ){
                return null;
            }
            XMPPConnection con = xmppConn;
            MultiUserChatManager mucMgr = MultiUserChatManager.getInstanceFor(con);
            MultiUserChat mulUserChat = mucMgr.getMultiUserChat(mTempRoom.roomJid);
            if(mulUserChat == null){
                Lg.e("GroupHeaderLoader/obtain MultiUserChat failed/roomJid="+mTempRoom.roomJid);
                return null;
            }

            //获取群名称
            if(mTextView != null){
                // The name is only fetched when a TextView was given to show it.
                if(!mTempRoom.finishLoadName){
                    boolean isFind = obtainGroupRoomNameFromXmpp(mulUserChat);
                    if(isFind){
                        if(isCancelled){
                            return null;
                        }
                        publishProgress(PROGRESS_UPDATE_ROOM_NAME);
                    }
                }

            }
            // Asks XMPP for the room owners only when neither cache nor database gave members;
            // failure ends the load with the default or cached image still shown.
            if(mTempRoom.userJidList == null || mTempRoom.userJidList.size() == 0){
                boolean boo = obtainGroupUsersJidListFromXmpp(mulUserChat);
                if(!boo){
                    Lg.e("GroupHeaderLoader/obtain Group member jids failed via XMPP/roomJid="+mTempRoom.roomJid);
                    return null;
                }
                saveGroupUjidsToCache(mTempRoom.roomJid,mTempRoom.userJidList);
            }


            // Writes the member list back to the room's contact row so the next onPreExecute with
            // syncDb can read it.
            if(syncDb){
                updateGroupAvatarWithUsersJid(mTempRoom.userJidList);
            }

            if(isCancelled){
                return null;
            }

            //计算小图的位置
            if(mTempRoom.mSmallImagMetaList.size() == 0){
                // Computes the small-image slots once per room; they stay in TempRoom for later
                // tasks.
                mTempRoom.prepareSmallBmpPoints();
            }

            // 准备需要的基本环境
            mCanvas = mTempRoom.prepareCanvas(getDefaultUserHeader());
            //发布头像更新进度
            publishProgress(PROGRESS_UPDATE_ROOM_HEADER);

            // Only members not yet drawn are loaded, so a load cut off earlier resumes where it
            // stopped.
            if(mTempRoom.drawedUsersList.size() < mTempRoom.mSmallImagMetaList.size()){
                doLoadSmallImages();
            }

            if(mTempRoom.drawedUsersList.size() == 0){
                Lg.e("GroupHeaderLoader/obtain Group members failed/roomJid="+mTempRoom.roomJid);
            }

            return null;
        }

        /**
         * Walks members in list order, draws each new avatar into its slot and publishes after
         * every one, so the header fills in step by step.
         */
        protected Void doLoadSmallImages(){
            int loadUserImgFailCount=0;
            for(String userJid : mTempRoom.userJidList){
                if(isCancelled){
                    return null;
                }
                boolean hasDraw = false;
                // Linear search by jid, because drawn users are kept as TempUser objects rather
                // than jids.
                for(TempUser tUser :mTempRoom.drawedUsersList){
                    if(tUser.jid.equals(userJid)){
                        hasDraw = true;
                        break;
                    }
                }
                if(hasDraw){
                    continue;
                }
                TempUser user = obtainGroupUserByJid(userJid);
                if(user != null){
                    // While no real room name exists, a provisional name is built from the first
                    // three members; it is rebuilt while at most three avatars are drawn, so
                    // later-resolved names can still show.
                    if(mTextView != null && !mTempRoom.finishLoadName  && mTempRoom.drawedUsersList.size() <= 3){
                        splicGroupRoomNameFromUserList();
                        if(isCancelled){
                            return null;
                        }
                        publishProgress(PROGRESS_UPDATE_ROOM_NAME);
                    }

                    // 读取用户头像，并进行绘制
                    Bitmap smallImg = loadBitmapOfUserAndDraw(user);
                    if(smallImg != null){
                        if(isCancelled){
                            return null;
                        }
                        // A member with no slot (for example, one beyond the slot count) is not
                        // drawn and not counted as a failure.
                        Point smallPoint = mTempRoom.getSmallImgLocationByJid(user.jid);
                        if(smallPoint != null){
                            mTempRoom.drawSmallAvatar(mCanvas, smallImg, smallPoint, mTempRoom.smallHeaderWidth);
                            mTempRoom.drawedUsersList.add(user);
                            //发布头像更新进度
                            publishProgress(PROGRESS_UPDATE_ROOM_HEADER);
                        }
                    }else{
                        loadUserImgFailCount++;
                        Lg.e("GroupHeaderLoader/load User image failed/userJid="+userJid);
                    }
                }else{
                    Lg.e("GroupHeaderLoader/obtain Group member User failed/userJid="+userJid);
                }
                // Stops as soon as every slot is filled, so large rooms do not load avatars that
                // will not be shown.
                if(mTempRoom.drawedUsersList.size() == mTempRoom.mSmallImagMetaList.size()){
                    break;
                }
            }
            int loadSize = mTempRoom.drawedUsersList.size();
            // The composite is cached and marked done only when failures are at most a third of
            // the drawn count, using integer division: 9 drawn with 3 failed gives 3 <= 3 and
            // saves; 2 drawn with 1 failed gives 1 <= 0 and leaves the header to be retried next
            // time. Members whose user record could not be found are not counted.
            if(loadUserImgFailCount <= (loadSize/3)){
                saveGroupHeaderToCache();
                mTempRoom.finishLoadHeader = true;
            }
            return null;
        }

        /**
         * Runs synchronously on the worker thread; the actual view changes are posted to the UI
         * thread in onProgressUpdate.
         */
        private void publishProgress(int value){
            onProgressUpdate(value);
        }

        protected void onProgressUpdate(Integer... values) {
            // Compares against the map entry, so updates from a cancelled or replaced task are
            // dropped.
            if(!equals(sViewLoaderMap.get(mImageView))){
                // if the imageview does not bind to this LoaderTask ,ignore it.
                Lg.w("GroupHeaderLoader/the imageview did not bind to this loader/"+String.valueOf(sViewLoaderMap.get(mImageView)));
                return;
            }

            switch (values[0]) {
                case PROGRESS_UPDATE_ROOM_NAME:
                    if(mTextView != null){
                        mTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted Runnable reads roomName when it runs, so it shows the
                                // latest value at that time, not the value at publish time.
                                mTextView.setText(mTempRoom.roomName);
                            }
                        });
                    }
                    break;
                case PROGRESS_UPDATE_ROOM_HEADER:
                    mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setImageBitmap(mTempRoom.roomHeader);
                        }
                    });
                    break;
                default:
                    break;
            }
        }



        /**
         * Only returns the decoded avatar and draws nothing; the caller draws it. It tries the
         * data cache keyed by the avatar path first, then downloads the full URL and caches the
         * downloaded bytes under that same path.
         */
        private Bitmap loadBitmapOfUserAndDraw(TempUser user){
            Bitmap smallImg = null;
            if(user.avatar != null && user.avatar.trim().length() > 0){
                byte[] avatarBytes = JWDataHelper.shareDataHelper().getCacheItem(user.avatar);
                if(avatarBytes != null){
                    smallImg = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                }
            }
            if(smallImg == null){
                String fullImgUrl = JWDataHelper.shareDataHelper().getFullUrl(user.avatar);
                byte[] imgData = downloadBitmap(fullImgUrl);
                if(imgData != null && imgData.length != 0){
                    smallImg = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    JWDataHelper.shareDataHelper().addCacheItem(user.avatar, imgData);
                }else{
                    Lg.e("GroupHeaderLoader/download User header failed/userJid="+user.jid+"/url="+fullImgUrl);
                }
            }
            return smallImg;
        }

        /**
         * PNG is lossless, so the quality argument 100 has no effect; the key comes from the
         * current member list.
         */
        private void saveGroupHeaderToCache(){
            //compress and save to cache
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mTempRoom.roomHeader.compress(Bitmap.CompressFormat.PNG, 100, stream);
            //将bitmap转为byte[]
            byte[] headerData = stream.toByteArray();
            //将头像保存到cache
            setGroupHeaderToCache_old(mTempRoom.userJidList, headerData);
        }

        /**
         *  获取默认用户头像，首次使用时从资源中加载并缓存。
         *
         * @return
         */
        private Bitmap getDefaultUserHeader(){
            if(sDefaultUserHeader == null){
                // Uses the view's resources on first use; the copy is mutable so it can be drawn
                // on.
                sDefaultUserHeader = BitmapFactory.decodeResource(mImageView.getResources(),R.drawable.default_avatar)
                        .copy(Bitmap.Config.ARGB_8888, true);
            }
            return sDefaultUserHeader;
        }

        /**
         * Joins the names of the first up to three members with the ideographic comma: names "Li",
         * "Wang" and a member with no name give "Li、Wang". Each lookup may go to the network, and
         * the room name is left unchanged if no name is found.
         */
        private void splicGroupRoomNameFromUserList(){
            int size = mTempRoom.userJidList.size();
            int count = (size>3)?3:size;
            if(count>0){
                StringBuffer sb = new StringBuffer();
                for(int i=0;i<count;i++){
                    TempUser member = obtainGroupUserByJid(mTempRoom.userJidList.get(i));
                    if(member == null || member.name == null){
                        continue;
                    }
                    if(sb.length() > 0){
                        sb.append("、");
                    }
                    sb.append(member.name);
                }
                if(sb.length() > 0){
                    mTempRoom.roomName = sb.toString();
                }
            }
        }

        /**
         * Looks up a user in three tiers: database contact, then the JSON temp cache, then an HTTP
         * request; only a result from HTTP is written to the temp cache.
         */
        private TempUser obtainGroupUserByJid(String userJid){
            //获取user
            TempUser user = getCachedUserByJid_old(userJid);
            if(user == null){
                user = getCachedUserByJid_temp(userJid);
                if(user == null){
                    user = requestUserByJid(userJid);
                    if(user != null){
                        saveUserToCache_temp(user);
                    }
                }
            }
            return user;
        }

        private TempUser getCachedUserByJid_temp(String jid){
            TempUser user = null;
            // Temp-cache entries are Gson JSON under "TempUser/" plus the jid, the same key
            // saveUserToCache_temp writes.
            String key = "TempUser/"+jid;

            byte[] byteData = JWDataHelper.shareDataHelper().getCacheItem(key);
            if(byteData != null && byteData.length > 0){
                String jsonStr = new String(byteData);
                user = new Gson().fromJson(jsonStr, TempUser.class);
            }
            return user;
        }

        private void saveUserToCache_temp(TempUser user){
            String key = "TempUser/"+user.jid;
            String jsonStr = new Gson().toJson(user);
            JWDataHelper.shareDataHelper().addCacheItem(key, jsonStr.getBytes());
        }

        /**
         * The jid must contain "@", since the user id sent to the API is the part before it.
         * SyncHttpClient runs the handler before get() returns, so resultUser is filled in when
         * the name check below runs.
         */
        private TempUser requestUserByJid(final String jid) {
            TempUser user = new TempUser();
            user.jid = jid;
            //userUrl
            String uid = jid.substring(0, jid.indexOf("@"));
            String userUrl = "/api2/users/userbase?id=" + uid;
            String fullUrl = JWDataHelper.shareDataHelper().getFullUrl(userUrl);
            SyncHttpClient client = new SyncHttpClient();
            // For https URLs with Config.IGNORE_HTTPS_SSL_CHECK set, the client uses
            // MySSLSocketFactory's fixed socket factory instead of the default.
            if (fullUrl.startsWith("https") && Config.IGNORE_HTTPS_SSL_CHECK) {
                cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory sslSocketFactory= MySSLSocketFactory.getFixedSocketFactory();
                client.setSSLSocketFactory(sslSocketFactory);
            }
            final TempUser resultUser = user;
            //return synchronized request data
            client.get(fullUrl, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Lg.e("GroupHeaderLoader/request user/onFailure/ujid="+jid);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        //"/api2/users/userbase"
                        JSONObject jmUserDetail = new JSONObject(responseString).optJSONObject("JMUserDetail");
                        if (jmUserDetail != null) {
                            // optString returns "" for a missing key, so once JMUserDetail is
                            // present the name is non-null and the user is returned even without a
                            // name.
                            resultUser.name = jmUserDetail.optString("name");
                            JSONObject avatarObj = jmUserDetail.optJSONObject("avatar");
                            if (avatarObj != null) {
                                resultUser.avatar = avatarObj.optString("avatar_s");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            //return Object
            if (user.name == null) {
                user = null;
            }
            return user;
        }

        private byte[] downloadBitmap(String urlStr) {
            byte[] bitmapData = null;
            //basic download logic
            URL url = null;
            try {
                url = new URL(urlStr);
                InputStream is = url.openStream();
                // Decodes and re-encodes as PNG, so the cached bytes are PNG whatever the server
                // sent; undecodable data or an IOException gives null.
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    //将bitmap转为byte[]
                    bitmapData = stream.toByteArray();
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmapData;
        }

        /**
         * 从本地数据库获取基本数据
         *
         * @param jid
         * @return
         */
        private TempUser getCachedUserByJid_old(String jid) {
            TempUser user = null;
            JWDBHelper jwdb = JWDBHelper.shareDBHelper();
            if(jwdb != null){
                ContentValues userValues = jwdb.getContact(jid);
                if (userValues != null) {
                    String name = userValues.getAsString("ContactName");
                    String avatar =userValues.getAsString("ContactAvatar");
                    // A contact without a name is treated as not found, so the lookup falls
                    // through to the temp cache or network.
                    if(name != null && name.length() > 0){
                        user = new TempUser();
                        user.jid = jid;
                        user.name = name;
                        user.avatar = avatar;
                    }
                }
            }
            return user;
        }

        private boolean obtainGroupUsersJidListFromXmpp(MultiUserChat mulUserChat){
            boolean success = false;
            try {
                // Takes only the room owners as members, not all occupants.
                List<Affiliate> affilist = mulUserChat.getOwners();
                if(affilist != null && affilist.size() > 0){
                    mTempRoom.userJidList = new ArrayList<String>();
                    Iterator<Affiliate> iterator = affilist.iterator();
                    while (iterator.hasNext()) {
                        Affiliate affi = iterator.next();
                        String userJid = affi.getJid();
                        mTempRoom.userJidList.add(userJid);
                    }
                    // Sorting keeps the order stable between loads, and the order decides both the
                    // header cache key and which members are drawn.
                    Collections.sort(mTempRoom.userJidList);
                    if(mTempRoom.userJidList.size()>0){
                        success = true;
                    }else{
                        success = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        private boolean obtainGroupRoomNameFromXmpp(MultiUserChat mulUserChat){
            boolean found = true;
            try {
                String nickname = mulUserChat.getReservedNickname();
                if(nickname != null && !mTempRoom.roomJid.startsWith(nickname+"@")){
                    mTempRoom.roomName = nickname;
                    mTempRoom.finishLoadName = true;
                    return found;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        private List<String> getUserJidListFromGroupContactAvatar(String contactAvatar){
            if(contactAvatar != null && contactAvatar.trim().length() > 0){
                // Splits on single spaces: "a@h b@h" gives [a@h, b@h]; this is the inverse of
                // generateGroupAvatarStr.
                String[] members = contactAvatar.split(" ");
                if(members != null && members.length > 0){
                    List<String> list = new ArrayList<String>();
                    for (String user : members) {
                        list.add(user);
                    }
                    return list;
                }
            }
            return null;
        }

        /**
         * 根据ujids 获取群头像
         *
         * @param userJidList
         * @return
         */
        private Bitmap getCachedGroupHeader_old(List<String> userJidList){
            Bitmap result = null;
            // An empty key, from an empty member list, skips the cache lookup.
            String avatarCacheKey = getGroupHeaderCacheKey(userJidList);
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            if(avatarCacheKey.length() > 0 && helper != null){
                byte[] imageData = helper.getCacheItem(avatarCacheKey);
                if (imageData != null && imageData.length > 0) {
                    result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                }
            }
            return result;
        }

        /**
         * 根据ujids 保存群头像到缓存中
         *
         * @param userJidList
         * @param headerData
         */
        private void setGroupHeaderToCache_old(List<String> userJidList, byte[] headerData){
            String avatarCacheKey = getGroupHeaderCacheKey(userJidList);
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            if(avatarCacheKey.length() > 0 && helper != null){
                helper.addCacheItem(avatarCacheKey , headerData);
            }
        }


        private List<String> getCachedGroupUjids(String gjid){
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            byte[] data = helper.getCacheItem(gjid+"/group_uids");
            List<String> ujidsList = null;
            if(data != null && data.length > 0){
                String ujidsJson = new String(data);
                Type listType = new TypeToken<List<String>>(){}.getType();
                ujidsList = new Gson().fromJson(ujidsJson,listType);
            }
            return ujidsList;
        }

        private void saveGroupUjidsToCache(String gjid,List<String> ujids){
            String ujidsJson = new Gson().toJson(ujids);
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // Stored as Gson JSON under the room jid plus "/group_uids", the key
            // getCachedGroupUjids reads.
            helper.addCacheItem(gjid + "/group_uids", ujidsJson.getBytes());
        }

        /**
         * Concatenates, with no separator, the part before "@" of at most the first nine jids:
         * ["12@h", "7@h"] gives "127". Each jid must contain "@", and an empty list gives "".
         */
        private String getGroupHeaderCacheKey(List<String> userJidList){
            String avatarCacheKey = "";
            int size = userJidList.size();
            for (int i = 0; i < size; i++) {
                if (i == 9) {
                    break;
                }
                String jid = userJidList.get(i);
                int index = jid.indexOf("@");
                String id = jid.substring(0, index);
                avatarCacheKey += id;
            }
            return avatarCacheKey;
        }

        private void updateGroupAvatarWithUsersJid(List<String> userJidList){
            JWDBHelper jwdb = JWDBHelper.shareDBHelper();
            if (jwdb != null) {
                // Only an existing contact row is updated; no row is created for an unknown room.
                ContentValues roomValues = jwdb.getContact(mTempRoom.roomJid);
                if(roomValues != null){
                    String avatar = generateGroupAvatarStr(userJidList);
                    roomValues.put("ContactAvatar",avatar);
                    jwdb.updateContactInfo(roomValues, false);
                }
            }

        }

        /**
         * Joins jids with single spaces for the ContactAvatar column and returns null for a null
         * or empty list.
         */
        private String generateGroupAvatarStr(List<String> userJidList){
            String s = null;
            if(userJidList != null && userJidList.size() > 0){
                int size = userJidList.size();
                StringBuffer sb = new StringBuffer(userJidList.get(0));
                for(int i=1;i<size;i++){
                    sb.append(" ").append(userJidList.get(i));
                }
                s = sb.toString();
            }
            return s;
        }

    }
}
