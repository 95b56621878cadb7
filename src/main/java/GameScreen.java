/*
 * Runs the game loop: a thread calls the engine's tick, repaints and waits for the paint, then
 * sleeps so each pass takes at least 50 ms. Painting and keys are passed to the engine, and hiding
 * the canvas stops sound, adds the running delta to elapsed time and pauses.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen
extends FullCanvas
implements Runnable {
	private MemEngine ref;
	
	public static Thread gameThread = null;
	public static boolean running = true;
	private static long frameTime;
	private static long lastFrameStart;
	

	
	public GameScreen(MemEngine parent){
		ref = parent;
	}
	
	public void paint(Graphics gx) {
		synchronized(this) {
			this.ref.paint(gx);
		}
		
	}

	public void run() {
		while (this.running) {
			this.ref.onTick();
			this.repaint();
			// Blocks until paint returns, so the next tick never runs during a pending paint.
			this.serviceRepaints();
			frameTime = System.currentTimeMillis() - lastFrameStart;
			if (frameTime < 50) {//keep at most one frame per 50 ms
				try {
					// For example, a 30 ms frame sleeps 20 ms here.
					Thread.sleep(50 - frameTime);
				} catch (Exception e) {}
			}
			// Taken after the sleep, so the next frameTime counts only that pass's tick and paint.
			lastFrameStart = System.currentTimeMillis();
			
		}
	}
	
	protected void keyPressed(int key) {
		this.ref.dispatchKey(key);
	}
	
	protected void keyReleased(int key){
		this.ref.onSpecialKey(key);
	}
	
	protected void keyRepeated(int key){
		ref.onNonBoardKey(key);
	}
	
	public void hideNotify(){
		ref.sound.stopAll();
		ref.elapsedTime+=ref.runningDelta;//accumulate elapsed time
		ref.stopTimer();
		ref.paused = true;
	}
	
	public void showNotify(){
		ref.startTimer();
	}
}
