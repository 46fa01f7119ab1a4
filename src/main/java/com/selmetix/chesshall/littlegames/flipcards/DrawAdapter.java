/*
 * Lists the nine flip-card rewards loaded from local storage and inflates one poker card view per
 * item. The constructor fills the default rewards when the stored list is empty and then copies
 * its first nine entries. getCloneValues hands out a list of each item's clone() result, so
 * callers can change that list without touching the adapter's own.
 */
package com.selmetix.chesshall.littlegames.flipcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.model.ModelLoader;
import com.selmetix.chesshall.model.Models;

import java.util.ArrayList;

public class DrawAdapter extends BaseAdapter {

	public ArrayList<Models.RewardItem> mValues;
	private Context mContext;
	
	public DrawAdapter(Context context) {
		mContext = context;
        Models.FlipCardRewardsList rewardsDate = ModelLoader.getInstance(mContext).getLocalLoader()
                .get(Models.FLIP_CARD_REWARDS, Models.FlipCardRewardsList.class);
        
        mValues = new ArrayList<Models.RewardItem>();
        
        // When the stored list is empty, init() fills it before the copy loop; the loop then needs
        // at least nine entries.
        if (rewardsDate.rewards.isEmpty())
        {
        	rewardsDate.init();
        }
        
        // Only indexes 0 to 8 are copied, so the grid always shows exactly nine cards.
        for (int i=0; i < 9; i++)
        {
        	mValues.add(rewardsDate.rewards.get(i));
        }
	}
	
    public ArrayList<Models.RewardItem> getCloneValues()
    {
        ArrayList<Models.RewardItem> copyValues = new ArrayList<Models.RewardItem>();
        for (int i = 0; i < mValues.size(); i++)
        {
            // Each entry is added as the result of its clone(), not the adapter's own reference.
            copyValues.add(mValues.get(i).clone());
        }
        return copyValues;
    }
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, because the list is fixed once built.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		
		if (view == null)
		{
			// A recycled view is reused as it is; only a null view is inflated fresh.
			view = LayoutInflater.from(mContext).inflate(R.layout.fragment_flipcard_poker, null);
		}

		// fixed tag keys under which the child views are stored
		view.setTag(555819296, view.findViewById(R.id.poker));
		// The tags are set on every call, including for recycled views, so each key holds the
		// child view from that card layout.
		view.setTag(555819297, view.findViewById(R.id.img_poker));
		view.setTag(555819298, view.findViewById(R.id.drawitem_restart));
		view.setTag(555819299, view.findViewById(R.id.content_phonecard));
		view.setTag(555819300, view.findViewById(R.id.content_diamond));
		

		return view;
	}

}
