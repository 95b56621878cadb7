/**
 * Loads the sound that SoundManager.play asked for and starts it, on a thread of its own.
 */
final class SoundThread
extends Thread {
	private SoundManager manager;
	private int index;
	
	public SoundThread(final SoundManager manager){
		this.manager = manager;
		this.index = manager.getCurrentIndex();
	}
	
	public void run() {
		if (this.manager.getTable()[this.index][2] != 1) {//on-demand loading policy
			this.manager.loadPlayerAt(this.index);
		}
		this.manager.startPlayerAt(this.index);
	}
}
