/*
 * Binds each MmjiWord of the caller's list to a row layout, which RHelper looks up by name, and
 * puts the word's candidate and reading into the row's two text views. The adapter keeps a
 * reference to that list rather than a copy, so later changes to the list show only once the list
 * view is told that the data changed.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;

/**
 * The rows of the user dictionary list, a word and its reading each, over the list it is given.
 */
public class UserDictionaryWordListAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<MmjiWord> mWords;

    public UserDictionaryWordListAdapter(Context context, ArrayList<MmjiWord> words) {
        mContext = context;
        mWords = words;
    }

    @Override
    public int getCount() {
        return mWords.size();
    }

    @Override
    public Object getItem(int position) {
        return mWords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the position, not the word, when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list view passes one in. Otherwise it inflates a new row
        // with attachToRoot false, so the parent's layout params apply without the row being added
        // to the parent here.
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(RHelper.getResource("layout.user_dictionary_word_row"), parent, false);
        // Both text views are set on every call, so a reused row never keeps the previous word.
        MmjiWord word = mWords.get(position);
        ((TextView) row.findViewById(RHelper.getResource("id.user_word"))).setText(word.getCandidate());
        ((TextView) row.findViewById(RHelper.getResource("id.user_reading"))).setText(word.getReading());
        return row;
    }
}
