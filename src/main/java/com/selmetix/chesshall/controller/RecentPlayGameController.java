/*
 * Fills the four recent-game icon slots from the "ids" int array in the arguments, giving each
 * slot this controller and game source 9. Slots past the array's length are hidden. With no
 * arguments or an empty array, the slots keep their layout state.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.view.custom.GameIconView;

public class RecentPlayGameController extends FragmentController {

    @Override
    public void onCreate(Bundle argments) {
        super.onCreate(argments);

        if (argments != null) {
            int[] mRecentPlayGameIds = argments.getIntArray("ids");
            GameIconView[] icons = new GameIconView[4];
            if (mRecentPlayGameIds.length > 0) {
                icons[0] = (GameIconView) findViewById(R.id.icon1);
                icons[1] = (GameIconView) findViewById(R.id.icon2);
                icons[2] = (GameIconView) findViewById(R.id.icon3);
                icons[3] = (GameIconView) findViewById(R.id.icon4);
                // Every slot gets the controller and source, including hidden ones, and at most
                // the first four ids are shown.
                for (int i = 0; i < icons.length; i++) {
                    icons[i].setController(this);
                    icons[i].setGameSource(9);
                    if (i < mRecentPlayGameIds.length) {
                        icons[i].setVisibility(View.VISIBLE);
                        icons[i].setGameId(mRecentPlayGameIds[i]);
                    } else {
                        icons[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

}
