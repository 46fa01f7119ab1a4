/*
 * Fills two rows of four game icons from the "ids" argument and gives each icon this controller,
 * source 3 and a statistics position derived from "page". Row one shows ids 0–3, and row two shows
 * ids 4–7. On page 2, when an eighth id exists, its slot is replaced by an all-games button. With
 * no arguments or an empty id array, nothing is set up.
 */
package com.selmetix.chesshall.controller;

import android.os.Bundle;
import android.view.View;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.view.custom.GameIconView;

public class SpecialGamePageController extends FragmentController {
	@Override
	public void onCreate(Bundle argments) {
		super.onCreate(argments);
		if (argments != null) {
			// When a bundle is given it must contain "ids"; its length is read without a null
			// check.
			int idlists[] = argments.getIntArray("ids");
			int page=argments.getInt("page");
			View layout=findViewById(R.id.row1);
			GameIconView icons[]=new GameIconView[4];
			if (idlists.length > 0) {
				icons[0]=(GameIconView) layout.findViewById(R.id.icon1);
				icons[1]=(GameIconView) layout.findViewById(R.id.icon2);
				icons[2]=(GameIconView) layout.findViewById(R.id.icon3);
				icons[3]=(GameIconView) layout.findViewById(R.id.icon4);
				// Positions run from page*8+4 to page*8+11 over both rows; for example, page 1
				// gives 12–15 in row one and 16–19 in row two.
				icons[0].setStatisticsPosition(page*8+4);
				icons[1].setStatisticsPosition(page*8+5);
				icons[2].setStatisticsPosition(page*8+6);
				icons[3].setStatisticsPosition(page*8+7);
				for(int i=0;i<icons.length;i++){
					icons[i].setController(this);
					icons[i].setGameSource(3);
					// Slots past the end of the list are hidden; with 3 ids, slots 0–2 show games
					// and slot 3 is invisible.
					if(i<idlists.length){
						icons[i].setVisibility(View.VISIBLE);
						icons[i].setGameId(idlists[i]);
					}else{
						icons[i].setVisibility(View.INVISIBLE);
					}
				}
				
				layout=findViewById(R.id.row2);
				icons[0]=(GameIconView) layout.findViewById(R.id.icon1);
				icons[1]=(GameIconView) layout.findViewById(R.id.icon2);
				icons[2]=(GameIconView) layout.findViewById(R.id.icon3);
				icons[3]=(GameIconView) layout.findViewById(R.id.icon4);
				icons[0].setStatisticsPosition(page*8+8);
				icons[1].setStatisticsPosition(page*8+9);
				icons[2].setStatisticsPosition(page*8+10);
				icons[3].setStatisticsPosition(page*8+11);
				// With four ids or fewer, row two is only hidden, and its icons get no controller
				// or source.
				if(idlists.length>4){
					for(int i=0;i<icons.length;i++){
						icons[i].setController(this);
						icons[i].setGameSource(3);
						if(i+4<idlists.length){
							// Reached only when at least eight ids exist; the last icon is hidden,
							// so the eighth id is never shown and the button takes its place.
							if(page==2&&i==3){
								icons[3].setVisibility(View.INVISIBLE);
								View allgames=layout.findViewById(R.id.btn_allgames);
								allgames.setVisibility(View.VISIBLE);
								AppUtils.setClickZoomEffect(allgames);
								allgames.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showAllGames();
									}
								});
							}else{
								icons[i].setVisibility(View.VISIBLE);
								icons[i].setGameId(idlists[i+4]);
							}
						}else{
							icons[i].setVisibility(View.INVISIBLE);
						}
					}
				}else{
					for(int i=0;i<icons.length;i++){
						icons[i].setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Logs the "SpecialGamesAll" event, then opens secondary page 9.
	 */
	private void showAllGames() {
		Statistics.onEvent(getContext(), "SpecialGamesAll");
		enterSecondaryPage(9);
	}
}
