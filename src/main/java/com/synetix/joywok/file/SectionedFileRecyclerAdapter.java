/*
 * Feeds a sectioned RecyclerView with file sections, each a title plus a list of attachments, and
 * draws each attachment either as a list row or as a grid cell whose layout depends on whether its
 * type enum is 4 (folder). Callers load sections with setData, pick list or grid with
 * setLayoutStyle and size grid cells with setGridItemWidth; the base class then asks for counts,
 * view types and bindings by section and position. Taps and long presses go through a per-item
 * listener to the FileFolderClickListener, split into folder and file callbacks. The adapter
 * registers itself on the default EventBus when built, so onDestroy must be called to unregister
 * it.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.events.ChangeFileLayoutManagerEvent;
import com.synetix.joywok.events.ChangeFileSectionIconEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The third type parameter is the footer holder type; no footer is ever shown because
 * hasFooterInSection always returns false.
 */
public class SectionedFileRecyclerAdapter extends SectionedRecyclerViewAdapter_jw<HeaderViewHolder, FileRecyclerViewHolder, RecyclerView.ViewHolder> {
    /**
     * Section order here is display order; the section index passed in by the base class indexes
     * straight into this list.
     */
    private List<FileSection> mData = new ArrayList<>();
    /**
     * Pixel size applied to both width and height of grid cells and their images; it stays 0 until
     * setGridItemWidth is called.
     */
    private int gridImageWidth;
    /**
     * View types returned by getSectionItemViewType and read back in onCreateItemViewHolder to
     * choose the inflated layout.
     */
    private final int ITEM_TYPE_GRID_DIR = 11;
    private final int ITEM_TYPE_GRID_FILE = 12;
    private final int ITEM_TYPE_LIST_FILE = 13;
    /**
     * Decides which item layouts are used; the separate isShowAsList flag only affects the toggle
     * icon in the search header.
     */
    private boolean showAsList = false;
    private Context mContext = null;
    private JWDataHelper jwDataHelper = null;
    private FileFolderClickListener mFileFolderClickListener = null;
    /**
     * Formatted into the search header text together with mSearch.
     */
    public int total_num = 0; //搜索的总数；
    private boolean isShowAsList = false;//true是列表状态 false是表格状态；
    private EventBus bus;//事件
    /**
     * When true, every section gets a header and the headers show the search message instead of
     * the section title.
     */
    public boolean isSearch;
    public String mSearch ;//搜索关键词；

    public interface FileFolderClickListener {
        void onClickFolder(final View view, final JMAttachment folderInfo);

        void onClickFile(final View view, final JMAttachment fileInfo);

        void onLongClickFolder(final View view, final JMAttachment folderInfo);

        void onLongClickFile(final View view, final JMAttachment fileInfo);
    }

    public SectionedFileRecyclerAdapter(Context context) {
        super();
        mContext = context;
        jwDataHelper = JWDataHelper.shareDataHelper();
        bus = EventBus.getDefault();
        // Registration happens here, so every instance must be paired with an onDestroy call.
        bus.register(this);
        Lg.i("Event--->Adapter_register");
    }

