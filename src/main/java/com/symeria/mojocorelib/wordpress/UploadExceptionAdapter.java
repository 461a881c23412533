/*
 * Shows a list of UploadException items in a RecyclerView, one row per exception, with its message
 * as the title. setData replaces the list and setShowVerbose toggles a second detail line; both
 * rebind every row. With verbose on, the detail line gives where the exception was created and the
 * message of its cause.
 */
package com.symeria.mojocorelib.wordpress;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeria.mojocorelib.R;

import java.util.List;

public class UploadExceptionAdapter extends RecyclerView.Adapter<UploadExceptionAdapter.ExceptionViewHolder> {

    private Context context;
    private List<UploadException> exceptions;
    private boolean showVerbose;

    public UploadExceptionAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ExceptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.holder_item_upload_exception, parent, false);
        return new ExceptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExceptionViewHolder holder, int position) {
        // Rows exist only when exceptions is non-null, because getItemCount reports 0 otherwise.
        UploadException exception = exceptions.get(position);
        holder.titleView.setText(exception.getErrorMessage());

        if (showVerbose) {

            StringBuilder builder = new StringBuilder();
            // Frame 0 is where the UploadException was constructed, so with a cause message of
            // "timeout" the detail reads, for example, "(Foo.java:42) : timeout".
            StackTraceElement firstStackTrace = exception.getStackTrace()[0];
            builder.append("(");
            builder.append(firstStackTrace.getFileName())
                    .append(":")
                    .append(firstStackTrace.getLineNumber())
                    .append(")");

            if (exception.getCause() != null) {
                builder.append(" : ").append(exception.getCause().getMessage());
            }

            holder.detailView.setText(builder.toString());
            holder.detailView.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled holder may still be VISIBLE from an earlier
            // verbose bind.
            holder.detailView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return exceptions != null ? exceptions.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so an id follows the row rather than the exception
        // shown in it.
        return position;
    }

    public void setData(List<UploadException> exceptions) {
        this.exceptions = exceptions;
        notifyDataSetChanged();
    }

    public void setShowVerbose(boolean show) {
        this.showVerbose = show;
        notifyDataSetChanged();
    }

    class ExceptionViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView detailView;

        public ExceptionViewHolder(View itemView) {
            super(itemView);
            // The row layout must supply TextViews with the platform ids text1 and text2.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            detailView = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
