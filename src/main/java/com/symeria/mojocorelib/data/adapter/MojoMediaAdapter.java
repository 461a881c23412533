/*
 * Lists media items (image, video, encoded video, audio) in either a grid or a list layout.
 * toggleViewType switches the one view type shared by every row and rebinds them all. Binding
 * clears the recycled thumbnail, picks the thumbnail size from the current layout, starts a loader
 * chosen by media type, then fills in size, date, file name and selection state. The list is
 * replaced by setData, grown in place by addData and addItem with one insert notice per item, and
 * shrunk by removeItem; stable ids come from each item's id.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.athena.tasks.media.ImageThumbTask;
import com.symeria.athena.tasks.media.VideoThumbTask;
import com.symeria.athena.ui.adapter.ClickableRecyclerViewAdapter;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.MojoMediaDto;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MojoMediaAdapter extends ClickableRecyclerViewAdapter<MojoMediaAdapter.MojoMediaHolder> {

    public static final int IS_GRID = 1;
    public static final int IS_LIST = 2;
    /**
     * Has the same value as IS_GRID. The subclass that uses it handles view types in its own
     * onCreateViewHolder, so the two never meet in the switch here.
     */
    public static final int IS_ADD_BTN = 1;

    protected List<MojoMediaDto> data;

    /**
     * One value for every row, starting as grid; getItemViewType returns it for every position.
     */
    private int viewType = IS_GRID;


    public MojoMediaAdapter(Context context) {
        super(context);
        setHasStableIds(true);
    }

    @Override
    public MojoMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        if (viewType == IS_GRID) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_media_mojo_grid, parent, false);
        } else if (viewType == IS_LIST) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_media_mojo_list, parent, false);
        } else {
            // Only IS_GRID and IS_LIST reach this point through getItemViewType, so any other
            // value means an unexpected caller.
            throw new IllegalStateException("ViewType is unknown");
        }

        return new MojoMediaHolder(view);
    }

    @Override
    public void onBindViewHolder(MojoMediaHolder holder, int position) {

        MojoMediaDto mojoMedia = data.get(position);

        // Recycled holders may still show the previous item's thumbnail and encoding label, so
        // both are reset before the type branches run.
        holder.ivThumb.setImageBitmap(null);
        holder.tvEncoding.setVisibility(View.GONE);

        // Grid cells use the larger grid thumbnail size, and list rows use the small icon size.
        int thumbSize = getItemViewType(position) == IS_GRID ? context.getResources().getDimensionPixelSize(R.dimen.media_thumb_grid_size)
                : context.getResources().getDimensionPixelSize(R.dimen.media_thumb_list_icon_size);


        if (mojoMedia.type.equals("image")) {

            holder.ivType.setImageResource(R.drawable.ic_image_black_24dp);
            holder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new ImageThumbTask(context, mojoMedia.uri, holder.ivThumb, null, thumbSize, false).run();

        } else if (mojoMedia.type.equals("video")) {

            holder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new VideoThumbTask(context, mojoMedia.uri, holder.ivThumb, null).run();
            holder.ivType.setImageResource(R.drawable.ic_movie_creation_black_24dp);

        } else if (mojoMedia.type.equals("video_enc")) {

            holder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            new VideoThumbTask(context, mojoMedia.uri, holder.ivThumb, null).run();
            holder.ivType.setImageResource(R.drawable.ic_movie_creation_black_24dp);
            // Encoded videos always show the fixed label "360p" here, whatever encoding the item
            // has.
            holder.tvEncoding.setText("360p");
            holder.tvEncoding.setVisibility(View.VISIBLE);

        } else if (mojoMedia.type.equals("audio")) {

            holder.ivType.setImageResource(R.drawable.ic_headset_black_24dp);
            // CENTER_INSIDE keeps the whole note icon visible instead of cropping it as the photo
            // thumbnails are.
            holder.ivThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.ivThumb.setImageResource(R.drawable.ic_music_note_black_24dp);

        }


        String sizeStr = formatSize(mojoMedia.size);
        holder.tvSize.setText(sizeStr);

        String dateStr = formatDate(mojoMedia.date);
        holder.tvDate.setText(dateStr);

        // Layouts without a label view give null from findViewById. The label is set to the file
        // name only when the uri names an existing file.
        if (holder.tvLabel != null) {
            File file = new File(mojoMedia.uri);
            if (file.exists()) {
                holder.tvLabel.setText(file.getName());
            }
        }

        holder.itemView.setSelected(isHolderSelected(position));

    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public long getItemId(int position) {
        return data.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    public void setData(List<MojoMediaDto> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addData(List<MojoMediaDto> data) {
        // Each item goes to the end and its own insert is announced, so this.data must already be
        // set; unlike addItem, this does not create the list.
        for (MojoMediaDto mm : data) {
            this.data.add(mm);
            notifyItemInserted(this.data.size() - 1);
        }
    }

    public void addItem(MojoMediaDto item) {
        if (data == null) {
            data = new ArrayList<>();
        }
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    public MojoMediaDto getItem(int position) {
        return data.get(position);
    }

    public void removeItem(int position) {
        // The position must be valid; notifyItemRemoved lets RecyclerView shift the rows below it.
        data.remove(position);
        notifyItemRemoved(position);
    }

    public void toggleViewType() {
        // Every row changes type, so a full refresh is needed to inflate the other layout.
        viewType = viewType == IS_GRID ? IS_LIST : IS_GRID;
        notifyDataSetChanged();
    }

    public boolean isGridView() {
        return viewType == IS_GRID;
    }

    public boolean isListView() {
        return viewType == IS_LIST;
    }


    /**
     * Holds the views looked up once from the grid, list or add-media layouts. Views missing from
     * a layout stay null.
     */
    public class MojoMediaHolder extends RecyclerView.ViewHolder {

        public ImageView ivThumb;
        public ImageView ivType;
        public TextView tvLabel;
        public TextView tvSize;
        public TextView tvDate;
        public TextView tvEncoding;

        public MojoMediaHolder(View itemView) {
            super(itemView);

            ivThumb = (ImageView) itemView.findViewById(R.id.iv_media_thumb);
            ivType = (ImageView) itemView.findViewById(R.id.iv_media_type);

            tvLabel = (TextView) itemView.findViewById(R.id.tv_media_label);
            tvDate = (TextView) itemView.findViewById(R.id.tv_media_date);
            tvSize = (TextView) itemView.findViewById(R.id.tv_media_size);
            tvEncoding = (TextView) itemView.findViewById(R.id.tv_media_video_enc);
        }

    }


    /**
     * Today's items show as "HH:mm", items from this year as "d MMM", and older items as "d MMM
     * yyyy". Locale.US keeps month names in English whatever the device language is.
     */
    private String formatDate(long timeMillis) {

        SimpleDateFormat df;
        if (DateUtils.isToday(timeMillis)) {
            df = new SimpleDateFormat("HH:mm", Locale.US);
        } else {
            Calendar mediaCal = new GregorianCalendar();
            mediaCal.setTimeInMillis(timeMillis);
            Calendar todayCal = new GregorianCalendar();
            todayCal.setTimeInMillis(System.currentTimeMillis());

            if (mediaCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)) {
                df = new SimpleDateFormat("d MMM", Locale.US);
            } else {
                df = new SimpleDateFormat("d MMM yyyy", Locale.US);
            }
        }

        return df.format(new Date(timeMillis));
    }

    /**
     * Divides by 1024 for each unit and stops at the first one where the value is below 512. For
     * example, 300000 bytes gives 292.97 KB and 1048576 bytes gives 1.00 MB, while 100 bytes shows
     * as 0.10 KB. Values of 512 TB or more return the empty string. String.format uses the default
     * locale, so the decimal separator follows the device.
     */
    private String formatSize(long bytes) {
        String sizeStr = "";
        String[] sizeTypes = new String[]{"KB", "MB", "GB", "TB"};

        double size = bytes;
        for (int i = 0; i < sizeTypes.length; i++) {
            size /= 1024.0;
            if (size < 512.0) {
                sizeStr = String.format("%.2f", size) + " " + sizeTypes[i];
                break;
            }
        }

        return sizeStr;
    }

}
