/*
 * The surface for a multiplayer game. It creates a MultiplayerGameManager in its constructor, runs
 * it on a new thread each time the surface is created, and stops and joins that thread when the
 * surface is destroyed. Each size change recomputes the hex and board positions. Touches, the back
 * key, pause, resume and opening or joining a game go straight to the manager.
 */
package cyleren.android.mutton.multiplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;

/**
 * The surface a multiplayer game is drawn on, built like GameView around a
 * MultiplayerGameManager.
 */
public class MultiplayerGameView extends SurfaceView implements SurfaceHolder.Callback {

	private MultiplayerGameManager tManager;
	private Thread tThread;

	public MultiplayerGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		tManager = new MultiplayerGameManager(getHolder(), context, null);
		setFocusable(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		tManager.setRunning(true);
		// A Thread can start only once, so each new surface gets a fresh thread around the same
		// manager.
		tThread = new Thread(tManager);
		tThread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Hex.SetParams(width, height);
		tManager.initPositions(width, height);
		Resource.SetBackBounds();
		tManager.SetBoardPosition();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The running flag is cleared first so the loop can end; the join is then retried after
		// each interruption until the thread has finished, so it has ended before this callback
		// returns.
		tManager.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				tThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return tManager.onTouch(event);
	}

	public void OpenGame(int fee) {
		tManager.OpenGame(fee);
	}

	public void JoinGame(String gameId) {
		tManager.JoinGame(gameId);
	}

	public void onBackPressed() {
		tManager.onBackKeyPress();
	}

	public void pause() {
		tManager.SetPaused(true);
	}

	public void resume() {
		tManager.SetPaused(false);
	}

	public boolean CurrentPlayerIsWolf() {
		return tManager.CurrentPlayerIsWolf();
	}
}
