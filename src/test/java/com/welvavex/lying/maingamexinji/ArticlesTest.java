/*
 * Each test builds the intent a caller would send, opens the activity, waits on until-conditions
 * for the list or view state, then checks two things: the request parameters the local platform
 * server recorded (read through server.last) and the intents the screen started. rows is the
 * shared wait for lists. It counts adapter items minus header views minus one more item, so n is
 * the number of article or comment rows only. send fills and submits the comment form for both the
 * user and guest cases. hasTouch and touch drive the banner's swipe and tap.
 */
package com.welvavex.lying.maingamexinji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import mobi.quadelia.ActivityArticleDetail;
import mobi.quadelia.ActivityArticlesCenter;
import mobi.quadelia.ActivityArticlesList;
import mobi.quadelia.ActivityCommentsList;
import mobi.quadelia.ActivityPushDetail;
import mobi.quadelia.GameCommentActivity;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.sdk.J7ServerUtils;
import mobi.quadelia.util.EGameConstants;
import platform.PlatformServer;
import support.Flow;
import support.RealTabActivity;

/**
 * Articles and comments: the game's strategy and evaluation tabs, the articles center with its
 * banner, an article page with share and comments, posting comments as a user and as a guest,
 * and a push's page. Activities are opened with the intents their senders build.
 */
public class ArticlesTest extends Flow {

	/**
	 * Runs before every test, so EGameConstants.SERVER_URL already holds the server address when
	 * articlePageSharesAndOpensComments and pushOpensItsPage build their expected page URLs from
	 * it.
	 */
	@Before
	public void serverUrls() {
		// As initSDK does first, before anything reads EGameConstants.
		J7ServerUtils.getIntence(RuntimeEnvironment.getApplication()).getServerUrl();
	}

