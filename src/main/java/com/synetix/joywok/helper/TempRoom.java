package com.synetix.joywok.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group chat room while GroupHeaderLoader builds its avatar: the member avatars are drawn into a
 * grid of small squares (at most 9) on one square bitmap.
 */
public class TempRoom {

    /** side of the room avatar in pixels */
    public static final int HEADER_SIZE = 150;
    /** at most this many members are drawn */
    public static final int MAX_SMALL_IMAGES = 9;
    private static final int GAP = 4;

    public String roomJid;
    public String roomName;
    public Bitmap roomHeader;
    public List<String> userJidList;
    public boolean finishLoadName = false;
    public boolean finishLoadHeader = false;
    public Thread mThread;
    /** top-left corner of each small avatar, in the order of userJidList */
    public List<Point> mSmallImagMetaList = Collections.synchronizedList(new ArrayList<Point>());
    public List<TempUser> drawedUsersList = Collections.synchronizedList(new ArrayList<TempUser>());
    public int smallHeaderWidth;

    public TempRoom(String roomJid) {
        this.roomJid = roomJid;
    }

    /**
     * Lays out one square per member (1, 2x2 or 3x3 grid), centring a short last row.
     */
    public void prepareSmallBmpPoints() {
        mSmallImagMetaList.clear();
        int count = userJidList == null ? 0 : userJidList.size();
        if (count > MAX_SMALL_IMAGES) {
            count = MAX_SMALL_IMAGES;
        }
        if (count == 0) {
            return;
        }
        int columns = count == 1 ? 1 : (count <= 4 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        smallHeaderWidth = (HEADER_SIZE - (columns + 1) * GAP) / columns;
        int top = (HEADER_SIZE - rows * smallHeaderWidth - (rows - 1) * GAP) / 2;
        int index = 0;
        for (int r = 0; r < rows; r++) {
            int inRow = Math.min(columns, count - index);
            int left = (HEADER_SIZE - inRow * smallHeaderWidth - (inRow - 1) * GAP) / 2;
            for (int c = 0; c < inRow; c++) {
                mSmallImagMetaList.add(new Point(left + c * (smallHeaderWidth + GAP),
                        top + r * (smallHeaderWidth + GAP)));
                index++;
            }
        }
    }

    /**
     * Returns a canvas on the room avatar. A new avatar gets a grey background and the default
     * user picture in every square; an avatar that already exists is kept as it is.
     */
    public Canvas prepareCanvas(Bitmap defaultHeader) {
        if (roomHeader == null || !roomHeader.isMutable()) {
            roomHeader = Bitmap.createBitmap(HEADER_SIZE, HEADER_SIZE, Bitmap.Config.ARGB_8888);
            drawedUsersList.clear();
            Canvas canvas = new Canvas(roomHeader);
            canvas.drawColor(Color.rgb(0xDD, 0xDD, 0xDD));
            if (defaultHeader != null) {
                synchronized (mSmallImagMetaList) {
                    for (Point p : mSmallImagMetaList) {
                        drawSmallAvatar(canvas, defaultHeader, p, smallHeaderWidth);
                    }
                }
            }
            return canvas;
        }
        return new Canvas(roomHeader);
    }

    /**
     * Position of the member's square, or null when the member is not among the first ones drawn.
     */
    public Point getSmallImgLocationByJid(String jid) {
        if (userJidList == null || jid == null) {
            return null;
        }
        int index = userJidList.indexOf(jid);
        if (index < 0 || index >= mSmallImagMetaList.size()) {
            return null;
        }
        return mSmallImagMetaList.get(index);
    }

    public void drawSmallAvatar(Canvas canvas, Bitmap avatar, Point point, int width) {
        if (canvas == null || avatar == null || point == null) {
            return;
        }
        Rect src = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
        Rect dst = new Rect(point.x, point.y, point.x + width, point.y + width);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        synchronized (this) {
            canvas.drawBitmap(avatar, src, dst, paint);
        }
    }
}