    public void setFileFolderClickListener(final FileFolderClickListener ffListener) {
        mFileFolderClickListener = ffListener;
    }
    //事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(ChangeFileSectionIconEvent event){
        Lg.i("Event--->icon");
        // Only stores the flag; the header icon changes the next time the header is bound, because
        // no notify call is made here.
        isShowAsList = event.isList;
    }

    public void onDestroy(){
        if (bus != null) {
            bus.unregister(this);
        }
    }

    public void setGridItemWidth(int gridItemWidth) {
        gridImageWidth = gridItemWidth;
    }

    public void setLayoutStyle(boolean showAsList) {
        // Only an actual change triggers a full rebind, since view types depend on showAsList and
        // existing holders were built for the old layout.
        boolean changed = this.showAsList != showAsList;
        this.showAsList = showAsList;

        if (changed)
            notifyDataSetChanged();
    }

    public void setData(List<FileSection> datas) {
        // The caller's list is not kept; its elements are copied into mData, so later changes to
        // that list do not reach the adapter.
        mData.clear();
        mData.addAll(datas);
        notifyDataSetChanged();
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Scans sections in order for one holding an attachment whose id equals attach.id, then calls
     * remove(attach) on that section's list and refreshes; later sections are not searched, and
     * nothing happens when no id matches.
     */
    public void removeAttachment(JMAttachment attach) {
        for (FileSection fs : mData) {
            if (fs.attachments != null) {
                boolean findMatchedId = false;
                for (JMAttachment atta : fs.attachments) {
                    if (atta.id.equals(attach.id)) {
                        findMatchedId = true;
                        break;
                    }
                }
                if (findMatchedId) {
                    fs.attachments.remove(attach);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    protected int getSectionCount() {
        return mData.size();
    }

    @Override
    protected int getItemCountForSection(int section) {

        List<JMAttachment> files = mData.get(section).attachments;
        // A section with null attachments counts as zero items, so getItemFile is never asked for
        // a position in it.
        return files != null ? files.size() : 0;
    }

    @Override
    protected boolean hasHeaderInSection(int section) {
        // Example: outside search, one section gives no header while two sections give a header on
        // each; in search mode every section has one.
        return isSearch || mData.size() != 1;//非搜索且只有一个分组时不显示标题
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    @Override
    protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View header = View.inflate(mContext, R.layout.file_section, null);
        return new HeaderViewHolder(header);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected int getSectionItemViewType(int section, int position) {
        int itemViewType = 0;
        // In list mode all rows share one type; in grid mode folders and other files get different
        // layouts.
        if (showAsList) {
            itemViewType = ITEM_TYPE_LIST_FILE;
        } else {
            JMAttachment file = getItemFile(section, position);
            // 4: folder
            if (file.getFile_type_enum() == 4) {
                itemViewType = ITEM_TYPE_GRID_DIR;
            } else {
                itemViewType = ITEM_TYPE_GRID_FILE;
            }
        }
        return itemViewType;
    }

    @Override
    protected FileRecyclerViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Any type other than list or grid folder falls back to the grid file layout.
        if (viewType == ITEM_TYPE_LIST_FILE) {
            view = LayoutInflater.from(mContext).inflate(R.layout.file_list_file, parent, false);
        } else if (viewType == ITEM_TYPE_GRID_DIR) {
            view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_directory, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_file, parent, false);
        }

        return new FileRecyclerViewHolder(view);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
        FileSection fs = mData.get(section);
        // An empty title leaves the header text unchanged.
        if (!TextUtils.isEmpty(fs.title)) {
            holder.textView.setText(fs.title);
        }

        // In search mode the title is replaced by the search message, whose format gets total_num
        // as a string (e.g. "12") and mSearch, in that order.
        if(isSearch){
            String s = mContext.getResources().getString(R.string.app_search_file_msg);
            s = String.format(s,""+total_num,mSearch);
            holder.textView.setText(s);
            // Only the first section shows the layout toggle; the click just posts
            // ChangeFileLayoutManagerEvent for another subscriber to act on.
            if (section == 0){
                Lg.i("Event----->bindSection");
                holder.changeManager.setVisibility(View.VISIBLE);
                holder.changeManager.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bus.post(new ChangeFileLayoutManagerEvent());
                    }
                });
                // The icon shows the mode a tap would switch to: grid icon while showing a list,
                // list icon while showing a grid.
                if (isShowAsList) {
                    Lg.i("Event----->AAA");
                    holder.changeManager.setImageResource(R.drawable.file_section_grid_icon);
                } else {
                    Lg.i("Event----->BBB");
                    holder.changeManager.setImageResource(R.drawable.file_section_list_icon);
                }
            } else {
                // Hidden for other sections because a recycled header may have been showing
                // section 0's button.
                holder.changeManager.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    protected void onBindItemViewHolder(final FileRecyclerViewHolder holder, int section, int position) {
        final JMAttachment file = getItemFile(section, position);

        // A non-null ext_name marks a file: name "report" with ext "pdf" gives "report.pdf" and
        // hides the count. Otherwise the count shows abs(file_count), so -3 is shown as "3"
        // followed by the clear_tow string.
        if (file.ext_name != null) {
            holder.title.setText(file.name + "." + file.ext_name);
            if (holder.number != null)
                holder.number.setVisibility(View.GONE);
        } else {
            holder.title.setText(file.name);
            if (holder.number != null) {
                int x = Math.abs(file.file_count);
                holder.number.setText(x+" " + mContext.getResources().getString(R.string.clear_tow));
                holder.number.setVisibility(View.VISIBLE);
            }
        }
        // Recycled holders may still show the previous item's play icon, badge or image, so these
        // are reset before binding.
        if (holder.playVideoIcon != null)
            holder.playVideoIcon.setVisibility(View.GONE);
        if (holder.gridIcon != null)
            holder.gridIcon.setImageBitmap(null);
        if (holder.image != null)
            holder.image.setImageBitmap(null);


        // Only holders whose layout has an icon view take this path; types 4 and 1 wrap their
        // content, while all other types get a 40dp square converted to pixels.
        if (holder.icon != null) {
            holder.icon.setImageResource(R.drawable.default_img);
            ViewGroup.LayoutParams layoutParams = null;
            int iconWidth = DeviceUtil.dip2px(mContext,40);
            if (file.getFile_type_enum() == 4) {
                jwDataHelper.setImageToView("", holder.icon, R.drawable.folder);

                layoutParams = holder.icon.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            } else if (file.getFile_type_enum() == 0) {
                layoutParams = holder.icon.getLayoutParams();
                layoutParams.height = iconWidth;
                layoutParams.width = iconWidth;
            }else if (file.getFile_type_enum() == 1) {

                layoutParams = holder.icon.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }  else {
                layoutParams = holder.icon.getLayoutParams();
                layoutParams.height = iconWidth;
                layoutParams.width = iconWidth;
            }

            // Folders get two title lines, all other types four.
            if (file.getFile_type_enum() == 4) {
                holder.title.setMaxLines(2);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                holder.title.setMaxLines(4);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.title.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout l = holder.title.getLayout();
                        if (l != null) {
                            l.getLineCount();
                        }
                    }
                });
            }
        }



        // Non-folders get their preview or placeholder next; folders keep the folder drawable set
        // above.
        if (file.getFile_type_enum() != 4) {
            setFileItemView(holder, file);
        }

        // The item is kept as the view tag, and one listener object serves both click and long
        // click.
        holder.view.setTag(file);
        MyItemListener itemListener = new MyItemListener(file);
        holder.view.setOnLongClickListener(itemListener);
        holder.view.setOnClickListener(itemListener);
    }

    /**
     * The icon branch comes first, so a holder that has an icon view never gets the grid sizing or
     * type badge below.
     */
    private void setFileItemView(final FileRecyclerViewHolder holder, JMAttachment file) {

        if (holder.icon != null) {
            // A preview URL wins; without one, type 2 gets a fixed drawable and other types load
            // the unknown-file placeholder through an empty URL.
            if (file.preview != null) {
                jwDataHelper.setImageToView(file.preview.url, holder.icon, R.drawable.default_img);
            } else if (file.getFile_type_enum() == 2){
                holder.icon.setImageResource(R.drawable.mp3_bg_3);
            } else {
                jwDataHelper.setImageToView("", holder.icon, R.drawable.file_not_know_icon_r);
            }

        } else if (holder.image != null) {

            // Both the cell root and its image are forced to a square of gridImageWidth pixels.
            ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
            layoutParams.height = gridImageWidth;
            layoutParams.width = gridImageWidth;

            layoutParams = holder.image.getLayoutParams();
            layoutParams.height = gridImageWidth;
            layoutParams.width = gridImageWidth;

            // Type 2 without a preview loads nothing here; its image is set in the switch below.
            if (file.preview != null) {
                jwDataHelper.setImageToView(file.preview.url, holder.image, R.drawable.default_img);
            } else if (file.getFile_type_enum() != 2) {
                jwDataHelper.setImageToView("", holder.image, R.drawable.file_not_know_icon_r);
            }

            // Picks the small badge by type; type 1 tests an exact "pdf" first and then substrings
            // in order, so "docx" matches "doc", and an extension matching none keeps the badge
            // cleared during binding.
            switch (file.getFile_type_enum()) {
                case 0:
                    holder.gridIcon.setImageResource(R.drawable.small_jpg);
                    break;
                case 1:
                    if ("pdf".equals(file.ext_name)) {
                        holder.gridIcon.setImageResource(R.drawable.small_pdf);
                    } else if (file.ext_name.contains("doc")) {
                        holder.gridIcon.setImageResource(R.drawable.small_word);
                    } else if (file.ext_name.contains("xls")) {
                        holder.gridIcon.setImageResource(R.drawable.small_excel);
                    } else if (file.ext_name.contains("ppt")) {
                        holder.gridIcon.setImageResource(R.drawable.small_ppt);
                    } else if (file.ext_name.contains("txt")) {
                        holder.gridIcon.setImageResource(R.drawable.small_txt);
                    } else if (file.ext_name.contains("zip")) {
                        holder.gridIcon.setImageResource(R.drawable.small_zip);
                    } else if (file.ext_name.contains("swf")) {
                        holder.gridIcon.setImageResource(R.drawable.small_swf);
                    } else if (file.ext_name.contains("tif")) {
                        holder.gridIcon.setImageResource(R.drawable.small_tif);
                    }
                    break;
                case 2:
                    holder.image.setImageResource(R.drawable.mp3_bg_3);
                    holder.gridIcon.setImageResource(R.drawable.small_mp3);
                    break;
                case 3:
                    // The play icon was hidden during binding, so only type 3 items show it.
                    if (holder.playVideoIcon != null)
                        holder.playVideoIcon.setVisibility(View.VISIBLE);
                    holder.gridIcon.setImageResource(R.drawable.small_mp4);
                    break;
            }
        }

    }


    /**
     * Holds the attachment bound at bind time and checks for a listener only when the click
     * happens, so a listener set after binding still receives events.
     */
    class MyItemListener implements View.OnClickListener, View.OnLongClickListener {

        private JMAttachment mAttachment = null;

        MyItemListener(JMAttachment attachment) {
            mAttachment = attachment;
        }

        @Override
        public void onClick(View view) {
            if (mFileFolderClickListener != null) {
                if (mAttachment.getFile_type_enum() == 4) {
                    mFileFolderClickListener.onClickFolder(view, mAttachment);
                } else {
                    mFileFolderClickListener.onClickFile(view, mAttachment);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (mFileFolderClickListener != null) {
                if (mAttachment.getFile_type_enum() == 4) {
                    mFileFolderClickListener.onLongClickFolder(view, mAttachment);
                } else {
                    mFileFolderClickListener.onLongClickFile(view, mAttachment);
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    /**
     * Returns null when the section's attachments are null; callers only pass positions below
     * getItemCountForSection, which is zero in that case.
     */
    private JMAttachment getItemFile(int section, int position) {
        JMAttachment file = null;
        List<JMAttachment> files = mData.get(section).attachments;
        if (files != null)
            file = files.get(position);
        return file;
    }
}
