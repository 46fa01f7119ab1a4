/*
 * Hosts every secondary page in one activity. The "page" extra indexes two parallel tables,
 * sLayoutIds and sControllers, which pick the fragment layout and its controller. onCreate binds
 * SecondaryPageController for the title bar, builds the page fragment with the same extras, pushes
 * its controller onto ActivityControllerManager's stack and shows the fragment in R.id.content.
 * Back presses and activity results reach the page controller first, and onDestroy removes it from
 * the stack. A new page needs an entry at the same index in both tables.
 */
package com.selmetix.chesshall.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selmetix.chesshall.R;
import com.selmetix.chesshall.controller.AboutPageController;
import com.selmetix.chesshall.controller.AllGamesInSortPageController;
import com.selmetix.chesshall.controller.BindPhonePageController;
import com.selmetix.chesshall.controller.ChangePwdPageController;
import com.selmetix.chesshall.controller.CommonQAPageController;
import com.selmetix.chesshall.controller.ConsumpationRecordsPageController;
import com.selmetix.chesshall.controller.FeedbackDetailsPageController;
import com.selmetix.chesshall.controller.FeedbackListPageController;
import com.selmetix.chesshall.controller.FeedbackPageController;
import com.selmetix.chesshall.controller.FindPswPageController;
import com.selmetix.chesshall.controller.ForumPageController;
import com.selmetix.chesshall.controller.GetDiamondsMergedPageController;
import com.selmetix.chesshall.controller.LoginPageController;
import com.selmetix.chesshall.controller.MorePageController;
import com.selmetix.chesshall.controller.MyBagPageController;
import com.selmetix.chesshall.controller.NotificationDetailPageController;
import com.selmetix.chesshall.controller.NotificationPageController;
import com.selmetix.chesshall.controller.PickHeadPageController;
import com.selmetix.chesshall.controller.RankListGetRewardPageController;
import com.selmetix.chesshall.controller.RankListPageController;
import com.selmetix.chesshall.controller.RechargePageController;
import com.selmetix.chesshall.controller.RegisterPageController;
import com.selmetix.chesshall.controller.SecondaryPageController;
import com.selmetix.chesshall.controller.SettingsPageController;
import com.selmetix.chesshall.controller.ShoppingPageController;
import com.selmetix.chesshall.controller.UnbundlingPageController;
import com.selmetix.chesshall.controller.UninstallPageController;
import com.selmetix.chesshall.controller.UserInfoPageController;
import com.selmetix.chesshall.controller.base.ActivityController.BaseControlledActivity;
import com.selmetix.chesshall.controller.base.ActivityControllerManager;
import com.selmetix.chesshall.controller.base.FragmentController;
import com.selmetix.chesshall.controller.base.FragmentController.SimpleControlledFragment;

/**
 * Host of all secondary pages: the title bar comes from SecondaryPageController, the page itself
 * is a SimpleControlledFragment built from the tables below (index = page).
 */
public class SecondaryActivity extends BaseControlledActivity {
	private static final String TAG = SecondaryActivity.class.getSimpleName();

	/**
	 * Must keep the same length and order as sControllers, since both are read with the same page
	 * index. Entries 12 and 27 both hold fragment_bind_phone with BindPhonePageController, so
	 * those two page numbers open the same layout and controller.
	 */
	public static final int[] sLayoutIds = { R.layout.fragment_settings, R.layout.fragment_feedback,
			R.layout.fragment_feedback_details, R.layout.fragment_common_questions, R.layout.fragment_notifications,
			R.layout.fragment_login, R.layout.fragment_register, R.layout.fragment_findpsw, R.layout.fragment_about,
			R.layout.fragment_all_games_in_sort, R.layout.fragment_user_profile,
			R.layout.fragment_consumption_records, R.layout.fragment_bind_phone, R.layout.fragment_change_psw,
			R.layout.fragment_notifications_detail, R.layout.fragment_shopping_web, R.layout.fragment_recharge_new,
			R.layout.fragment_more, R.layout.fragment_head_pick, R.layout.fragment_get_diamonds_merged,
			R.layout.fragment_uninstall, R.layout.fragment_feedback_listview, R.layout.fragment_ranklist,
			R.layout.fragment_ranklist_getreward, R.layout.fragment_forum, R.layout.fragment_mybag,
			R.layout.fragment_unbind_phone, R.layout.fragment_bind_phone
	};

