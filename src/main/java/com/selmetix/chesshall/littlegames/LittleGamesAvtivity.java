/*
 * Hosts one of three mini-games as a fragment, chosen by the "page" intent extra, and sets the
 * matching title and back button. Both on-screen back buttons and the hardware back key go to
 * onBack, which first asks the current fragment whether it may leave; only if it agrees does the
 * activity play a sound and finish. Because onBack casts mFragment by typeForFragment, the two
 * fields must stay in step.
 */
package com.selmetix.chesshall.littlegames;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.littlegames.flipcards.NinePokersFragment;
import com.selmetix.chesshall.littlegames.happyscratch.HappyScratchFragment;
import com.selmetix.chesshall.littlegames.moneytree.MoneyTreeFragment;
import com.selmetix.chesshall.statistics.Statistics;
import com.selmetix.chesshall.util.AppUtils;

public class LittleGamesAvtivity extends Activity {
	
	private Fragment mFragment;
	private View btnBack1;
	private View btnBack2;
	/**
	 * Page index from the intent; onCreate, the title and onBack all branch on it.
	 */
	private int typeForFragment;
	/**
	 * The page codes expected in the "page" extra.
	 */
	public interface LittleGamePages
	{
		public static final int HAPPY_SCARTCH = 0;
		public static final int FLIP_CARD = 1;
		public static final int MONEY_TREE = 2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_littlegames);
		
		// A missing "page" extra defaults to 0, the scratch game; a missing "IsBackToMain"
		// defaults to true.
		typeForFragment = getIntent().getIntExtra("page", 0);
		boolean isBackToMain = getIntent().getBooleanExtra("IsBackToMain", true);

		// Must follow setContentView, since it looks up the back buttons in that layout.
		initBackBtnType(isBackToMain);

		
		// For an index outside the three codes mFragment stays null.
		switch (typeForFragment) {
		case LittleGamePages.HAPPY_SCARTCH:
			mFragment = new HappyScratchFragment();
			break;
		case LittleGamePages.FLIP_CARD:
			mFragment = new NinePokersFragment();
			break;
		case LittleGamePages.MONEY_TREE:
			mFragment = new MoneyTreeFragment();
			break;
		default:
			break;
		}
		getFragmentManager().beginTransaction().replace(R.id.content, mFragment).commit();
		
		// 统计添加
		Statistics.postClientData(this);

        // The title is set last, after the fragment is replaced and the client data is posted.
        setTitleByPageIndex(typeForFragment);
	}

    private void setTitleByPageIndex(int pageIndex)
    {
        TextView title = (TextView) findViewById(R.id.title);
        // The scratch title is the starting value, so HAPPY_SCARTCH and any unknown index both
        // show it.
        String titleString = getResources().getString(R.string.title_happy_scratch);
        switch (pageIndex)
        {
            case LittleGamePages.FLIP_CARD:
                titleString = getResources().getString(R.string.title_nine_pokers);
                break;
            case LittleGamePages.MONEY_TREE:
            	titleString = getResources().getString(R.string.title_money_tree);
                break;
            default:
                break;
        }
        title.setText(titleString);
    }

	private void initBackBtnType(boolean isBackToMain)
    {
        btnBack1 = findViewById(R.id.btn_back1);
        btnBack2 = findViewById(R.id.btn_back2);

        btnBack1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBack();
            }
        });

        btnBack2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBack();
            }
        });

        // Runs after both buttons are assigned, because setBackButtonLevel touches both.
        setBackButtonLevel(isBackToMain);
    }

    /**
     * 设置回退按钮子视图的显示层级
     *
     * @param secondary 当次级子视图时，设置为true；否则设置为false
     */
    public void setBackButtonLevel(boolean secondary)
    {
        // Exactly one of the two buttons is shown; INVISIBLE keeps the hidden one's layout space,
        // so the visible button does not shift.
        if (secondary)
        {
            btnBack1.setVisibility(View.VISIBLE);
            btnBack2.setVisibility(View.INVISIBLE);
        }
        else
        {
            btnBack2.setVisibility(View.VISIBLE);
            btnBack1.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the back key, so the default finish does not happen and the
        // fragment's answer in onBack decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	public void onBack()
	{
		// Starts true so that for an unknown page index the activity finishes at once.
		boolean flag = true;
		switch (typeForFragment) {
		case LittleGamePages.HAPPY_SCARTCH:
			flag = ((HappyScratchFragment)mFragment).onBack();
			break;
		case LittleGamePages.FLIP_CARD:
			flag = ((NinePokersFragment)mFragment).onBack();
			break;
		case LittleGamePages.MONEY_TREE:
			flag = ((MoneyTreeFragment)mFragment).onBack();
			break;
		default:
			break;
		}
		
		// A fragment returns false when it handles back itself, for example by closing an inner
		// state, and the activity then stays open.
		if (flag)
		{
			AppUtils.soundPlay(0);
			finish();
		}
	}
	
}
