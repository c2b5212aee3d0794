package cyleren.android.mutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import com.android.internal.view.menu.MenuBuilder;

import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.game.Board;
import cyleren.android.mutton.game.GameState;
import cyleren.android.mutton.game.Tile;

/**
 * Drives the app as a user would (activities, buttons, surface callbacks, touches) and reads the
 * game's state back.
 */
public class GameDriver {

	public static final int Width = 800;
	public static final int Height = 480;

	public static Mutton StartMutton() {
		return Robolectric.buildActivity(Mutton.class).setup().get();
	}

	/**
	 * Starts the activity that from last asked for, as the system would.
	 */
	public static <T extends Activity> T StartNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	public static void StartSurface(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, Width, Height);
		}
	}

	public static void StopSurface(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
			callback.surfaceDestroyed(holder);
	}

	public static void Touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Touches the centre of cell (x, y), where Tile draws it.
	 */
	public static void TouchCell(View view, int x, int y) {
		int left = GameManager.borderLeft + Hex.A * x + (y % 2 == 0 ? 0 : Hex.R);
		int top = GameManager.borderUp + (Hex.S + Hex.H) * y;
		Touch(view, left + Hex.A / 2, top + Hex.S);
	}

	public static void TouchTile(View view, Tile tile) {
		TouchCell(view, tile.GetX(), tile.GetY());
	}

	/**
	 * The first live piece of the kind, x by x.
	 */
	public static Tile FindTile(Board board, boolean wolf) {
		for (int i = 0; i < Board.WidthNumber; i++)
			for (int j = 0; j < Board.HeightNumber; j++)
				if (Board.Enabled[i][j]) {
					Tile tile = board.positions[i][j];
					if (!tile.Empty() && !tile.Killed() && tile.IsWolf() == wolf)
						return tile;
				}
		throw new AssertionError("no live " + (wolf ? "wolf" : "sheep"));
	}

	/**
	 * Opens the window's menu and closes it again without choosing.
	 */
	public static void Dismiss(Activity window) {
		MenuBuilder menu = new MenuBuilder(window);
		window.onCreateOptionsMenu(menu);
		window.onPrepareOptionsMenu(menu);
		window.onPanelClosed(Window.FEATURE_OPTIONS_PANEL, menu);
	}

	/**
	 * Clicks the button with that text in a view tree, as in a dialog.
	 */
	public static boolean Click(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view.performClick();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (Click(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T> T Get(Object owner, String name) {
		try {
			Class<?> type = owner.getClass();
			while (true) {
				try {
					Field field = type.getDeclaredField(name);
					field.setAccessible(true);
					return (T) field.get(owner);
				} catch (NoSuchFieldException e) {
					type = type.getSuperclass();
					if (type == null)
						throw e;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Object Manager(SurfaceView view) {
		return Get(view, "tManager");
	}

	public static Board GetBoard(SurfaceView view) {
		return Get(Manager(view), "GameBoard");
	}

	public static int GetMode(SurfaceView view) {
		return (Integer) Get(Manager(view), "CurrentMode");
	}

	/**
	 * Runs the main looper and waits until the condition holds.
	 */
	public static void WaitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting for " + what);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void WaitForMode(SurfaceView view, int mode) {
		WaitFor("mode " + mode, () -> GetMode(view) == mode);
	}

	/**
	 * Waits for the player's move. Entering it autosaves before the message is set, so the message
	 * tells that the save is done.
	 */
	public static void WaitForTurn(GameView view, int message) {
		String text = view.getContext().getString(message);
		WaitFor(text, () -> GetMode(view) == GameState.MODE_TURN_TAKE && text.equals(Get(GetBoard(view), "MessageForUser")));
	}
}
