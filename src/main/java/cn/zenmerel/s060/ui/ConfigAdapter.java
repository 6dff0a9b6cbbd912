/*
 * Shows control entries in a RecyclerView, one row per entry: its number and id, its IO text, and
 * its output and connect text. The adapter keeps its own list, filled by update(List) or changed
 * one row at a time. Taps on a row go to the Listener with the entry object.
 */
package cn.zenmerel.s060.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.s060.R;
import cn.zenmerel.s060.other.CtrlConfig;

import java.util.ArrayList;
import java.util.List;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.MyHolderView> {
    private LayoutInflater inflater;

    private List<CtrlConfig> ctrl_config_list;
    private Listener listener;

    public ConfigAdapter(Context context, Listener _listener) {
        inflater = LayoutInflater.from(context);
        ctrl_config_list = new ArrayList<CtrlConfig>();
        listener = _listener;
    }

    @Override
    public MyHolderView onCreateViewHolder(final ViewGroup parent, int viewType) {
        ////加载item的布局文件
        View view = inflater.inflate(R.layout.configlist_item, parent, false);

        return new MyHolderView(view);
    }

    @Override
    public void onBindViewHolder(MyHolderView holder, int position) {
        //在这里对数据进行绑定
        final CtrlConfig ctrl_config = ctrl_config_list.get(position);

        // The shown number is position plus one, so rows after an inserted or removed row must be
        // rebound to renumber them.
        holder.device_id.setText((position+1) + " " + ctrl_config.idstr);
        holder.device_data_io.setText(ctrl_config.CtrlConfigIO_tip());
        holder.device_data_out.setText(ctrl_config.CtrlConfigRS232_tip() + "  " +ctrl_config.CtrlConfigConnect_tip());
        // The handler captures the entry rather than the position, and a recycled holder gets a
        // new handler on each bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(ctrl_config);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        //返回所有数据的长度
        return ctrl_config_list.size();
    }

    /**
     * CtrlConfig does not override equals, so this finds the same object instance, or returns -1
     * when it is not in the list.
     */
    public int getItemPosition(CtrlConfig ctrl_config) {
        return ctrl_config_list.indexOf(ctrl_config);
    }

    /**
     * A position inside the list replaces that row, and any larger one appends at the end. With 3
     * rows, pos 7 adds the entry at index 3.
     */
    public void update(CtrlConfig ctrl_config, int pos) {
        if(ctrl_config_list == null){
            return;
        }
        if (pos < ctrl_config_list.size()) {
            ctrl_config_list.set(pos, ctrl_config);
            notifyItemChanged(pos);
        } else {
            ctrl_config_list.add(ctrl_config);
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show here until update is called again.
     */
    public void update(List<CtrlConfig> list) {
        ctrl_config_list.clear();
        ctrl_config_list.addAll(list);
        notifyDataSetChanged();
    }

    public void delete(int pos) {
        if(ctrl_config_list == null){
            return;
        }
        if (pos < ctrl_config_list.size()) {
            ctrl_config_list.remove(pos);
            notifyItemRemoved(pos);
            // Rebinds every row after the removed one so their numbers shift down. With 5 rows,
            // removing pos 1 leaves 4 and rebinds positions 1 to 3.
            notifyItemRangeChanged(pos, ctrl_config_list.size() - pos, "removeItem");
        }
    }

    public void clear(){
        ctrl_config_list.clear();
        notifyDataSetChanged();
    }

    public interface Listener {
        public void onClick(CtrlConfig ctrl_config);
    }

    public static class MyHolderView extends RecyclerView.ViewHolder {
        TextView device_id;
        TextView device_data_io;
        TextView device_data_out;

        public MyHolderView(View itemView) {
            super(itemView);
            device_id = itemView.findViewById(R.id.device_id);
            device_data_io = itemView.findViewById(R.id.device_data_io);
            device_data_out = itemView.findViewById(R.id.device_data_out);
        }
    }


}
