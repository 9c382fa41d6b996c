/*
 * Supplies ViewPager pages from a list of result strings, one ResultFragment each, carrying a
 * numbered header and an item id cut from the text; setData must precede getCount.
 */
package com.elraria.panhui.pricebook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    protected Context mContext;
    public ArrayList<String> items;

    public CustomPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ResultFragment();
        Bundle args = new Bundle();
        // Descriptions from DbHelper.displayRecordSet put a backslash before the 11-wide item id,
        // so the id is the 11 characters after the first backslash, trimmed; without a backslash
        // indexOf gives -1 and the cut starts at 0.
        String description = items.get(position);
        args.putString("page_text", String.format("[Item %d of %d]\n%s", position + 1, items.size(), description));

        // extract item id
        String itemid = description.substring(description.indexOf("\\") + 1).substring(0, 11).trim();

        args.putString("item_name", itemid);
        fragment.setArguments(args);
        return fragment;
    }

    public void setData(ArrayList<String> _itemList) {
        items = _itemList;
    }

    @Override
    public int getCount() {
        return items.size();
    }

}
