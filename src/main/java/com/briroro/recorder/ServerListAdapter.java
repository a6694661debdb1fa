/*
 * Lists RtmpServer entries in a RecyclerView and routes taps on each row to a
 * ServerActionListener. setServers swaps in the caller's list and redraws every row. Each holder
 * shows the server's name and URL and marks the row selected when getState() returns 1. Within a
 * row, the edit icon calls onEdit, the delete icon onDelete, and a tap anywhere else on the row
 * onSelect.
 */
package com.briroro.recorder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FontTextView;

import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder>{

	public interface ServerActionListener{
		void onSelect(RtmpServer server);
		void onEdit(RtmpServer server);
		void onDelete(RtmpServer server);
	}
    private Context context;
    private LayoutInflater inflater;
    private List<RtmpServer> servers;
	private ServerActionListener listener;

	public ServerListAdapter(Context context, ServerActionListener listener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself, not a copy, and refreshes all rows, since no per-item change
     * is tracked.
     */
    public void setServers(List<RtmpServer> servers) {
        this.servers = servers;
        notifyDataSetChanged();
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServerViewHolder(inflater.inflate(R.layout.fenix_live_rtmp_server_manager_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder , int position ) {
	    holder.bind(servers.get(position), position);
    }

	@Override
    public int getItemCount() {
        // A null list, before setServers is first called, shows no rows, which also keeps
        // onBindViewHolder from reading it.
        return servers != null ? servers.size() : 0;
    }

	/**
	 * An inner class, not static, so onClick can reach the adapter's listener; it keeps the last
	 * bound server, so a click reports the row currently on screen.
	 */
	public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		FontTextView nameView;
		FontTextView urlView;
		ImageView checkIcon;
		ImageView editIcon;
		ImageView deleteIcon;
		RtmpServer server;
		int position;
		public ServerViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tv_name);
			urlView = itemView.findViewById(R.id.tv_server_url);
			checkIcon = itemView.findViewById(R.id.iv_check);
			editIcon = itemView.findViewById(R.id.iv_edit);
			deleteIcon = itemView.findViewById(R.id.iv_delete);
			itemView.setOnClickListener(this);
			editIcon.setOnClickListener(this);
			deleteIcon.setOnClickListener(this);
		}

		public void bind(RtmpServer server, int position) {
			this.server = server;
			this.position = position;
			nameView.setText(server.getName());
			urlView.setText(server.getServerUrl());
			// Selection is set on both branches because a recycled holder would otherwise keep the
			// previous row's selected state.
			if(server.getState() == 1){
				checkIcon.setSelected(true);
				nameView.setSelected(true);
			}else{
				checkIcon.setSelected(false);
				nameView.setSelected(false);
			}
		}

		@Override
		public void onClick(View v) {
			// With no listener, taps are ignored.
			if(listener == null){
				return;
			}
			if(v == editIcon){
				listener.onEdit(server);
			}else if(v == deleteIcon){
				listener.onDelete(server);
			}else{
				listener.onSelect(server);
			}
		}
	}
}