	@Test
	public void gameStrategyTabPagesAndOpensArticle() throws Exception {
		// GameInfoActivity's strategy tab.
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), ActivityArticlesList.class)
				.putExtra("appId", 101).putExtra("typeId", 3).putExtra("isFromGame", true);
		// A tab opened from a game passes appId as an int extra; the request carries it as the
		// string "101".
		ActivityArticlesList screen = open(ActivityArticlesList.class, tab);
		ListView list = rows(screen, 10);
		assertEquals("101", server.last("articleList").get("appId"));
		// With isFromGame set there is no banner header, so list positions map straight to rows.
		assertEquals(0, list.getHeaderViewsCount());
		// Scrolling to the end loads page 2: all 12 strategy articles of the game.
		list.setSelection(9);
		// Twelve rows means page 2 added the last 2 articles to the first 10.
		rows(screen, 12);
		assertEquals("2", server.last("articleList").get("pageNo"));
		shot(screen, "articles-1-game-strategy");

		// Position 11 is the twelfth row; with no header it is article 12, and its articleType 3
		// comes from the tab's typeId.
		list.performItemClick(null, 11, 11);
		Intent detail = started(ActivityArticleDetail.class);
		assertEquals(12, detail.getIntExtra("articleId", 0));
		assertEquals(3, detail.getIntExtra("articleType", 0));
		assertEquals("攻略：坐骑收集", detail.getStringExtra("articleName"));
	}

	@Test
	public void listFailsThenReloads() throws Exception {
		// Stopping the server before the screen opens makes the first list load fail, which is
		// what brings up the reload panel.
		server.stop();
		Intent tab = new Intent(RuntimeEnvironment.getApplication(), ActivityArticlesList.class)
				.putExtra("appId", 101).putExtra("typeId", 2).putExtra("isFromGame", true);
		final ActivityArticlesList screen = open(ActivityArticlesList.class, tab);
		until("reload", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(screen, "j7_reload").getVisibility() == View.VISIBLE;
			}
		});
		// The reload button sits inside the j7_reload panel, so it is looked up from that view,
		// not from the activity.
		final Button reload = (Button) view(view(screen, "j7_reload"), "j7_btn_reload");
		until("reload text", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the button's text as well as the panel's visibility, so the screenshot
				// shows the error text.
				return string("j7_network_error").equals(reload.getText().toString());
			}
		});
		shot(screen, "articles-2-reload");
		// A fresh server on the same port lets the reload succeed; reassigning the field makes
		// server.last read this server's records.
		server = PlatformServer.start(PlatformServer.PORT);
		reload.performClick();
		rows(screen, 2);
		// pageNo 1 shows that reload starts again from the first page.
		assertEquals("1", server.last("articleList").get("pageNo"));
	}

	/**
	 * The RealTabActivity shadows make the center's TabHost start real child activities, which
	 * getLocalActivityManager().getCurrentActivity() then returns.
	 */
	@Test
	@Config(shadows = { RealTabActivity.class, RealTabActivity.Host.class,
			RealTabActivity.Spec.class, RealTabActivity.NoSandbox.class, RealTabActivity.Child.class })
	public void centerShowsTabsAndBannerOpensArticle() throws Exception {
		ActivityArticlesCenter center = open(ActivityArticlesCenter.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityArticlesCenter.class));
		// Strategy is the default tab: all apps, with the banner of the top three.
		ActivityArticlesList strategy = (ActivityArticlesList) center.getLocalActivityManager()
				.getCurrentActivity();
		ListView list = rows(strategy, 10);
		// Unlike a game's tab, the center sends no appId at all.
		assertNull(server.last("articleList").get("appId"));
		// The one header is the banner, so row positions in this list are shifted by one.
		assertEquals(1, list.getHeaderViewsCount());
		// The banner asks the top list for exactly 3 articles.
		assertEquals("3", server.last("articleTopList").get("pageSize"));
		View first = view(strategy, "j7_img0");
		// Touches dispatched before the banner has set its touch listener would be lost, so the
		// swipe waits for it.
		until("banner", hasTouch(first));
		// A swipe to the left shows the next picture and moves the dot.
		touch(first, 300, 100);
		// Down at x 300 and up at x 100 is a 200 px move to the left, which advances the flipper
		// to child 1.
		assertEquals(1, ((android.widget.ViewFlipper) view(strategy, "j7_viewflipper")).getDisplayedChild());
		View second = view(strategy, "j7_img2");
		shot(center, "articles-3-center-strategy");
		// Down at 200 and up at 205 moves only 5 px, which is taken as a tap on the shown picture
		// and opens article 2.
		touch(second, 200, 205);
		Intent detail = started(ActivityArticleDetail.class);
		assertEquals(2, detail.getIntExtra("articleId", 0));
		assertEquals("攻略：装备强化", detail.getStringExtra("articleName"));
		// A tap on a row under the banner opens that row's article.
		list.performItemClick(null, 1, 1);
		// Position 1 is the first row after the banner header, so it opens article 1.
		assertEquals(1, started(ActivityArticleDetail.class).getIntExtra("articleId", 0));

		// The news tab is index 0; strategy, the default, is at another index.
		center.getTabHost().setCurrentTab(0);
		ActivityArticlesList news = (ActivityArticlesList) center.getLocalActivityManager()
				.getCurrentActivity();
		ListView newsList = rows(news, 3);
		assertEquals("新服今日开启", ((TextView) view(newsList.getChildAt(1), "j7_title")).getText().toString());
		// Only the current tab gets a background, so tab 0 has one and the unselected tab 2 has
		// none.
		assertTrue(center.getTabWidget().getChildAt(0).getBackground() != null);
		assertNull(center.getTabWidget().getChildAt(2).getBackground());
		shot(center, "articles-4-center-news");
	}

	@Test
	public void articlePageSharesAndOpensComments() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticleDetail.class)
				.putExtra("articleId", 1).putExtra("articleType", 3).putExtra("articleName", "攻略：新手入门");
		ActivityArticleDetail detail = open(ActivityArticleDetail.class, intent);
		// The expected page URL needs the server URL that serverUrls set before the test.
		String page = EGameConstants.SERVER_URL + "method=articlePage&articleId=1";
		assertEquals(page, shadowOf((android.webkit.WebView) view(detail, "j7_web")).getLastLoadedUrl());
		// The catalog name comes from articleType 3, giving the strategy label rather than the
		// article's own name.
		assertEquals(string("j7_articles_strategy"), ((TextView) view(detail, "j7_catalog_name")).getText().toString());
		// The WebView is given an HTML page, not JSON.
		HttpURLConnection http = (HttpURLConnection) new URL(page).openConnection();
		assertTrue(http.getContentType().startsWith("text/html"));
		// The \A delimiter makes Scanner return the whole response body as one token.
		assertTrue(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("新手入门的要点"));
		shot(detail, "articles-5-detail");

		view(detail, "j7_btn_share_article").performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Sharing starts a chooser; the text to share is in the intent wrapped in its
		// EXTRA_INTENT, and it must carry both the article name and the page URL.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("攻略：新手入门") && shared.contains(page));
		// A second tap at once is taken for a double click and ignored.
		view(detail, "j7_btn_comment_article").performClick();
		// Nothing started: the comment tap came too soon after the share tap.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// 850 ms is enough for the next tap to count as a new click.
		Thread.sleep(850);
		view(detail, "j7_btn_comment_article").performClick();
		Intent comments = started(ActivityCommentsList.class);
		assertEquals(1, comments.getIntExtra("id", 0));
		// Comments on an article are opened with type 1, while a game's comments tab uses type 0.
		assertEquals(1, comments.getIntExtra("type", 0));
		view(detail, "j7_btn_back").performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void userCommentOnArticleIsListedFirst() throws Exception {
		AccountManager user = loggedIn("reader", "pwd123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCommentsList.class)
				.putExtra("id", 1).putExtra("name", "攻略：新手入门").putExtra("type", 1);
		ActivityController<ActivityCommentsList> controller = Robolectric.buildActivity(
				ActivityCommentsList.class, intent).setup();
		ActivityCommentsList comments = controller.get();
		rows(comments, 1);
		// The comment button is shown on this list for a logged-in user.
		assertEquals(View.VISIBLE, view(comments, "j7_comment").getVisibility());

		view(comments, "j7_btn_comment").performClick();
		Intent write = started(GameCommentActivity.class);
		assertEquals(1, write.getIntExtra("type", 0));
		// Pausing the list here lets the later resume trigger its refresh, as happens when the
		// form closes over it.
		controller.pause();
		GameCommentActivity form = open(GameCommentActivity.class, write);
		send(form, 4, "写得很 详细");
		Map<String, String> added = server.last("addArticleComment");
		// The request carries the logged-in user's id; the rating of 4 is sent as grade "4".
		assertEquals(String.valueOf(user.getUserId()), added.get("userId"));
		assertEquals("写得很 详细", added.get("content"));
		assertEquals("4", added.get("grade"));

		controller.resume();
		// After resume the list holds the old comment and the new one, with the new one at child
		// 0.
		ListView list = rows(comments, 2);
		shot(comments, "articles-6-article-comments");
		View row = list.getChildAt(0);
		assertEquals("reader", ((TextView) view(row, "j7_username")).getText().toString());
		assertEquals("写得很 详细", ((TextView) view(row, "j7_content")).getText().toString());
		// The newest comment is listed first yet carries index 2, one more than the existing
		// comment.
		assertEquals("2楼", ((TextView) view(row, "j7_index")).getText().toString());
		// A volume key leaves the list open; Back closes it.
		comments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(comments.isFinishing());
		comments.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(comments.isFinishing());
	}

	@Test
	public void guestCommentOnGameRefreshesItsTab() throws Exception {
		// GameInfoActivity's comments tab of a game nobody commented on yet.
		final Intent tab = new Intent(RuntimeEnvironment.getApplication(), ActivityCommentsList.class)
				.putExtra("id", 102).putExtra("type", 0);
		ActivityController<ActivityCommentsList> controller = Robolectric.buildActivity(
				ActivityCommentsList.class, tab).setup();
		final ActivityCommentsList comments = controller.get();
		// Game 102 has no comments, so the list is replaced by the empty-state view.
		until("no comment", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view(comments, "j7_no_comment").getVisibility() == View.VISIBLE;
			}
		});
		// The title is hidden while there are no comments.
		assertEquals(View.GONE, view(comments, "j7_title").getVisibility());
		controller.pause();

		// GameInfoActivity's comment button, as a guest.
		Intent write = new Intent(RuntimeEnvironment.getApplication(), GameCommentActivity.class)
				.putExtra("id", 102).putExtra("name", "新服游戏").putExtra("type", 0);
		GameCommentActivity form = open(GameCommentActivity.class, write);
		// Sending an empty form only shows a toast and makes no request.
		view(form, "j7_btn_send").performClick();
		// The main looper is idled so the toast posted by the click is shown before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(string("j7_comment_null"), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("addAppComment"));
		shot(form, "articles-7-comment-form");
		send(form, 5, "期待新版本");
		// A guest's comment is sent with userId "0".
		assertEquals("0", server.last("addAppComment").get("userId"));

		controller.resume();
		rows(comments, 1);
		// The refresh on resume replaces the empty state with the one new comment.
		assertEquals(View.GONE, view(comments, "j7_no_comment").getVisibility());
		shot(comments, "articles-8-game-comments");

		// A second comment, then the tab opened afresh: its first load and the refresh the flag
		// asks for must not both be listed.
		send(open(GameCommentActivity.class, write), 3, "还不错");
		// The same tab intent, opened as a new activity, now has two comments to show.
		ActivityCommentsList again = open(ActivityCommentsList.class, tab);
		rows(again, 2);
		// After 300 ms the count must still be 2; if both the first load and the flagged refresh
		// appended their rows, it would have grown past 2.
		Thread.sleep(300);
		rows(again, 2);
	}

	@Test
	public void pushOpensItsPage() throws Exception {
		// The intent PushNotificationService gives a push that is not of type 2.
		String url = EGameConstants.SERVER_URL + "method=articlePage&articleId=13";
		Intent push = new Intent(RuntimeEnvironment.getApplication(), ActivityPushDetail.class)
				.putExtra("name", "评测：画面与操作").putExtra("url", url);
		ActivityPushDetail detail = open(ActivityPushDetail.class, push);
		// The push page loads the URL from the intent exactly as given.
		assertEquals(url, shadowOf((android.webkit.WebView) view(detail, "j7_web")).getLastLoadedUrl());
		// The header shows the push's name, not a category label as the article page does.
		assertEquals("评测：画面与操作", ((TextView) view(detail, "j7_catalog_name")).getText().toString());
		shot(detail, "articles-9-push");
		view(detail, "j7_btn_back").performClick();
		assertTrue(detail.isFinishing());
	}

	/** Fills the form, sends it and waits for the success toast that closes it. */
	private void send(final GameCommentActivity form, int grade, String text) throws Exception {
		((RatingBar) view(form, "j7_ratingBar1")).setRating(grade);
		((EditText) view(form, "j7_edittext_comment")).setText(text);
		// The wait below ends only when the form finishes itself, so a send that fails to close
		// the form is never reported as sent.
		view(form, "j7_btn_send").performClick();
		until("comment sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return form.isFinishing();
			}
		});
		// The success toast is read after the form has finished, so it is the toast of this send.
		assertEquals(string("j7_comment_ok"), ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the screen's list holds n rows and returns the list. */
	private ListView rows(Activity screen, final int n) throws Exception {
		// Every list screen here uses the same j7_list id, so this helper serves articles and
		// comments alike.
		final ListView list = (ListView) view(screen, "j7_list");
		until(n + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter's count includes the header views and one further item. For example,
				// the center's strategy list with one banner header and 10 articles must count 12,
				// since 12 - 1 - 1 = 10.
				return list.getVisibility() == View.VISIBLE && list.getAdapter() != null
						&& list.getAdapter().getCount() - list.getHeaderViewsCount() - 1 == n;
			}
		});
		// Idling the main looper lets the list lay out its children, which callers read with
		// getChildAt.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * A condition for until that holds once the view has a touch listener set.
	 */
	private Callable<Boolean> hasTouch(final View v) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(v).getOnTouchListener() != null;
			}
		};
	}

	/** A finger down at x and up at toX. */
	private static void touch(View v, float x, float toX) {
		// Both events share the down time t; the up comes 100 ms later at the same y of 50, so
		// only x changes, by x - toX.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
	}

}
