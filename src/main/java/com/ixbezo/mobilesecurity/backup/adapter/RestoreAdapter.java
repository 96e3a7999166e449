/*
 * Shows each backup snapshot as a list row with its time, date and SMS, contact and call-history
 * counts, and switches every row between a restore button and a selection checkbox. getView binds
 * a RestoreItem to a recycled row through the ViewHolder stored in the row's tag, and the row's
 * checkbox writes the choice straight back into the item. setSelectionMode holds the one mode
 * shared by all rows, clears every item's selection when the mode is turned off, and reports the
 * change through the selection callback.
 */
package com.ixbezo.mobilesecurity.backup.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbezo.antivirus.R;
import com.ixbezo.mobilesecurity.backup.event.RestoreItem;
import com.ixbezo.mobilesecurity.callback.BooleanCallback;
import com.ixbezo.mobilesecurity.callback.ViewCheckCallback;
import com.ixbezo.mobilesecurity.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RestoreAdapter extends ArrayAdapter<RestoreItem> {
    /**
     * The same list handed to the ArrayAdapter constructor; getView and setSelectionMode read and
     * change its items by position.
     */
    private List<RestoreItem> items;

    private Context context;
    /**
     * Decides for every row whether the checkbox or the restore button shows; it starts false, so
     * rows first show the restore button.
     */
    private boolean selectionMode;
    private BooleanCallback selectionCallback;
    private ViewCheckCallback checkedListener;

    public RestoreAdapter(Context context, List<RestoreItem> objects) {
        super(context, R.layout.item_scan_diary, objects);
        this.context = context;
        this.items = objects;
        this.selectionMode = false;
    }

    public void setSelectionCallback(BooleanCallback selectionCallback) {
        this.selectionCallback = selectionCallback;
    }

    public void setCheckedListener(ViewCheckCallback listener) {
        this.checkedListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to recycle; the ViewHolder constructor stores
        // itself as the row's tag, which is why its result is not kept and why the getTag cast
        // below works.
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_restore_data, null);
            FontUtils.applyCustomFonts(context, convertView);
            new ViewHolder(convertView);
        }
        final RestoreItem item = items.get(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();

        if (selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.restoreButton.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.restoreButton.setVisibility(View.VISIBLE);
        }

        // The listener is replaced on every bind, so a recycled row records a toggle only into the
        // item it now shows, not the one it showed before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setSelected(isChecked);
                if(checkedListener != null) {
                    checkedListener.onViewToggled(buttonView, isChecked);
                }
            }
        });

        // getDate is read as milliseconds since the epoch and formatted in the device's default
        // time zone; the hour pattern gives a 24-hour time such as 14:05.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date = new Date(item.getDate());
        holder.hourText.setText(timeFormat.format(date));
        holder.dateText.setText(dateFormat.format(date));
        holder.smsCountText.setText(String.valueOf(item.getSmsCount()));
        holder.contactCountText.setText(String.valueOf(item.getContactCount()));
        holder.callHistoryCountText.setText(String.valueOf(item.getCallHistoryCount()));
        // Runs after the listener is attached, so if the checked state changes here the new
        // listener fires with this item's own value.
        holder.checkBox.setChecked(item.isSelected());

        return convertView;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;

        // Leaving selection mode unselects every item, so nothing chosen earlier stays checked
        // when the mode is next turned on.
        if(!selectionMode) {
            for(int i = 0;i < items.size(); i++) {
                items.get(i).setSelected(false);
            }
        }

        // The callback is optional; with none set, the mode still changes.
        if (this.selectionCallback != null) {
            this.selectionCallback.onToggled(selectionMode);
        }
    }

    /**
     * Caches the row's child views once per inflated row, so rebinding a recycled row needs no
     * further lookups.
     */
    class ViewHolder {
        CheckBox checkBox;
        TextView hourText;
        TextView dateText;
        TextView smsCountText;
        TextView contactCountText;
        TextView callHistoryCountText;
        ImageView restoreButton;

        public ViewHolder(View view) {
            this.checkBox = view.findViewById(R.id.item_restore_cb_selection);
            this.hourText = view.findViewById(R.id.item_restore_tv_hour);
            this.dateText = view.findViewById(R.id.item_restore_tv_date);
            this.smsCountText = view.findViewById(R.id.item_restore_tv_sms_number);
            this.contactCountText = view.findViewById(R.id.item_restore_tv_contact_number);
            this.callHistoryCountText = view.findViewById(R.id.item_restore_tv_call_history_number);
            this.restoreButton = view.findViewById(R.id.item_restore_ib_restore);
            view.setTag(this);
        }
    }
}
