/*
 * Opens the SDK's store screens from the game through StoreFlow helpers and checks them against
 * the catalogue in server.data. Tests edit that catalogue in place so that pages or details first
 * fail and then succeed. Lists are read by row index, with row 0 as the header, so the first game
 * sits at row 1. Each asynchronous load is awaited through its visible state. The server's last
 * request of each kind shows which page or page size the screen asked for.
 */
package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import mobi.quadelia.page.AppListPageableAdapter;
import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.ViewFlow;

/**
 * The game center as the game opens it: the recommended list with its carousel and pages, the
 * game info tabs and the introduction, the forum, against the stand-in catalogue.
 */
public class GameCenterTest extends StoreFlow {

	@Test
	public void recommendedListShowsCarouselAndGames() throws Exception {
		// The catalogue here holds three games, ids 101 to 103.
		final ActivityRecommendsList list = center();
		final ListView rows = (ListView) view(list, "j7_list");
		final ViewFlow flow = (ViewFlow) view(list, "j7_viewflow");
		// The check waits for the carousel's adapter and for row 3, the last game, to have its
		// icon loaded as a BitmapDrawable.
		until("carousel and icons", new Callable<Boolean>() {
			public Boolean call() {
				return flow.getAdapter() != null && ((ImageView) view(rows.getChildAt(3),
						"j7_app_icon")).getDrawable() instanceof BitmapDrawable;
			}
		});
		shot(list, "store-1-recommended");
		// Header, three games, footer.
		assertEquals(5, rows.getCount());
		// The list asked for page 1, and the carousel asked for three top games, which is why its
		// click below can give any id from 101 to 103.
		assertEquals("1", server.last("recommendList").get("pageNo"));
		assertEquals("3", server.last("recommendTopList").get("pageSize"));
		assertEquals("星际突围", ((TextView) view(rows.getChildAt(1), "j7_app_name")).getText()
				.toString());
		assertEquals("40210人在玩", ((TextView) view(rows.getChildAt(2), "j7_app_attention"))
				.getText().toString());

		// Row 2 is the second game, id 102; clicking it starts GameInfoActivity with its id and
		// name.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent info = started(GameInfoActivity.class);
		assertEquals(102, info.getIntExtra("id", 0));
		assertEquals("三国战记", info.getStringExtra("name"));

		// The carousel shows whichever top game it currently holds, so only the range of the id is
		// checked.
		flow.getSelectedView().performClick();
		int id = started(GameInfoActivity.class).getIntExtra("id", 0);
		assertTrue(id >= 101 && id <= 103);

		// A row's button taken off the window and put back still follows its game.
		TextView action = (TextView) view(rows.getChildAt(1), "j7_action");
		// Removing the button and re-adding it at its old index detaches it from the window and
		// attaches it again; the click must still start that row's download, shown by the
		// downloading label.
		ViewGroup row = (ViewGroup) action.getParent();
		int at = row.indexOfChild(action);
		row.removeView(action);
		row.addView(action, at);
		action.performClick();
		assertEquals(string("j7_downloading"), action.getText().toString());
	}

