/*
 * Shows a list of CtrlConfig entries in a RecyclerView, one row each. A row shows a 1-based number
 * with idstr, the IO text, and the output text plus the connect text. The adapter owns its list;
 * the update overloads, delete and clear each change it and send the matching notify call. Tapping
 * a row passes that row's entry to the Listener given at construction.
 */
package cn.zenmerel.s010.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.s010.R;
import cn.zenmerel.s010.other.CtrlConfig;

import java.util.ArrayList;
import java.util.List;

public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.MyHolderView> {
    private LayoutInflater inflater;
    private List<CtrlConfig> ctrl_config_list;
    private Listener listener;


    public static class MyHolderView extends RecyclerView.ViewHolder {
        TextView device_id;
        TextView device_data_io;
        TextView device_data_out;

        public MyHolderView(View itemView) {
            super(itemView);
            this.device_id  = itemView.findViewById(R.id.device_id);
            this.device_data_io  = itemView.findViewById(R.id.device_data_io);
            this.device_data_out = itemView.findViewById(R.id.device_data_out);
        }
    }

    public ConfigAdapter(Context context, Listener listener) {
        this.inflater = LayoutInflater.from(context);
        this.ctrl_config_list = new ArrayList<>();
        this.listener = listener;
    }

    public interface Listener {
        void onClick(CtrlConfig ctrl_config);
    }

    @NonNull
    @Override
    public MyHolderView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyHolderView( inflater.inflate(R.layout.configlist_item, parent, false) );
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolderView holder, int position) {
        CtrlConfig ctrl_config = ctrl_config_list.get(position);
        // The number comes from the position, so rows after an insert or removal must be rebound
        // to show new numbers.
        holder.device_id.setText( (position+1)+" "+ctrl_config.idstr );
        holder.device_data_io.setText( ctrl_config.CtrlConfigIO_tip() );
        holder.device_data_out.setText( ctrl_config.CtrlConfigRS232_tip()+"  "+ ctrl_config.CtrlConfigConnect_tip() );
        // The listener captures the entry bound at this moment, and a later rebind replaces it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( listener != null ) {
                    listener.onClick(ctrl_config);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ctrl_config_list.size();
    }

    /*
     *  通过数据内容返回实际数据在集合中的位置
     */
    public int getItemPosition(CtrlConfig ctrl_config){
        // CtrlConfig does not override equals, so this finds the same object, not an equal copy,
        // and returns -1 when it is absent.
        return ctrl_config_list.indexOf(ctrl_config);
    }


    /*
     * 更新或增加一屏数据
     */
    public void update(CtrlConfig ctrl_config, int idx) {
        if( ctrl_config_list == null ) {
            return;
        }
        // Any idx at or past the end appends instead. With 3 rows and idx 7, the entry lands at
        // position 3.
        if( idx < ctrl_config_list.size() ) {
            ctrl_config_list.set(idx, ctrl_config);
            notifyItemChanged(idx); // 对数据集合的用户的显示数据进行更新,左侧显示编号数据要再重新绑定当前数据集内容
        } else {
            ctrl_config_list.add(ctrl_config);
            notifyItemInserted(getItemCount() - 1); // 对显示数据进行更新,左侧添加编号数据要再重新绑定当前数据集内容
        }
    }


    public void update(List<CtrlConfig> config_list) {
        // The adapter keeps its own list, so later changes to config_list itself do not reach it;
        // the entries are shared, not copied.
        ctrl_config_list.clear();
        ctrl_config_list.addAll(config_list);
        notifyDataSetChanged();
    }

    /*
     * 缩小一屏数据
     */
    public void delete(int idx) {
        if( ctrl_config_list == null ) {
            return;
        }
        // An idx at or past the end is ignored.
        if( idx < ctrl_config_list.size() ) {
            ctrl_config_list.remove(idx);
            notifyItemRemoved(idx); // 对数据集合的用户的显示数据进行更新,左侧显示编号数据要再重新绑定当前数据集内容
            // With 5 rows, deleting idx 1 leaves 4, so rows 1 to 3 (count 4 - 1 = 3) are rebound
            // and renumbered.
            notifyItemRangeChanged(idx, ctrl_config_list.size() - idx, "removeItem"); // 同步被删除后数据item的postion
        }
    }

    public void clear() {
        ctrl_config_list.clear();
        notifyDataSetChanged(); // 对数据集合进行更新其显示用户显示数据也会进行更新包括左侧编号数据要再重新绑定当前数据集内容
    }
}
