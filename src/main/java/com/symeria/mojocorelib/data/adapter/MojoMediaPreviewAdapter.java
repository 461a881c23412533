/*
 * Feeds a ViewPager with one page per media item: "video" and "video_enc" open in
 * ExoVideoFragment, and everything else in MojoMediaFragment. New items are put at the front, so
 * the newest is at position 0. getItemPosition always returns POSITION_NONE, so each
 * notifyDataSetChanged rebuilds every page and keeps pages in step after inserts and removals
 * shift positions.
 */
package com.symeria.mojocorelib.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.symeria.exoplayer.afroexo.ExoVideoFragment;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.ui.fragment.MojoMediaFragment;

import java.util.ArrayList;
import java.util.List;

public class MojoMediaPreviewAdapter extends FragmentStatePagerAdapter {


    private List<MojoMediaDto> items;

    public MojoMediaPreviewAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {

        MojoMediaDto item = items.get(position);

        if (item.type.equals("video") || item.type.equals("video_enc")) {
            return ExoVideoFragment.newInstance(item.uri, item.thumbnail,false);
        } else {
            // all non-video media, audio included, goes to MojoMediaFragment
            return MojoMediaFragment.newInstance(item);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public void setData(List<MojoMediaDto> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    public void addData(List<MojoMediaDto> data) {
        for (MojoMediaDto mm : data) {
            // Each item is put at index 0, so adding [a, b] leaves b first and a second. items
            // must already be set here, unlike in addItem.
            items.add(0, mm);
            notifyDataSetChanged();
        }
    }

    public void addItem(MojoMediaDto item) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(0, item);
        notifyDataSetChanged();
    }

    public MojoMediaDto getDataItem(int position) {
        return items.get(position);
    }

    public int getDataItemPosition(long id) {
        MojoMediaDto item = new MojoMediaDto();
        item.id = id;
        // The probe carries only the id, so the match depends on MojoMediaDto.equals; indexOf
        // returns -1 when nothing is equal.
        return items.indexOf(item);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as changed, so the pager recreates all fragments instead of
        // reusing ones at shifted positions.
        return POSITION_NONE;
    }

}