	@Test
	public void failedPagesAreAskedAgainOnReload() throws Exception {
		JSONArray games = new JSONArray();
		// Twelve copies of the first game get their own ids 201 to 212, their own names and their
		// own apk files.
		for (int i = 0; i < 12; i++) {
			games.put(new JSONObject(server.data.getJSONArray("games").getJSONObject(0).toString())
					.put("id", 201 + i).put("name", "游戏" + i).put("app", "g" + i + ".apk"));
		}
		// A page holding an item without its name cannot be read: pages 1 and 2 fail first.
		games.getJSONObject(0).remove("name");
		// Item 10 is the first game of page 2, so page 1 holds ten games: 12 rows with header and
		// footer after page 1, and 14 after page 2.
		games.getJSONObject(10).remove("name");
		server.data.put("games", games);
		final ActivityRecommendsList list = center();
		View reload = view(list, "j7_reload");
		assertEquals(View.VISIBLE, reload.getVisibility());
		shot(list, "store-2-first-page-failed");

		// Restoring the name in the shared array repairs the catalogue before the reload asks for
		// the page again.
		games.getJSONObject(0).put("name", "游戏0");
		view(reload, "j7_btn_reload").performClick();
		final ListView rows = (ListView) view(list, "j7_list");
		until("page 1", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == 12;
			}
		});
		// The retry asks for page 1 again instead of moving on to page 2.
		assertEquals("1", server.last("recommendList").get("pageNo"));

		// Scrolling to the end asks for page 2, which fails and offers its reload footer.
		rows.setSelection(11);
		// The reload footer belongs to the wrapped pageable adapter, not to the list's header-view
		// wrapper.
		final View footer = ((AppListPageableAdapter) ((HeaderViewListAdapter) rows.getAdapter())
				.getWrappedAdapter()).getReloadingView();
		until("page 2 failure", new Callable<Boolean>() {
			public Boolean call() {
				return footer.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("2", server.last("recommendList").get("pageNo"));
		games.getJSONObject(10).put("name", "游戏10");
		view(footer, "j7_btn_reload").performClick();
		until("page 2", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == 14;
			}
		});
		// The second retry asks for page 2 again, and its two games bring the count from 12 to 14.
		assertEquals("2", server.last("recommendList").get("pageNo"));
	}

	@Test
	public void gameIntroduceLoadsAfterFailureWithTabsAndButtons() throws Exception {
		JSONArray games = server.data.getJSONArray("games");
		// Taking game 101 out of the catalogue makes its detail request fail; the entry is kept so
		// it can be put back later.
		JSONObject first = (JSONObject) games.remove(0);
		// The game opens its own introduction while the platform does not know the game yet.
		assertEquals(0, J7GameCenter.getInstance().enterGameIntroduce(game, 101, "星际突围", 0));
		open(DummyActivity.class, started(DummyActivity.class));
		final GameInfoActivity info = open(GameInfoActivity.class, started(GameInfoActivity.class));
		// The introduction is the current child activity inside GameInfoActivity's tabs.
		final GameIntroduceActivity intro = (GameIntroduceActivity) info.getLocalActivityManager()
				.getCurrentActivity();
		until("detail failure", new Callable<Boolean>() {
			public Boolean call() {
				return view(intro, "j7_btn_reload").getVisibility() == View.VISIBLE;
			}
		});
		// The failure also shows the network error toast, whose string is found by its resource
		// name.
		assertEquals(intro.getString(EGameUtils.findId(intro, "j7_network_error", "string")),
				ShadowToast.getTextOfLatestToast());

		// An answer without the description offers reload again.
		JSONObject noDesc = new JSONObject(first.toString());
		// A copy of 101 without desc is appended, so the game is found but its detail is rejected;
		// the copy is removed again before the real entry goes back.
		noDesc.remove("desc");
		games.put(noDesc);
		view(intro, "j7_btn_reload").performClick();
		until("bad detail", new Callable<Boolean>() {
			public Boolean call() {
				return view(intro, "j7_btn_reload").getVisibility() == View.VISIBLE;
			}
		});
		games.remove(games.length() - 1);

		games.put(first);
		view(intro, "j7_btn_reload").performClick();
		// Success shows the detail layout and loads the first screenshot into j7_img0.
		until("detail and pictures", new Callable<Boolean>() {
			public Boolean call() {
				return view(intro, "j7_linearlayout_1").getVisibility() == View.VISIBLE
						&& ((ImageView) view(intro, "j7_img0")).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertEquals("版本：1.2.0", text(intro, "j7_tv_game_version"));
		assertTrue(text(intro, "j7_tv_game_size").startsWith("大小："));
		TextView desc = (TextView) view(intro, "j7_tv_desc");
		// The description starts folded to 4 lines with an expand control, and expanding it raises
		// the limit to 9999.
		assertEquals(4, desc.getMaxLines());
		assertEquals(View.VISIBLE, view(intro, "j7_tv_expand").getVisibility());
		shot(info, "store-3-game-info");
		view(intro, "j7_tv_expand").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9999, desc.getMaxLines());
		assertEquals(4, ((TabHost) info.findViewById(android.R.id.tabhost)).getTabWidget()
				.getTabCount());

		view(info, "j7_btn_bbs").performClick();
		// The forum button starts a view intent on the forum page for app 101.
		assertEquals("http://bbs.gameforum.example/forum-app101-1.html", nextStarted().getDataString());
		view(info, "j7_btn_share").performClick();
		// Share starts a chooser whose wrapped intent carries the share text: the game name
		// followed by a link containing the id.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("我在玩星际突围，快来一起玩！http://127.0.0.1:18080/s/101/"));
		// The pause separates the comment click from the share click before it.
		Thread.sleep(900);
		view(info, "j7_btn_comment").performClick();
		assertEquals(101, started(GameCommentActivity.class).getIntExtra("id", 0));

		// More games: the recommended list, here with nothing to recommend.
		server.data.put("games", new JSONArray());
		Thread.sleep(900);
		// On the info screen, j7_signoff is visible and opens the recommended list; with the
		// catalogue emptied, that list shows its no-record text.
		assertEquals(View.VISIBLE, view(info, "j7_signoff").getVisibility());
		view(info, "j7_signoff").performClick();
		final ActivityRecommendsList list = open(ActivityRecommendsList.class,
				started(ActivityRecommendsList.class));
		until("empty list", new Callable<Boolean>() {
			public Boolean call() {
				return view(list, "j7_txt_no_record").getVisibility() == View.VISIBLE;
			}
		});
		shot(list, "store-4-no-games");

		// enterGameBBS starts the forum intent for the given id directly, without an info screen
		// in between.
		J7GameCenter.getInstance().enterGameBBS(game, 102, 0);
		assertEquals("http://bbs.gameforum.example/forum-app102-1.html", nextStarted().getDataString());
	}

}
