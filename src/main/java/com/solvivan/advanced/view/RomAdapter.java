/*
 * Drives a RecyclerView list of ROM entries: each non-null entry becomes a card showing title,
 * icon, size, rating and download state, while a null entry becomes a progress row. bind checks
 * whether the game's zip already sits in the install directory's roms folder and makes the card's
 * button either PLAY or a size label. Clicks on card or button go through handleAction, which
 * reports an open or a download request to the RomActionListener. setRoms replaces the list
 * contents, and refresh re-binds rows after download state or files change.
 */
package com.solvivan.advanced.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.solvivan.advanced.App;
import com.solvivan.advanced.downloader.ROM;
import com.solvivan.gba.gameboyadvancedemulator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * List owned by the adapter; setRoms copies into it, and a null element is drawn as a progress
     * row.
     */
    private ArrayList<ROM> roms;
    private RomActionListener listener;

    public interface AdapterCallback {

    }

    /**
     * onRomOpened receives the absolute zip path; onDownloadRequested receives the row position
     * captured at bind time plus the ROM's name, URL, file name and icon.
     */
    public interface RomActionListener {
        void onRomOpened(String filePath);
        void onDownloadRequested(int position, String romName, String url, String fileName, String icon);
    }

    public RomAdapter(Context context) {
        this.context = context;
        this.roms = new ArrayList<>();
    }

    public void setCallback(AdapterCallback callback) {
    }

    @Override
    public int getItemCount() {
        return roms.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 comes from getItemViewType for a non-null ROM; every other type gets the progress
        // layout.
        if (viewType == 1) {
            return new RomViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_rom, parent, false));
        } else {
            return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_progress, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Progress rows carry no data, so only ROM rows are bound.
        if (holder instanceof RomViewHolder) {
            ((RomViewHolder) holder).bind(roms.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For a list [romA, null] the types are 1 then 0, so the second row shows item_progress.
        return roms.get(position) != null ? 1 : 0;
    }

    public void setListener(RomActionListener listener) {
        this.listener = listener;
    }

    public void setRoms(List<ROM> roms) {
        // Copies the entries rather than keeping the caller's list, so later changes to that list
        // are not seen until setRoms runs again; a null argument throws from addAll.
        this.roms.clear();
        this.roms.addAll(roms);
        notifyDataSetChanged();
    }

    // Re-binds every row, so a finished download shows PLAY.
    public void refresh() {
        notifyDataSetChanged();
    }

    public class RomViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView statusView;
        TextView sizeView;
        ProgressBar progressView;
        RatingBar ratingView;
        Button downloadButton;
        ImageView thumbView;
        CardView cardView;

        public RomViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tittleText);
            sizeView = itemView.findViewById(R.id.sizeText);
            statusView = itemView.findViewById(R.id.statusText);
            thumbView = itemView.findViewById(R.id.imageThumb);
            ratingView = itemView.findViewById(R.id.ratingBar);
            progressView = itemView.findViewById(R.id.progressBar);
            downloadButton = itemView.findViewById(R.id.btnDownload);
         cardView = itemView.findViewById(R.id.itemgame);
        }

        /**
         * Returns the resource drawable with a colour tint; bind uses it for the button's top
         * icon, in the primary colour for PLAY and gray otherwise.
         */
        private Drawable loadTintedDrawable(int drawableResId, int color) {
            Drawable drawable = context.getResources().getDrawable(drawableResId);
            drawable = DrawableCompat.wrap(drawable); // Ensure the drawable is wrapped for tinting
            DrawableCompat.setTint(drawable, color); // Apply the color tint
            return drawable;
        }

        void bind(ROM rom, int position) {
            titleView.setText(rom.getName());
            // Glide fetches the icon URL, crops it to fill the thumbnail, caches both source and
            // resized results on disk, and shows the progress animation until the image arrives.
            RequestBuilder<Drawable> fullRequest = Glide.with(context)
                    .load(rom.getIcon());
            fullRequest = fullRequest.centerCrop();
            fullRequest = fullRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
            fullRequest = fullRequest.placeholder(R.drawable.progress_animation);
            fullRequest.into(thumbView);


            // Treats the stored size as kilobytes: a size of 512 is formatted as 524,288 bytes.
            sizeView.setText(App.getInstance().formatByteSize(rom.getSize() * 1024));
            ratingView.setRating(rom.getRating());

            // Update UI based on download state

            switch (rom.getStatus()) {
                // Statuses outside 0 to 3 change neither the progress bar nor the status text.
                case 0: {//not downloaded yet..
                    progressView.setVisibility(View.GONE);
                    statusView.setText("");
                }
                break;

                case 1: {//downloading...
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setProgress(rom.getProgress());
                    // Shows downloaded over total, both formatted as byte sizes.
                    statusView.setText(App.getInstance().formatByteSize(rom.getDownloaded())
                            + "/" + App.getInstance().formatByteSize(rom.getTotal()));
                }
                break;

                case 2: {//completed..
                    // Completed and failed keep the bar visible at whatever progress it last held,
                    // since setProgress is called only while downloading.
                    progressView.setVisibility(View.VISIBLE);
                    statusView.setText("Completed");
                }
                break;

                case 3: {//error..
                    progressView.setVisibility(View.VISIBLE);
                    statusView.setText("Failed");
                }
                break;
            }

            // The install directory string is joined directly, so it must end with a separator;
            // with "/sdcard/gba/" and file name "Pong" the path is /sdcard/gba/roms/Pong.zip.
            File romFile = new File(App.getInstance().getSavedInstallDir()
                    + "roms/" + rom.getFileName() + ".zip");

            // Same test as handleAction, so the PLAY label matches what a click on this row does.
            if (romFile.exists() && rom.getStatus() != 1) {

                downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        loadTintedDrawable(R.drawable.lig_gamemgr_icon_down,
                                context.getResources().getColor(R.color.colorPrimary)),
                        null, null);
                downloadButton.setText("PLAY");
                progressView.setVisibility(View.GONE);
                // When the row is bound again without a playable file, the else branch makes the
                // status text visible again.
                statusView.setVisibility(View.GONE);

            } else {

                downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        loadTintedDrawable(R.drawable.lig_gamemgr_icon_down, Color.GRAY),
                        null, null);
                // Without a playable file the button shows the download size, computed as for the
                // size label.
                downloadButton.setText(App.getInstance().formatByteSize(rom.getSize() * 1024));
                statusView.setVisibility(View.VISIBLE);

            }



            // Card and button share one action; rom and position are captured at bind time, so the
            // position passed on is the one this row had when last bound.
            cardView.setOnClickListener(v -> {
                handleAction(romFile,rom,position);
            });

            downloadButton.setOnClickListener(v -> {
                handleAction(romFile,rom,position);
            });

        }


        /**
         * A file still being downloaded (status 1) is not opened, as bind shows no PLAY for it. The
         * listener must be set before any click, since it is called without a null check.
         */
        private void handleAction(File romFile,ROM rom,int position) {
            if (romFile.exists() && rom.getStatus() != 1){
                listener.onRomOpened(romFile.getAbsolutePath()); // Call the listener
            }
            else {
                // Only status 2 without a file is ignored; every other case that reaches here,
                // including status 1 and the failed status 3, requests a download.
                if (rom.getStatus()!= 2){
                    // If not downloaded, initiate download
                    listener.onDownloadRequested(position, rom.getName(), rom.getDownloadUrl(), rom.getFileName(), rom.getIcon());
                }
            }
        }
    }

    /**
     * Row for a null entry in the list; it shows item_progress and has nothing to bind.
     */
    static class ProgressViewHolder extends RecyclerView.ViewHolder{
        public ProgressViewHolder(View view) {
            super(view);
        }
    }
}
