/*
 * List adapter over NoiseData items. Each row shows a title, the formatted average with part of
 * its text shrunk, the date, a length and an audio or video icon. Rows use the view-holder
 * pattern, so views are looked up only when a row is first inflated. addItem gives each new item
 * the next free ID and refreshes the list.
 */
package com.pribezo.app;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

class CustomAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * This is the caller's list itself, not a copy. addItem appends to it, so the caller sees new
     * items as well.
     */
    private final ArrayList<NoiseData> mNoiseItems;
    private boolean mRightToLeft =
            Locale.getDefault().getLanguage().startsWith("ar");

    CustomAdapter(Context context, ArrayList<NoiseData> NoiseItems) {
        mContext = context;
        mNoiseItems = NoiseItems;
    }

    @Override
    public int getCount() {
        return mNoiseItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the item's hashCode, so they are only as stable as that method.
        final NoiseData NoiseData = (NoiseData) getItem(position);
        return NoiseData.hashCode();
    }

    @Override
    public Object getItem(int position) {
        return mNoiseItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolderItem viewHolder;
        // Only a freshly inflated row looks up its views. Recycled rows reuse the holder stored in
        // the tag.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_main, parent, false);
            viewHolder = new ViewHolderItem();
            // well set up the ViewHolder
            viewHolder.title = view.findViewById(R.id.list_item_main_location);
            viewHolder.average = view.findViewById(R.id.list_item_main_average);
            viewHolder.date = view.findViewById(R.id.list_item_date);
            viewHolder.length = view.findViewById(R.id.list_item_main_length);
            viewHolder.icon = view.findViewById(R.id.list_item_main_icon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }
        final NoiseData noiseData = (NoiseData) getItem(position);
        viewHolder.title.setText(noiseData.getTitle());
        String str = mContext.getString(R.string.decibel_a_value, noiseData.getAverage());
        SpannableStringBuilder cs = new SpannableStringBuilder(str);
        // Shrinks part of the formatted text to 75%: the first 5 characters for right-to-left, the
        // last 6 otherwise. The string must be at least that long, or setSpan throws.
        if (mRightToLeft) {
            cs.setSpan(new RelativeSizeSpan(0.75f), 0, 5, 0);
        } else {
            cs.setSpan(new RelativeSizeSpan(0.75f), str.length() - 6, str.length(), 0);
        }
        viewHolder.average.setText(cs);
        // Uses the default locale's default date style.
        viewHolder.date.setText(DateFormat.getDateInstance().format(noiseData.getDate()));
        // A recycled row may still show an earlier item's icon, so it is cleared first. The video
        // icon wins over the audio icon because it is set second.
        viewHolder.icon.setImageDrawable(null);
        if (noiseData.getAudioFilename() != null) {
            viewHolder.icon.setImageResource(R.drawable.ic_audio_circle);
        }
        if (noiseData.getVideoFilename() != null) {
            viewHolder.icon.setImageResource(R.drawable.ic_video_mode_circle);
        }
        // Integer division drops the remainder, so 65999 becomes 65 before formatting.
        viewHolder.length.setText(MiscUtils.getTimeString((int) (noiseData.getLength()/1000)));
        return view;
    }

    public void addItem(NoiseData noiseData) {
        // The new ID is one more than the largest present. IDs 0, 3 and 7 give 8, and an empty
        // list gives 0. The scan is linear in the list size.
        long maxId = -1;
        for (int i = 0; i < mNoiseItems.size(); i++) {
            long currentId = mNoiseItems.get(i).getID();
            if (currentId > maxId) {
                maxId = currentId;
            }
        }
        noiseData.setID(maxId + 1);
        mNoiseItems.add(noiseData);
        // Tells the attached list to redraw with the new row.
        notifyDataSetChanged();
    }

    /**
     * Hold a reference to the {@link TextView}.
     * Provides quicker access to the data in the views without having to search a layout.
     */
    private static class ViewHolderItem {
        TextView title;
        TextView average;
        TextView date;
        TextView length;
        ImageView icon;
    }
}
