package cyleren.android.mutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cyleren.android.mutton.calc.Hex;
import cyleren.android.mutton.calc.Resource;

/**
 * The surface the single-player game is drawn on. It owns the GameManager and runs its loop on a
 * thread of its own while the surface exists.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	private GameManager tManager;
	private Thread tThread;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		tManager = new GameManager(getHolder(), context, null);
		setFocusable(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread runs only once, so each new surface gets a new thread around the same manager.
		tManager.setRunning(true);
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

	public void pause() {
		tManager.SetPaused(true);
	}

	public void resume() {
		tManager.SetPaused(false);
	}

	public void StartNewGame() {
		tManager.StartNewGame();
	}

	public void SaveCustomGame() {
		tManager.SaveGame(GameManager.CustomSave);
	}

	public void LoadCustomGame() {
		tManager.LoadGame(GameManager.CustomSave);
	}

	public boolean CurrentPlayerIsWolf() {
		return tManager.CurrentPlayerIsWolf();
	}
}