	/**
	 * A raw Class array is built because Java cannot create a generic array; assigning it to the
	 * bounded type is what needs the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends FragmentController>[] sControllers = new Class[] {
			SettingsPageController.class, FeedbackPageController.class, FeedbackDetailsPageController.class,
			CommonQAPageController.class, NotificationPageController.class, LoginPageController.class,
			RegisterPageController.class, FindPswPageController.class, AboutPageController.class,
			AllGamesInSortPageController.class, UserInfoPageController.class,
			ConsumpationRecordsPageController.class, BindPhonePageController.class, ChangePwdPageController.class,
			NotificationDetailPageController.class, ShoppingPageController.class, RechargePageController.class,
			MorePageController.class, PickHeadPageController.class, GetDiamondsMergedPageController.class,
			UninstallPageController.class, FeedbackListPageController.class, RankListPageController.class,
			RankListGetRewardPageController.class, ForumPageController.class, MyBagPageController.class,
			UnbundlingPageController.class, BindPhonePageController.class
	};

	/**
	 * Controller of the page shown. It is set in onCreate and is null before that, after an early
	 * finish and after onDestroy.
	 */
	private FragmentController mPageController;

	/**
	 * @return the page's controller class, null for a page out of range
	 */
	public static Class<? extends FragmentController> getControllerByPageIndex(int page) {
		// The range check uses sControllers only, so onCreate's sLayoutIds[page] relies on both
		// tables having the same length. With 28 entries, page 28 or -1 returns null.
		if (page < 0 || page >= sControllers.length) {
			return null;
		}
		return sControllers[page];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Page fragments cannot be rebuilt by the system (no controller), so none is restored.
		super.onCreate(null);

		Bundle argments = getIntent().getExtras();
		// An activity started without extras still gets a Bundle, so page falls back to 0, the
		// settings page, and both controllers receive non-null arguments.
		if (argments == null) {
			argments = new Bundle();
		}
		int page = argments.getInt("page", 0);
		Class<? extends FragmentController> clazz = getControllerByPageIndex(page);
		// An unknown page finishes the activity before any layout or controller is set, so
		// onBackPressed, onActivityResult and onDestroy find mPageController null.
		if (clazz == null) {
			Log.e(TAG, "#onCreate:page=" + page + " out of index");
			finish();
			return;
		}

		setContentView(R.layout.activity_secondary);
		bindController(SecondaryPageController.class, argments);

		SimpleControlledFragment fragment = SimpleControlledFragment.newInstance(sLayoutIds[page], clazz, argments);
		// At this point SecondaryPageController is already bound, but no page controller has been
		// pushed, so finishing leaves the stack unchanged.
		if (fragment == null) {
			finish();
			return;
		}
		mPageController = fragment.getController();
		// On the stack the page lies above SecondaryPageController, so enterSecondaryPage sees it.
		ActivityControllerManager.getInstance().pushController(mPageController);
		// replace removes any fragment already in R.id.content. commit only schedules the change,
		// so the page's views exist after this method returns.
		getFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
	}

	@Override
	public void onBackPressed() {
		// The page answers first, then SecondaryPageController, then the default (finish).
		if (mPageController == null || !mPageController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mPageController != null) {
			// super runs first. The page controller then sees every result, whatever its
			// requestCode, because this activity does not filter them.
			mPageController.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPageController != null) {
			// Without this, the manager's stack would keep the controller of a page whose fragment
			// and activity are gone.
			ActivityControllerManager.getInstance().removeController(mPageController);
			mPageController = null;
		}
	}
}
