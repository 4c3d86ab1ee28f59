package mobi.quadelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import com.welvavex.lying.maingamexinji.Wly_Uqee;

import mobi.quadelia.sdk.DummyActivity;
import mobi.quadelia.sdk.J7GameCenter;
import mobi.quadelia.service.DownloadService;
import mobi.quadelia.util.EGameUtils;
import mobi.quadelia.widget.ViewFlow;
import support.Flow;

/**
 * The game center as the game opens it: the recommended list with its carousel and pages, the
 * game info tabs and the introduction, against the stand-in catalogue.
 */
public class GameCenterTest extends Flow {

	protected Wly_Uqee game;

	@Before
	public void startGame() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadService.listTask.clear();
		game = Robolectric.buildActivity(Wly_Uqee.class).setup().get();
		started(logoIconActivity.class);
		loggedIn("player", "secret1");
	}

	/** The game's enterCenter, through the SDK's DummyActivity, opens the recommended list. */
	protected ActivityRecommendsList center() throws Exception {
		assertEquals(0, J7GameCenter.getInstance().enterCenter(game, 0));
		open(DummyActivity.class, started(DummyActivity.class));
		final ActivityRecommendsList list = open(ActivityRecommendsList.class,
				started(ActivityRecommendsList.class));
		until("first page", new Callable<Boolean>() {
			public Boolean call() {
				return view(list, "j7_load").getVisibility() == View.GONE;
			}
		});
		return list;
	}

	protected static View view(android.app.Activity a, String id) {
		return a.findViewById(EGameUtils.findId(a, id, "id"));
	}

	@Test
	public void recommendedListShowsCarouselAndGames() throws Exception {
		final ActivityRecommendsList list = center();
		final ListView rows = (ListView) view(list, "j7_list");
		until("carousel", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewFlow) list.findViewById(EGameUtils.findId(list, "j7_viewflow", "id")))
						.getAdapter() != null;
			}
		});
		shot(list, "store-1-recommended");
		// Header, three games, footer.
		assertEquals(5, rows.getCount());
		assertEquals("1", server.last("recommendList").get("pageNo"));
		assertEquals("3", server.last("recommendTopList").get("pageSize"));
		TextView name = (TextView) rows.getChildAt(1).findViewById(
				EGameUtils.findId(list, "j7_app_name", "id"));
		assertEquals("星际突围", name.getText().toString());

		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent info = started(GameInfoActivity.class);
		assertEquals(102, info.getIntExtra("id", 0));
		assertEquals("三国战记", info.getStringExtra("name"));
	}
}
