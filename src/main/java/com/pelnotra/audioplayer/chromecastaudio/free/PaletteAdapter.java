/*
 * RecyclerView adapter for a single-choice icon palette. The constructor builds the list once:
 * each private icon bitmap from the application first, then one entry per background resource in
 * backGroundList. Binding shows either a resource image or a bitmap drawable. A click on a
 * thumbnail moves the selection to the item stored in its tag and rebinds every row so the
 * highlight follows, and the chosen item is read through getSelectedIcon.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaletteAdapter extends RecyclerView.Adapter<PaletteAdapter.ViewHolder> {

    List<PaletteItem> mItems;
    MainActivity mainActivity;
	private PaletteItem selectedIcon = null;

	public PaletteAdapter(MainActivity activity) {
        super();
        mainActivity = activity;
        mItems = new ArrayList<PaletteItem>();

		int index = 0;
        // Private icons come first, in the map's iteration order; they keep iconIndex -1 and carry
        // the map key as their path.
        for (Map.Entry<String, Bitmap> entry : activity.mApp.privateIcons.entrySet()) {
            String key = entry.getKey();
            Bitmap bitmap = entry.getValue();

			PaletteItem pitem = new PaletteItem();
			pitem.setIconPath(key);
			// 0xFFFFFFFF is -1 as an int, which fails the thumbnail > -1 test in onBindViewHolder,
			// so these items show their bitmap drawable.
			pitem.setThumbnail(0xFFFFFFFF);
			pitem.setDrawable(new BitmapDrawable(activity.getResources(), bitmap));
			mItems.add(pitem);
        }

        // Background entries have an empty path and an iconIndex counting from 0 in list order, so
        // the third resource gets 2; the counter advances only here.
        for (int rc : MuzigridApplication.backGroundList) {

			PaletteItem pitem = new PaletteItem();
			pitem.setIconPath("");
			pitem.setThumbnail(rc);
			pitem.iconIndex = index;
			index++;
			mItems.add(pitem);
        }

    }

	public PaletteItem getSelectedIcon() {
		return selectedIcon;
	}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.palette_item,viewGroup,false);
        ViewHolder viewHolder = new ViewHolder(v);
		ImageView thumbnail = viewHolder.imgThumbnail;

		// The listener is attached once per view holder and reads the item from the tag, so it
		// stays correct after the holder is rebound to another position.
		thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedIcon != null)
					selectedIcon.isSelected = false;
				// The tag holds the item bound in onBindViewHolder, set even when binding returned
				// early for low memory.
				selectedIcon = (PaletteItem) v.getTag();
				selectedIcon.isSelected = true;
				notifyDataSetChanged();
			}
		});

        return viewHolder;
    }

	private void setSelected(View thumbnail) {
		// Below API 16 setBackground does not exist, so the older setBackgroundDrawable is used;
		// the highlight is R.drawable.btn1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			thumbnail.setBackgroundDrawable(thumbnail.getContext().getResources().getDrawable(R.drawable.btn1));
		} else {
			thumbnail.setBackground(ContextCompat.getDrawable(thumbnail.getContext(), R.drawable.btn1));
		}
	}

	private void setUnselected(View thumbnail) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			thumbnail.setBackgroundDrawable(null);
		} else {
			thumbnail.setBackground(null);
		}
	}

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
		PaletteItem icon = mItems.get(position);
		viewHolder.imgThumbnail.setTag(icon);

		// With low memory the row's image is left unbound and may keep the content of a recycled
		// view.
		if (!mainActivity.isMemoryAvailable()) {
			return;
		}

		// Background items hold a resource id here, while private icons hold -1 and fall through
		// to their drawable.
		if (icon.getThumbnail() > -1) {
			viewHolder.imgThumbnail.setImageResource(icon.getThumbnail());
		} else {
			viewHolder.imgThumbnail.setImageDrawable(icon.getDrawable());
		}
		// Both branches set the background, so a recycled view never keeps a previous row's
		// highlight.
		if (icon.isSelected) {
			setSelected(viewHolder.imgThumbnail);
		} else {
			setUnselected(viewHolder.imgThumbnail);
		}

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgThumbnail;
        public TextView tvspecies;

        public ViewHolder(View itemView) {
            super(itemView);

            imgThumbnail = (ImageView)itemView.findViewById(R.id.img_thumbnail);
        }
    }

    class PaletteItem {
        private String mIconPath;
        private int mThumbnail;
		private BitmapDrawable mDrawable;
        public int iconIndex = -1;
        public boolean isSelected = false;

        public String getIconPath() {
            return mIconPath;
        }

        public void setIconPath(String iconPath) {
            this.mIconPath = iconPath;
        }

        public int getThumbnail() {
            return mThumbnail;
        }

		public BitmapDrawable getDrawable() { return mDrawable; }
		public void setDrawable(BitmapDrawable drawable) {
			this.mDrawable = drawable;
		}

        public void setThumbnail(int thumbnail) {
            this.mThumbnail = thumbnail;
        }
    }


}
